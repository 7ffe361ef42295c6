/*
 * Static helpers that turn a tap on a blog item, or on its source name, into navigation through
 * the module APIs.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.http.BlogServiceApi;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import org.json.JSONObject;

public class BlogItemUtil {

    /**
     * A non-empty blogAction takes precedence over blogId and must be a JSON object. Its "android"
     * value is dispatched when present; otherwise the whole string is. Text that is not JSON
     * throws inside the try and is logged, and nothing opens. When both arguments are empty,
     * nothing happens.
     */
    public static void handleBlogItemClick(final Context context, final String blogId, final String blogAction){
        if(!TextUtils.isEmpty(blogAction)){
            try {
                JSONObject actionData = new JSONObject(blogAction);
                String action =blogAction;
                if(actionData.has("android")){
                    action = actionData.optString("android");
                }
                if(!TextUtils.isEmpty(action)) {
                    ModuleApiManager.getDiscoveryApi().invoke(context, action, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if(!TextUtils.isEmpty(blogId)){
            ModuleApiManager.getMicroblogApi().startBlogDetail(context, blogId);
        }
    }
    /**
     * The model's action params are dispatched only after the membership check for its source id
     * reports success; an error result does nothing.
     */
    public static void handleSourceNameClick(final Context context, final BlogModelV1<BlogCommentModel> blogModel) {
        //判断是否具备查看来源的权限
        if(context == null || blogModel == null){
            return;
        }
        BlogServiceApi.isProjectMember(context, blogModel.getSourceId(), true, new Method.Action1<String>(){

            @Override
            public void invoke(String s) {
                //查询权限出错
            }
        }, new Method.Action1() {
            @Override
            public void invoke(Object o) {
                //查询权限成功
                try {
                    ModuleApiManager.getDiscoveryApi().invoke(context, blogModel.getActionParams(), null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
