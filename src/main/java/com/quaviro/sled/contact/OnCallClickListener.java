/*
 * Places a phone call to the given number when the bound view is clicked, once the CALL_PHONE
 * permission is granted.
 */
package com.quaviro.sled.contact;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.UITools;

public class OnCallClickListener implements View.OnClickListener{
    protected FragmentActivity context;
    protected String telNum;

    public OnCallClickListener(FragmentActivity context, String telNum){
        this.context = context;
        this.telNum = telNum;
    }

    @Override
    public void onClick(View v) {
        // Numbers that are empty, equal "-1" or contain '*' are skipped, so the click does nothing
        // for them.
        if(!TextUtils.isEmpty(telNum) && !"-1".equals(telNum)&&!telNum.contains("*")) {
            try {
                // The call intent starts only from PermissionDetector's success callback; a
                // SecurityException thrown inside this try shows a long toast instead.
                new PermissionDetector(context).setSuccessCallback(new Method.Action() {
                    @Override
                    public void invoke() {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
                        context.startActivity(callIntent);
                    }
                }).requestEach(Manifest.permission.CALL_PHONE);
            }catch (SecurityException e){
                e.printStackTrace();
                Toast.makeText(context, UITools.getLocaleTextResource(R.string.get_execute_permission_fail), Toast.LENGTH_LONG).show();
            }
        }
    }
}
