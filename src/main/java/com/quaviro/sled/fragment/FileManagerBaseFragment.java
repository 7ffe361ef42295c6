/*
 * Shared base for file manager screens: it reads the launching intent to decide the operation,
 * inflates a common layout, finds the header, result and multi-select views, and wires the
 * multi-select OK and cancel buttons, while subclasses supply views, listeners, copying and
 * overwriting through abstract hooks. In multi-select mode the OK button returns the file_path of
 * each FileBean in fileSelectedList as a "paths" string array. currTalkWithId and savePath are
 * static, so every instance shares them and they keep the value from the last intent that set
 * them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog;

import java.util.ArrayList;

public abstract class FileManagerBaseFragment extends CMBaseFragment {
    protected boolean isMulti = false;
    /**
     * This class only reads it, in the OK handler; nothing here adds to it.
     */
    protected ArrayList<FileBean> fileSelectedList = new ArrayList<>();
    protected View multiLayout;
    protected TextView multiOkView;
    protected View multiCancelView;
    public TextView titleTv;
    public ImageView backImg;
    public ImageView moreImg;
    public Button okBtn;
    public LinearLayout resultLlyt;

    /**
     * 操作类型
     */
    public int operateType;
    /**
     * Static, so a value from one launch stays visible to later instances until another type 1
     * intent overwrites it.
     */
    public static String currTalkWithId;
    public static String savePath;
    /**
     * 进度条
     */
    public ProgressDialog mProgressDialog;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Type 1 carries a target id and type 2 a save path; any other value, including the
        // default 0 when the extra is absent, sets neither, and the static fields keep their old
        // values.
        operateType = intent.getIntExtra("operate_type", 0);
        if (operateType == 1) {
            currTalkWithId = intent.getStringExtra("targetId");
        } else if (operateType == 2) {
            savePath = intent.getStringExtra("save_path");
        }
        return inflater.inflate(R.layout.activity_main_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTv = (TextView) findViewById(R.id.head_bar_title_view);
        backImg = (ImageView) findViewById(R.id.back_img);
        moreImg = (ImageView) findViewById(R.id.more_img);
        okBtn = (Button) findViewById(R.id.ok_btn);
        resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
        multiLayout = findViewById(R.id.multi_layout);
        multiOkView = (TextView) findViewById(R.id.multi_ok_view);
        multiCancelView = findViewById(R.id.multi_cancel_view);
        // isMulti comes from its own intent extra, independent of operateType; when false the
        // multi-select bar is hidden.
        isMulti = getIntent().getBooleanExtra("isMulti", false);
        multiLayout.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        // The hook runs after every common view is found, so subclasses can use all of them.
        setViews();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Subclass listeners are attached before the multi-select ones; multiOkView and
        // multiCancelView must already have been found by initViews.
        setListeners();
        multiOkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fileSelectedList.isEmpty()) {
                    BaseApplication.Instance.postToast(R.string.please_select_file, Toast.LENGTH_SHORT);
                    return;
                }
                String[] paths = new String[fileSelectedList.size()];
                for (int i = 0; i < paths.length; i++)
                    paths[i] = fileSelectedList.get(i).getFile_path();
                Intent intent = new Intent();
                intent.putExtra("paths", paths);
                FileManagerBaseFragment.this.setResult(Activity.RESULT_OK, intent);
                FileManagerBaseFragment.this.finish();
            }
        });
        multiCancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the host activity without calling setResult.
                getActivity().finish();
            }
        });
    }

    /**
     * Creates the dialog on first use and reuses it afterwards, updating its message on each call;
     * touching outside it does not dismiss it.
     */
    protected void bindProgressDialog(String message) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.please_wait);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Asks whether an existing file should be overwritten; only the confirm callback runs
     * dealCoverOperate, using the path captured here.
     */
    public void showCopyDialog(final String path) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.showCommonDialog(UITools.getLocaleTextResource(R.string.hint_message),
                UITools.getLocaleTextResource(R.string.have_exist_file_whether_cover),
                new Method.Action1<String>() {
                    @Override
                    public void invoke(String p1) {
                        dealCoverOperate(path);
                    }
                });
    }

    /**
     * The progress dialog is shown before the path is handed to the subclass copy routine.
     */
    public void copyFile(String path) {
        bindProgressDialog(UITools.getLocaleTextResource(R.string.being_save_file));
        dealCopyOperate(path);
    }

    protected abstract void setViews();

    protected abstract void setListeners();

    protected abstract void setLayoutView();

    protected abstract void initMainFragment(String name, String sum, int from, String root, int position);

    /**
     * dealCopyOperate runs after copyFile has shown the progress dialog, and dealCoverOperate
     * after the user confirms an overwrite.
     */
    protected abstract void dealCopyOperate(String path);

    protected abstract void dealCoverOperate(String path);

}
