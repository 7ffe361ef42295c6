/*
 * Opens the app's email composer addressed to one recipient when the bound view is clicked.
 */
package com.quaviro.sled.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;

public class OnEmailClickListener implements View.OnClickListener{
    protected Context context;
    protected EmailToModel toModel;

    public OnEmailClickListener(Context context, EmailToModel toModel){
        this.context = context;
        this.toModel = toModel;
    }

    @Override
    public void onClick(View v) {
        // Addresses that are empty, equal "-1" or contain '*' are skipped; otherwise the single
        // recipient is wrapped in a list and every other argument is null.
        if(!TextUtils.isEmpty(toModel.getAddress()) && !"-1".equals(toModel.getAddress())&&!toModel.getAddress().contains("*")) {
            ArrayList<EmailToModel> toModels = new ArrayList<EmailToModel>();
            toModels.add(toModel);
            ModuleApiManager.getEmailApi().startEMailSendActivity(context, null, null, toModels, null);
        }
    }

}
