/*
 * Shows one check-in. The checkinId extra is fetched through SignInService on an IO thread. On the
 * main thread, the check-in's address, time, note and user name become rows appended to a list
 * that starts empty. A failed result or a failed request is reported as a toast and leaves the
 * list empty.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.SignInService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.util.DateUtil;

import java.util.Date;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * One check-in (ISignInApi.startSignInDetail, the "checkinId" extra): its place, time, note and
 * who checked in.
 */
public class SignInDetailFragment extends SimplePageFragment {
    protected LinearLayout listView;

    @Override
    protected String getDefaultTitle() {
        return getString2(R.string.check_sign_in);
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        // listView is kept so that rows can be added after the request answers; the returned
        // scroll container wraps it.
        listView = createListLayout(context, scroll);
        return scroll[0];
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        SignInService.api().getCheckIn(getIntent().getStringExtra("checkinId")).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<JsonObject>>() {
                    @Override
                    public void accept(DataResult2<JsonObject> result) {
                        // A result the server marks as unsuccessful carries a message instead of
                        // data.
                        if (!result.isSuccess()) {
                            toast(result.getMessage());
                            return;
                        }
                        JsonObject checkIn = result.getData();
                        Context context = listView.getContext();
                        // The rows appear in a fixed order: place, time, note, person.
                        createRow(context, listView, getString2(R.string.location), checkIn.get("address").getAsString(), null);
                        // The time field holds milliseconds since the epoch, which is what Date
                        // expects, and DateUtil formats it for display.
                        createRow(context, listView, getString2(R.string.sign_in_time), DateUtil.dateToString(new Date(checkIn.get("time").getAsLong())), null);
                        createRow(context, listView, getString2(R.string.sign_in_note), checkIn.get("content").getAsString(), null);
                        createRow(context, listView, getString2(R.string.sign_in_by), checkIn.get("userName").getAsString(), null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // Network and parsing errors arrive here and are formatted by
                        // CustomException for the toast.
                        toast(CustomException.formatMessage(e, null));
                    }
                });
    }
}
