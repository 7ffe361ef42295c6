/*
 * Starts a permission-request screen while keeping the caller's listener reachable, and answers
 * whether microphone and camera use is currently allowed. requestPermission replaces the static
 * listener list, wraps it in a WeakReference, sets isRequesting, and launches
 * PermissionRequestActivity with the permission names in an extra. The listener list is exposed
 * through getListener. The strong field mListenerList keeps that list alive until clearListener or
 * the next request. The voice and video checks query the system only when
 * ATCompileUtil.ATGlobal.IS_VALID_PERMISSION is true; otherwise they report the permission as
 * granted.
 */
package com.quaviro.sled.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.plugin.ChatRtcPlugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *权限工具类
 */
public class PermissionUtil {

    /**
     * Set to true by requestPermission; this class never sets it back to false.
     */
    public static boolean isRequesting;
    private static PermissionUtil mInstance;

    /**
     * Weak handle to the current listener list, read by getListener; it returns null once the list
     * is collected or cleared.
     */
    public static WeakReference<List<PermissionListener>> mListener;
    /**
     * Strong reference that keeps the list in mListener from being collected while a request is
     * running.
     */
    private static List<PermissionListener> mListenerList;
    private PermissionUtil() {

    }

    /**
     * Only one listener is kept at a time: the previous weak reference is cleared and a fresh list
     * holding just this listener replaces it.
     */
    public void requestPermission(Activity context, String[] permissions, PermissionListener listener){
        if(mListener != null) {
            mListener.clear();
        }
        mListenerList = new ArrayList<PermissionListener>();
        mListener = new WeakReference<List<PermissionListener>>(mListenerList);

        mListenerList.add(listener);
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("request_permissions_key", permissions);
        isRequesting = true;
        context.startActivity(intent);
        // Passing 0, 0 suppresses the transition animation for the launched screen.
        context.overridePendingTransition(0,0);
    }

    /**
     * Only the weak reference is replaced, so the passed list stays reachable only while the
     * caller holds it.
     */
    public void setListener(List<PermissionListener> listener){
        mListener = new WeakReference<List<PermissionListener>>(listener);
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PermissionUtil getInstance(){
        if(mInstance == null){
            synchronized (PermissionUtil.class){
                if(mInstance == null){
                    mInstance = new PermissionUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Drops the strong list, then clears the weak reference, so getListener returns null
     * afterwards.
     */
    public void clearListener(){
        mListenerList = null;
        if(mListener != null){
            mListener.clear();
        }
    }

    public List<PermissionListener> getListener(){
        return mListener != null ? mListener.get() : null;
    }

    public boolean checkVoicePermission(){
        if(ATCompileUtil.ATGlobal.IS_VALID_PERMISSION){
            return PermissionChecker.checkSelfPermission(BaseApplication.Instance, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Returns false while a call is in progress or while microphone access is denied. A Throwable
     * from either check is printed and the method returns true.
     */
    public boolean checkVoiceEnable(){

        try {
            if (ChatRtcPlugin.checkIsTalking())
                return false;
            if (!checkVoicePermission())
                return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean checkVideoPermission(){
        if(ATCompileUtil.ATGlobal.IS_VALID_PERMISSION){
            return PermissionChecker.checkSelfPermission(BaseApplication.Instance, Manifest.permission.CAMERA)== PermissionChecker.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Like checkVoiceEnable, but for the camera; a denied camera permission also posts a toast
     * before returning false.
     */
    public boolean checkVideoEnable(){
        try{
            if(ChatRtcPlugin.checkIsTalking()){
                return false;
            }
            if(!checkVideoPermission()){
                BaseApplication.Instance.postToast(UITools.getString(R.string.check_have_open_video_record_permission), Toast.LENGTH_SHORT);
                return false;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return true;
    }
}
