package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the chat's "more" menu: icon and title. A tap first asks the intercept function
 * (true stops it, e.g. when the chat is not allowed), then runs the click action, or for a
 * server-defined extension entry its action with the chat filled in.
 */
public class ChatMenuItemView extends LinearLayout {

    /**
     * The constructor leaves extendModel unset; an extension entry gets it assigned afterwards and
     * must keep onClickAction null, since onClickAction wins when both are present.
     */
    public static class ChatMenuModel {
        /** "drawable://name" for an app drawable, otherwise an image URL. */
        public String icon;
        public String title;
        public Method.Func<Boolean> interceptFunc;
        public Method.Action onClickAction;
        public LinkExtendModel extendModel;

        public ChatMenuModel(String icon, String title, Method.Func<Boolean> interceptFunc, Method.Action onClickAction) {
            this.icon = icon;
            this.title = title;
            this.interceptFunc = interceptFunc;
            this.onClickAction = onClickAction;
        }
    }

    public static final String DRAWABLE_SCHEME = "drawable://";

    protected ImageView iconView;
    protected TextView titleView;
    protected ChatMenuModel model;
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;

    public ChatMenuItemView(Context context) {
        super(context);
        initialize();
    }

    public ChatMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 52dp in pixels, used as both width and height of the icon.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(size, size));
        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTextColor(0xFF666666);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });
    }

    public void setTalkWith(int talkWithType, String talkWithId, String talkWithName) {
        this.talkWithType = talkWithType;
        this.talkWithId = talkWithId;
        this.talkWithName = talkWithName;
    }

    public void setModel(ChatMenuModel model) {
        this.model = model;
        // The model must not be null; a null model throws NullPointerException here.
        titleView.setText(model.title);
        setIcon(model.icon);
    }

    public ChatMenuModel getModel() {
        return model;
    }

    protected void setIcon(String icon) {
        // Cleared first so a reused view never keeps the previous entry's icon when the new icon
        // is empty, unknown or still loading.
        iconView.setImageDrawable(null);
        if(TextUtils.isEmpty(icon))
            return;
        if(icon.startsWith(DRAWABLE_SCHEME)) {
            String name = icon.substring(DRAWABLE_SCHEME.length());
            int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            if(id != 0)
                iconView.setImageResource(id);
        } else {
            ImageLoader.getInstance().displayImage(icon, iconView);
        }
    }

    protected void onItemClick() {
        if(model == null)
            return;
        if(model.interceptFunc != null) {
            Boolean stop = model.interceptFunc.invoke();
            // A null result from the intercept function counts as "go on", the same as false.
            if(stop != null && stop)
                return;
        }
        if(model.onClickAction != null) {
            model.onClickAction.invoke();
        } else if(model.extendModel != null && !TextUtils.isEmpty(model.extendModel.getActionParams())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("talkWithId", talkWithId);
            params.put("talkWithName", talkWithName);
            params.put("talkWithType", String.valueOf(talkWithType));
            params.put("title", model.title);
            // Any exception from the discovery call is printed and swallowed, so a failing action
            // does not crash the tap handler.
            try {
                ModuleApiManager.getDiscoveryApi().invoke(getContext(), model.extendModel.getActionParams(), params, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
