package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.SignInService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.module.ModuleApiManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Checking in (ISignInApi.makeSignInIntent): at the place the location picker gives
 * (ISignInApi.makeSelectLocationIntent), with a note; from a chat it is sent to the chat's users
 * ("toUsers") or groups ("toGroups"). Once the server has it, the screen hands it back as
 * "signinJson" and, unless "gotoListAfterSendSuccess" is false, opens one's check-ins.
 */
public class SignInFragment extends SimplePageFragment {
    protected TextView placeView;
    protected EditText noteView;
    /** The picker's answer: longitude, latitude and addr. */
    protected Intent place;

    @Override
    protected String getDefaultTitle() {
        return getString2(R.string.sign_in);
    }

    @Override
    protected String getActionText() {
        return getString2(R.string.sign_in);
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        placeView = createRow(context, list, getString2(R.string.location), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPlace();
            }
        })[1];
        noteView = new EditText(context);
        noteView.setHint(getString2(R.string.sign_in_note));
        noteView.setBackgroundColor(0xFFFFFFFF);
        noteView.setPadding(dp(16), dp(12), dp(16), dp(12));
        list.addView(noteView);
        return scroll[0];
    }

    protected void pickPlace() {
        BaseActivity activity = getBaseActivity();
        activity.startActivityForResult(ModuleApiManager.getSignInApi().makeSelectLocationIntent(activity), activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    place = data;
                    placeView.setText(data.getStringExtra("addr"));
                }
            }
        });
    }

    /** Checks in; without a place yet, the picker opens first. */
    @Override
    protected void onActionClick() {
        if (place == null) {
            pickPlace();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("longitude", place.getDoubleExtra("longitude", 0));
        body.addProperty("latitude", place.getDoubleExtra("latitude", 0));
        body.addProperty("address", place.getStringExtra("addr"));
        body.addProperty("content", noteView.getText().toString().trim());
        Gson gson = new Gson();
        body.add("toUsers", gson.toJsonTree(getIntent().getStringArrayListExtra("toUsers")));
        body.add("toGroups", gson.toJsonTree(getIntent().getStringArrayListExtra("toGroups")));
        actionView.setEnabled(false);
        SignInService.api().checkIn(body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<JsonObject>>() {
                    @Override
                    public void accept(DataResult2<JsonObject> result) {
                        if (!result.isSuccess()) {
                            actionView.setEnabled(true);
                            toast(result.getMessage());
                            return;
                        }
                        setResult(Activity.RESULT_OK, new Intent().putExtra("signinJson", result.getData().toString()));
                        if (getIntent().getBooleanExtra("gotoListAfterSendSuccess", true))
                            ModuleApiManager.getSignInApi().startSignInList(getActivity());
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        actionView.setEnabled(true);
                        toast(CustomException.formatMessage(e, null));
                    }
                });
    }
}
