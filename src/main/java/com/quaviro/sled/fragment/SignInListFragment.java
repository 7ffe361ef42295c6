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
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;

import java.util.Date;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * One's check-ins (ISignInApi.makeSignInListIntent), or with a "groupId" extra those sent to the
 * group, newest first: place and time; a tap shows the check-in.
 */
public class SignInListFragment extends SimplePageFragment {
    protected LinearLayout listView;

    @Override
    protected String getDefaultTitle() {
        return getString2(R.string.sign_in_list);
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        listView = createListLayout(context, scroll);
        return scroll[0];
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        SignInService.api().getCheckIns(getIntent().getStringExtra("groupId")).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<List<JsonObject>>>() {
                    @Override
                    public void accept(DataResult2<List<JsonObject>> result) {
                        if (!result.isSuccess()) {
                            toast(result.getMessage());
                            return;
                        }
                        for (final JsonObject checkIn : result.getData()) {
                            createRow(listView.getContext(), listView, checkIn.get("address").getAsString(),
                                    DateUtil.dateToString(new Date(checkIn.get("time").getAsLong())), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ModuleApiManager.getSignInApi().startSignInDetail(getActivity(), checkIn.get("checkinId").getAsString());
                                        }
                                    });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        toast(CustomException.formatMessage(e, null));
                    }
                });
    }
}
