/*
 * Debug screen with a back button and one row that asks for a check code in an editable dialog.
 * When the code matches, it opens the user-password activity supplied by the auth module. The
 * dialog's edit field is looked up after create() and stored on the click listener, and the
 * confirm callback reads it later from there.
 */
package com.quaviro.sled.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog2;

public class DebugChangePasswordLoginFragment extends CMBaseFragment {

    protected View backView;
    protected View passwordLoginLayout;


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.debug_change_password_login_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        passwordLoginLayout = findViewById(R.id.password_login_layout);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        passwordLoginLayout.setOnClickListener(new View.OnClickListener() {
            // Fixed code that the dialog text is compared with by
            // StringUtil.isEqualsNoCaseEmptyOrNull on confirm. A mismatch posts a toast and
            // returns without starting anything.
            protected String pwd = "YOUR_DEBUG_CODE";

            @Override
            public void onClick(View v) {

                CommonDialog2.Builder dialogBuilder = new CommonDialog2.Builder(getActivity2());
                dialogBuilder.isEdit(true);
                dialogBuilder.setTitle("提示");
                dialogBuilder.setMessage("请输入校验码");
                dialogBuilder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View layoutView , int itemPosition) {
                        // editText is assigned after create() and before show(), so it is already
                        // set by the time a button tap runs this callback.
                        if (!StringUtil.isEqualsNoCaseEmptyOrNull(pwd, editText.getText().toString())) {
                            CMBaseApplication.Instance.postToast("校验码不对，请联系管理员", 0);
                            return;
                        }
                        Intent intent = new Intent(getActivity2(), ModuleApiManager.getAuthApi().getUserPwdActivityCls());
                        startActivity(intent);
                    }
                });

                // create() has to run before the lookup below, since the edit text only exists in
                // the built dialog.
                CommonDialog2 dialog = dialogBuilder.create();

                // 获取文本编辑框实例
                editText = (EditText) dialog.findViewById(R.id.edit_text);
                dialog.show();
            }

            // A field of the listener, so each click overwrites it with the newest dialog's edit
            // text.
            protected EditText editText;
        });
    }

}
