/*
 * Form for applying for a new account with an optional photo, a name and a description. A photo is
 * picked through PictureActionSheet, which yields a file path for PictureHandleActivity; the
 * resulting bitmap is kept in photoBitmap and shown. Pressing OK validates the name and, if it
 * passes, sendCreateRequest uploads the photo and posts the form on a worker thread behind a
 * non-cancelable progress dialog. Success sets RESULT_OK and closes the screen; any failure shows
 * its message in the dialog and leaves the form open.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.activity.PictureHandleActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.PictureActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import org.json.JSONObject;

public class ContactAccountCreateFragment extends CMBaseFragment {

    protected View backView;
    protected View okView;

    protected View photoLayout;
    protected ImageView photoView;

    protected View nameLayout;
    protected EditText nameView;
    protected View descriptionLayout;
    protected EditText descriptionView;

    /**
     * Bitmap from the picture handler. It stays null when no photo was chosen, in which case the
     * request sends an explicit JSON null icon.
     */
    protected Bitmap photoBitmap;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_account_create_activity, null);
    }


    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);

        photoLayout = findViewById(R.id.photo_layout);
        photoView = (ImageView) findViewById(R.id.photo_view);

        nameLayout = findViewById(R.id.name_layout);
        nameView = (EditText) findViewById(R.id.name_view);
        descriptionLayout = findViewById(R.id.description_layout);
        descriptionView = (EditText) findViewById(R.id.description_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes; checkValidate itself reports the
                // failure to the user.
                if(!checkValidate()) return;
                sendCreateRequest();
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureActionSheet pictureActionSheet = new PictureActionSheet(getActivity());
                pictureActionSheet.show(getBaseActivity(), new Method.Action1<String>() {
                    @Override
                    public void invoke(String filePath) {
                        // The handler activity is finished from this callback, once the bitmap has
                        // been stored and shown here.
                        PictureHandleActivity.startPictureHandleActivity(getActivity(), filePath, new Method.Action2<Activity, Bitmap>() {
                            @Override
                            public void invoke(Activity handleActivity, Bitmap bm) {
                                photoBitmap = bm;
                                photoView.setImageBitmap(bm);
                                handleActivity.finish();
                            }
                        });
                    }
                });
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameView.setFocusable(true);
            }
        });
    }

    /**
     * Validates only the trimmed name, by filling a throwaway DAccountModel; the description is
     * not checked here. Any exception from validate is logged, its message shown in a long toast,
     * and false returned.
     */
    protected boolean checkValidate() {
        DAccountModel tmpModel = new DAccountModel();
        tmpModel.setName(nameView.getText().toString().trim());
        try {
            tmpModel.validate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the worker thread reports success or
     * error back on the UI thread.
     */
    protected void sendCreateRequest(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString2(R.string.data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    Object icon = null;
                    // With a photo, the bitmap is converted to bytes and uploaded first, and an
                    // empty returned path aborts with the upload error message before the form is
                    // posted. Without a photo, JSONObject.NULL is used: org.json's put with a
                    // plain null removes the key, whereas NULL keeps "icon" present with a null
                    // value.
                    if(photoBitmap != null) {
                        byte[] bs = GraphicsHelper.bitmap2Bytes(photoBitmap);
                        String filePath = HttpRequestClient.uploadFile(bs);
                        if(TextUtils.isEmpty(filePath)) {
                            throw new Exception(getString2(R.string.upload_head_img_error));
                        }
                        icon = filePath;
                    }
                    else icon = JSONObject.NULL;
                    String name = nameView.getText().toString().trim();
                    String description = descriptionView.getText().toString().trim();
                    JSONObject params = new JSONObject();
                    params.put("icon", icon);
                    params.put("name", name);
                    params.put("description", description);
                    // The message is preset to the generic failure text, so a failed result still
                    // has a message if init does not set one.
                    DataResult<String> dataResult = new DataResult<String>();
                    dataResult.setM(getString2(R.string.handle_fail));
                    // Posts the form as JSON to the applyServiceNo endpoint and initializes the
                    // result from the applyServiceNo field of the response.
                    dataResult.init(HttpRequestClient.doRequest("odata/applyServiceNo?$format=json", HttpRequest.HttpType.POST, params,null).getString("applyServiceNo"));
                    // An unsuccessful result is turned into an exception, so it follows the same
                    // error path as upload and network failures.
                    if(!dataResult.isS()) throw new Exception(dataResult.getM());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the result and closing the screen happen only in the
                            // dialog's success callback.
                            progressDialog.success(getString2(R.string.submit_success), new Method.Action() {
                                @Override
                                public void invoke() {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Every failure in the worker thread ends here: the upload, JSON building, the
                    // request or the result check. The error dialog gets no callback, so the form
                    // stays open for another try.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.error(e.getMessage(),null);
                        }
                    });
                }
            }
        }.start();
    }

}
