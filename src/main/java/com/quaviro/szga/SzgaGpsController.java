/*
 * Wraps a GPS controller class that is loaded by name through reflection, so the app builds and
 * runs without that plugin. newInstance returns null when the class or its Context constructor is
 * missing. The status query and the open and close calls each catch their own failures.
 */
package com.quaviro.szga;

import android.content.Context;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.reflect.Reflector;

public class SzgaGpsController {
    public static SzgaGpsController newInstance(){
        try {
            Class<?> szgaControllerClas = Class.forName("bingo.touch.plugins.szga.SzgaController");
            Object szgaController = szgaControllerClas.getConstructor(Context.class).newInstance(BaseApplication.Instance);
            return new SzgaGpsController(szgaController);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Object szgaController;
    protected boolean recordGpsStatus;
    protected SzgaGpsController(Object szgaController){
        this.szgaController = szgaController;
        // Holds the GPS state as read at construction, before any open or close call on this
        // wrapper.
        this.recordGpsStatus = isGpsOpen();
    }

    /**
     * Because isGpsOpen reports false on any reflection failure, a failed status query also leads
     * to an open attempt.
     */
    public void precheckGpsOpen(){
        if(!isGpsOpen())
            openGps();
    }

    public void release(){
    }

    public boolean isGpsOpen(){
        try {
            return (Boolean) Reflector.get(szgaController, "getGpsStatus()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void openGps(){
        try {
            Object callback = null;
            // The parameter type is given explicitly because the null callback argument carries no
            // runtime type to match the method by.
            Reflector.tryGet(szgaController, "setGpsOpen({0})", new Object[]{ callback },
                    new Class<?>[]{ Class.forName("bingo.touch.plugins.szga.SzgaController$SzgaCallBack") });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void closeGps(){
        try {
            Object callback = null;
            Reflector.tryGet(szgaController, "setGpsClose({0})", new Object[]{ callback },
                    new Class<?>[]{ Class.forName("bingo.touch.plugins.szga.SzgaController$SzgaCallBack") });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
