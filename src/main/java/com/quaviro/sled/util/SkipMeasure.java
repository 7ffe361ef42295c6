package com.quaviro.sled.util;

import android.view.View;

import com.quaviro.sled.reflect.Reflector;

public class SkipMeasure {

    protected View view;
    protected int measureCount = 0;

    public SkipMeasure(View view) {
        this.view = view;
    }

    protected int needMeasureCount = 0;

    public void setNeedMeasureCount(int needMeasureCount) {
        this.needMeasureCount = needMeasureCount;
    }

    protected long timeInterval = 0;

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    protected long firstMeasureTime;

    public boolean skip() {
        try {
            if(canSkip()) {
                skipCore();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean canSkip() {
        if(needMeasureCount == 0 || measureCount == needMeasureCount) {
            if(timeInterval !=0 ) {
                if(firstMeasureTime == 0) {
                    firstMeasureTime = System.currentTimeMillis();
                    return false;
                }
                else {
                    if(System.currentTimeMillis() - firstMeasureTime < timeInterval)
                        return false;
                }
            }
            return true;
        } else {
            measureCount++;
            return false;
        }
    }

    // Marks the view's measured dimension as set through its private flags
    protected void skipCore() throws Exception {
        int mPrivateFlags = (int)Reflector.get(view, "mPrivateFlags");
        Integer PFLAG_MEASURED_DIMENSION_SET_OBJECT = (Integer)Reflector.get(view, "MEASURED_DIMENSION_SET");
        if(PFLAG_MEASURED_DIMENSION_SET_OBJECT == null) {
            PFLAG_MEASURED_DIMENSION_SET_OBJECT = (Integer)Reflector.get(view, "PFLAG_MEASURED_DIMENSION_SET");
        }
        if(PFLAG_MEASURED_DIMENSION_SET_OBJECT == null) {
            throw new Exception("PFLAG_MEASURED_DIMENSION_SET_OBJECT is null");
        }
        int PFLAG_MEASURED_DIMENSION_SET = PFLAG_MEASURED_DIMENSION_SET_OBJECT;
        mPrivateFlags |= PFLAG_MEASURED_DIMENSION_SET;
        Reflector.set(view, mPrivateFlags, "mPrivateFlags");
    }
}
