/*
 * Shows the finished-check screen. Tapping the send view builds an ACTION_SEND intent addressed to
 * a configured receiving account, with the check log as the body and, if it exists, today's logcat
 * file as an attachment, and then opens a chooser. The log text arrives through setInfo, which the
 * host calls before adding this fragment.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.UriUtil;
import com.quaviro.sled.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagosisFinshFragment extends CMBaseFragment {
    private TextView sendView;
    protected String info;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_about_diagosis_finish_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        sendView = (TextView) findViewById(R.id.send_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent(
                        Intent.ACTION_SEND);
                // The recipient goes in as a one-element array because EXTRA_EMAIL expects a
                // String array.
                String receiveAccount=getString2(R.string._setting_receive_account_tv);
                data.putExtra(Intent.EXTRA_EMAIL,  new String[]{receiveAccount});// 收件人  
                data.putExtra(Intent.EXTRA_SUBJECT,getString2(R.string.network_diagnosis_report));//主题

                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
                // The path is sdcardDir + process name + "-logcat-" + yyyyMMdd + ".log", joined
                // with no separator added. For process "app" the name ends "app-logcat-" followed
                // by today's date in the default time zone, so only a file from the current day
                // matches.
                String tmpFilePath = AppGlobal.sdcardDir + Util.getCurProcessName(CMBaseApplication.Instance) + "-logcat-" + sdf.format(new Date()) + ".log";
                File tmpFile = new File(tmpFilePath);
                // The body is left out when no log was set, so the mail then carries only the
                // subject and perhaps the attachment.
                if(getInfo()!=null){
                    data.putExtra(Intent.EXTRA_TEXT, getInfo());
                }
                if(tmpFile.exists()){
                    data.putExtra(Intent.EXTRA_STREAM, UriUtil.fromFile(tmpFile));//添加附件，附件为file对象  
                }


                data.setType("text/plain");
                // Lets the app picked in the chooser read the attachment URI.
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(data, getString2(R.string.pick_a_kiss)));
            }
        });

    }
    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
