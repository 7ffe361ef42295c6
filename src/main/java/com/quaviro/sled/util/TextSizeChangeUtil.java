package com.quaviro.sled.util;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

public class TextSizeChangeUtil {

    public static boolean needChangeTextSize(TextView textView) {
        if(textView == null)
            return false;
        Object obj = textView.getTag(R.id.text_size_change_tag_id);
        if(obj == null)
            return true;
        float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
        float rawTextSize = (float)obj;
        return rawTextSize * multiple != textView.getTextSize();
    }

    public static void changeTextSize(View view) {
        onlyChangeSize(view);
        onlyChangeSizeButton(view);
        onlyChangeSizeCheckBox(view);
    }

    /***返回文字的大小*/
    public static float getTextSize(float textSize) {
        float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
        return textSize * multiple;
    }

    private static void onlyChangeSize(View view){
        if(view==null)return;
        List<TextView> listOfTV = ViewUtil.findViewsByType(view, TextView.class);
        for(TextView tv:listOfTV){
            Object obj = tv.getTag(R.id.text_size_change_tag_id);
            float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
            if(obj==null){
                tv.setTag(R.id.text_size_change_tag_id, tv.getTextSize());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * multiple);
            }else{
                float rawTextSize = (float)obj;
                if(rawTextSize * multiple == tv.getTextSize())
                    continue;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize * multiple);
            }
        }
    }

    private static void onlyChangeSizeButton(View view){
        if(view==null)return;
        List<TextView> listOfTV = ViewUtil.findViewsByType(view, TextView.class);
        for(TextView tv:listOfTV){
            Object obj = tv.getTag(R.id.text_size_change_tag_id);
            float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
            if(obj==null){
                tv.setTag(R.id.text_size_change_tag_id, tv.getTextSize());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * multiple);
            }else{
                float rawTextSize = (float)obj;
                if(rawTextSize * multiple == tv.getTextSize())
                    continue;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize * multiple);
            }
        }
    }

    private static void onlyChangeSizeCheckBox(View view){
        if(view==null)return;
        List<TextView> listOfTV = ViewUtil.findViewsByType(view, TextView.class);
        for(TextView tv:listOfTV){
            Object obj = tv.getTag(R.id.text_size_change_tag_id);
            float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
            if(obj==null){
                tv.setTag(R.id.text_size_change_tag_id, tv.getTextSize());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * multiple);
            }else{
                float rawTextSize = (float)obj;
                if(rawTextSize * multiple == tv.getTextSize())
                    continue;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize * multiple);
            }
        }
    }
}
