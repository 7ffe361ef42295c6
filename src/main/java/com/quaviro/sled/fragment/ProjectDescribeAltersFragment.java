/*
 * Lets the user edit a project description and hands the edited text back to the calling screen.
 * The topic id, project name and current description come from the host intent, and the
 * description is put into the editor for editing. On OK, a topic id equal to the text "null"
 * returns the text at once. Any other id sends it through SquareData.releaseServerData on a
 * background thread first. Both paths finish with RESULT_OK and the text under the extra
 * "projectDet".
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.UITools;

/**
 * 项目描修改
 */
public class ProjectDescribeAltersFragment extends CMBaseFragment implements View.OnClickListener {

    private Button backBtn,okBtn;
    public static final int PRI_DET=0x0101;
    private EditText adviceEt;
    /**
     * proPicId holds the "topicId" extra, and the literal text "null" selects the local path in
     * onClick. projectDet is the starting text that initViews puts in the editor.
     */
    private String proPicId,projectName,projectDet;
    private DUserModel user;
    private ProgressDialog progressDialog = null;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The extras are read here; initViews uses projectDet and releaseServer uses proPicId and
        // projectName.
        Intent intent = getIntent();
        proPicId=intent.getStringExtra("topicId");
        projectName=intent.getStringExtra("projectName");
        projectDet=intent.getStringExtra("projectDet");
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.activity_priject_de_al_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backBtn=(Button) findViewById(R.id.back_btn);
        okBtn=(Button) findViewById(R.id.ok_btn);
        adviceEt=(EditText) findViewById(R.id.advice_et);
        adviceEt.setText(projectDet);//数据回显
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }
    /**
     * Turns each doubled backslash into one and each backslash-slash into a slash. For example,
     * a\\b\/c becomes a\b/c.
     */
    public static String StrChange(String input){
        return input.replace("\\\\","\\").replace("\\/", "/");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn){
            finish();
        } else if (id == R.id.ok_btn){
            // This compares with the four-letter text "null". That value means there is no server
            // topic, so the text is only handed back to the caller.
            if (proPicId.equals("null")){
                localreleaseServer();//本地提交
            }else {
                // The request is not started when NetworkUtil reports no network; a toast is shown
                // instead.
                if(NetworkUtil.checkNetwork(getActivity())){
                    releaseServer();
                }else{
                    Toast.makeText(getActivity(), R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void releaseServer(){
        showLoader();
        new Thread(){
            public void run(){
                // Runs on the new thread. A result of 1 means the server took the change; any
                // other value shows the network-error toast and keeps the screen open.
                final int verification=SquareData.releaseServerData(proPicId,adviceEt.getText().toString(), projectName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        // On success the caller gets the editor text as "projectDet" with
                        // RESULT_OK, the same result as the local path.
                        if (verification==1){
                            Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.modify_success), Toast.LENGTH_SHORT).show();
                            Intent intent=new Intent();
                            intent.putExtra("projectDet",adviceEt.getText().toString());
                            setResult(Activity.RESULT_OK,intent);
                            finish();
                        }else {
                            Toast.makeText(getActivity(), R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    private void localreleaseServer(){
        // Same result as a successful server call, but no request is made.
        Toast.makeText(getActivity(), R.string.modify_success, Toast.LENGTH_SHORT).show();
        Intent intent=new Intent();
        intent.putExtra("projectDet",adviceEt.getText().toString());
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    private void showLoader(){
        // The dialog is indeterminate and cancelable. Cancelling it does not stop the request
        // thread.
        progressDialog = ProgressDialog.show(getActivity(),null, getString2(R.string.data_posting), true, true);
        progressDialog.show();
    }
    private void hideLoader(){
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
