/*
 * Shows the intro screen for face verification. The close control backs out, and the start control
 * opens the second capture screen inside NormalFragmentActivity and waits for its result. An OK
 * result is passed straight up and this screen finishes. A failed result carrying a "throw" extra
 * also finishes this screen, with RESULT_CANCELED and a "finishOnRespond" flag, but only when the
 * error is not a network one and the launching intent set "finishOnRespondWhenFace". Otherwise the
 * user stays here and can try again.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.httpclient.SwitchServerInterceptor;
import com.quaviro.sled.settings.R;

public class FaceCaptureLockScreenFirstFragment extends CMBaseFragment{

    protected View closeView;
    protected View startCaptureView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.face_capture_lock_screen_first_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        startCaptureView = findViewById(R.id.start_capture_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing goes through the normal back handling and sets no result of its own
                // here.
                onBackPressed();
            }
        });

        startCaptureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity baseActivity = getBaseActivity();
                Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), FaceCaptureLockScreenSecondFragment.class);
                // This callback runs when the capture screen finishes, and its outcome decides
                // whether this screen closes too.
                baseActivity.startActivityForResult(intent, new BaseActivity.ActivityResultActionStatic(baseActivity){
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        // Success from the capture screen means the face matched, so the success
                        // is forwarded to whoever opened this screen.
                        if(resultCode == Activity.RESULT_OK){
                            FaceCaptureLockScreenFirstFragment.this.setResult(Activity.RESULT_OK);
                            FaceCaptureLockScreenFirstFragment.this.finish();
                        }else if(data != null) {
                            // The capture screen puts the verification error under "throw". The
                            // close button and a face mismatch finish without data, so they reach
                            // neither branch and this screen stays open.
                            Throwable e = (Throwable)data.getSerializableExtra("throw");
                            // Network errors keep this screen open for a retry. Other errors close
                            // it only when the caller opted in through the intent extra.
                            if(!SwitchServerInterceptor.isNetworkThrowable(e) && FaceCaptureLockScreenFirstFragment.this.getIntent().getBooleanExtra("finishOnRespondWhenFace", false)){
                                Intent data2 = new Intent();
                                data2.putExtra("finishOnRespond", true);
                                FaceCaptureLockScreenFirstFragment.this.setResult(Activity.RESULT_CANCELED, data2);
                                FaceCaptureLockScreenFirstFragment.this.finish();
                            }
                        }
                    }
                });
            }
        });

    }
}
