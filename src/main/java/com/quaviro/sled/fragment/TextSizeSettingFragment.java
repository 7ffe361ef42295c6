/*
 * Lets the logged-in user choose one of three text sizes, 13, 16 or 20, stored per account through
 * SharedPrefManager. onViewCreated reads the account id and its stored size. It then draws each
 * row's label at that row's own size, marks the row that matches, and wires up the clicks.
 * Clicking a different row clears every mark, saves that row's size, marks the row and sends a
 * local broadcast. Each row needs its label TextView at child 0 and its check ImageView at child
 * 1.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.SharedPrefManager;

public class TextSizeSettingFragment extends CMBaseFragment implements View.OnClickListener{

    private LinearLayout itemSmall;
    private LinearLayout itemMiddle;
    private LinearLayout itemBig;
    /**
     * Id of the marked row; -1 means none is marked yet.
     */
    private int lastSelViewId = -1;
    private int textSize = -1;
    private String accountId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_textsize_setting, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same account id keys both this read and the writes in onClick, so each account keeps
        // its own size.
        accountId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        textSize = SharedPrefManager.getInstance(getApplicationContext()).getTextSize(accountId);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        super.initViews();

        itemSmall = (LinearLayout) findViewById(R.id.textsize_item_small);
        itemMiddle = (LinearLayout) findViewById(R.id.textsize_item_middle);
        itemBig = (LinearLayout) findViewById(R.id.textsize_item_big);
    }

    private void initData() {
        setItemSize(itemSmall, 13);
        setItemSize(itemMiddle, 16);
        setItemSize(itemBig, 20);

        // If the stored size is none of the three, no row is marked and lastSelViewId stays -1, so
        // the first click on any row is accepted.
        if(textSize == 13){
            setItem(itemSmall);
        }else if(textSize == 16){
            setItem(itemMiddle);
        }else if(textSize == 20){
            setItem(itemBig);
        }
    }

    private void initListener() {

        itemSmall.setOnClickListener(this);
        itemMiddle.setOnClickListener(this);
        itemBig.setOnClickListener(this);

        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Clicking the row that is already marked does nothing: no write and no broadcast.
        if(v.getId() == lastSelViewId)
            return;

        // setItem marks only one row, so all marks are cleared first to keep exactly one visible.
        unselAllItem();

        if(v.getId() == itemSmall.getId()){
            SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 13);
        }else if(v.getId() == itemMiddle.getId()){
            SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 16);
        }else if(v.getId() == itemBig.getId()){
            SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 20);
        }

        // The cast holds only because the three row layouts are the views using this listener;
        // setItem also records the id checked at the top.
        setItem((LinearLayout) v);

        // 发送广播
        CMBaseApplication.Instance.sendLocalBroadcast(
                new Intent(CommonStatic.ACTION_TEXT_CHANGED));
    }

    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();
    }

    /**
     * Needs the fragment to be attached, since getActivity must not be null.
     */
    protected Context getApplicationContext(){
        return getActivity().getApplicationContext();
    }

    /**
     * 取消所有条目选中状态
     */
    private void unselAllItem(){
        cancelItem(itemSmall);
        cancelItem(itemMiddle);
        cancelItem(itemBig);
    }

    /**
     * 显示选中标识
     */
    private void setItem(LinearLayout item){
        lastSelViewId = item.getId();
        // Child 1 of a row is its check image; child 0 is the label sized in setItemSize.
        ImageView selTag = (ImageView) item.getChildAt(1);
        selTag.setImageResource(R.drawable.check_select_p);
    }

    /**
     * 隐藏选中标识
     */
    private void cancelItem(LinearLayout item){
        ImageView selTag = (ImageView) item.getChildAt(1);
        // Hides the check by setting a transparent color resource as the image, so the row keeps
        // its layout.
        selTag.setImageResource(R.color.transparent);
    }

    private void setItemSize(LinearLayout item, int size){
        TextView textView = (TextView) item.getChildAt(0);
        // The int goes to TextView.setTextSize(float), which reads it in sp units.
        textView.setTextSize(size);
    }
}
