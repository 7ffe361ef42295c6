/*
 * Sends free-text feedback under the logged-in user's name and closes the screen once the send
 * succeeds. The user model is read in onViewCreated and later used by the sending thread. On
 * confirm, the text must be non-blank and the network must be available. A non-cancelable progress
 * dialog is then shown, and SettingBusiness.sendAdvice runs on a new thread.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.link.business.SettingBusiness;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.ProgressDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AdviceFragment extends CMBaseFragment implements View.OnClickListener {
	private ImageView backImg, okImg;
	private EditText adviceEt;
	/**
	 * Set in onViewCreated; the send thread reads its name when the confirm button is tapped.
	 */
	private DUserModel user;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_settings_about_advice_layout, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backImg = (ImageView) findViewById(R.id.back_img);
		okImg = (ImageView) findViewById(R.id.ok_img);
		adviceEt = (EditText) findViewById(R.id.advice_et);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
		okImg.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_img) {
			InputMethodManager.hideSoftInputFromWindow();
			finish();
		} else if (id == R.id.ok_img) {
			// Blankness is tested on the trimmed text, but the untrimmed text is what gets sent,
			// so "  hi " is sent as "  hi ".
			if (!adviceEt.getText().toString().trim().equals("")) {
				if (NetworkUtil.checkNetwork(getActivity())) {
					try {
						final ProgressDialog progressDialog = new ProgressDialog(getActivity());
						progressDialog.setMessage(getString2(R.string.data_posting));
						// Non-cancelable, so the dialog can't be dismissed while the request is in
						// flight; only the success action or an error ends it.
						progressDialog.setCancelable(false);
						progressDialog.show();
						Thread thread = new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									// A blocking call on the worker thread; any exception it
									// throws skips the success step and shows the exception
									// message through the dialog's error state.
									SettingBusiness.sendAdvice(user.getName(), adviceEt.getText().toString());
									
									// The action given to success dismisses the dialog, hides the
									// keyboard and closes the screen.
									progressDialog.success(getString2(R.string.submit_success), new Method.Action() {
										@Override
										public void invoke() {
											progressDialog.dismiss();
											InputMethodManager.hideSoftInputFromWindow();
											finish();
										}
									});
								} catch (Exception e) {
									ThrowableExtension.printStackTrace(e);
									progressDialog.error(e.getMessage(), null);
								}
								
							}
						};
						thread.start();
					} catch (Exception e) {
						// This catch covers only building the dialog and starting the thread;
						// failures inside run are handled by the inner catch.
						ThrowableExtension.printStackTrace(e);
					}
				} else
					Toast.makeText(getActivity(), R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT).show();
			} else 
				Toast.makeText(getActivity(), R.string.feedback_information_can_not_empty, Toast.LENGTH_SHORT).show();
		}
	}
	
}
