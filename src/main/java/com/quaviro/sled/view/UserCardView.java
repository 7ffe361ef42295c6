/*
 * Shows a user's photo, name and organization as a draggable floating card, added directly to the
 * WindowManager as an overlay window. showWindow builds the window params and restores the last
 * saved position. Touch drags move the window, and hide removes it and saves where it was left.
 * wlp is created only in showWindow, so touches and hide depend on showWindow having run first.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.UnitConverter;

public class UserCardView extends FrameLayout {
    /**
     * The preferences file is static and shared, so every card instance restores the same last
     * position.
     */
    public static SharedPreferences sp = CMBaseApplication.Instance.getSharedPreferences("UserCardView_Position", Context.MODE_PRIVATE);

    protected LayoutInflater inflater;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams wlp;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView orgView;
    protected DUserModel userModel;

    public UserCardView(Context context) {
        super(context);
        initialize();
    }

    public UserCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public UserCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardLayout = inflater.inflate(R.layout.contact_user_card_view, null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = UnitConverter.px2dip(getContext(), 30.0F, 1);
        addView(cardLayout, flp);

        photoView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);
        orgView = (TextView)findViewById(R.id.org_view);
    }

    public void setUserModel(DUserModel userModel) {
        this.userModel = userModel;

        ContactHelper.setUserPhoto(photoView, userModel);
        nameView.setText(userModel.getName());
        orgView.setText(userModel.getOrgName());
    }

    /**
     * Raw screen coordinates of the previous touch event, used to turn each move into a delta.
     */
    int lastX, lastY;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                // The window moves by the finger's delta since the last event; e.g. wlp.x 0, last
                // raw X 200 and current raw X 230 give x 30. ACTION_DOWN only records the starting
                // point.
                int wx = (int) (wlp.x + event.getRawX() - lastX);
                int wy = (int) (wlp.y + event.getRawY() - lastY);
                updateViewPosition(wx, wy);
                break;
            }
        }

        lastX = (int) event.getRawX();
        lastY = (int) event.getRawY();
        // Returning true for every action keeps the view receiving the rest of the gesture.
        return true;
    }

    /**
     * Writing the new x and y into wlp and passing it to updateViewLayout is what moves the
     * window.
     */
    private void updateViewPosition(int x, int y) {
        // 更新浮动窗口位置参数
        wlp.x = x;
        wlp.y = y;
        windowManager.updateViewLayout(this, wlp); // 刷新显示
    }

    public void showWindow(){
        wlp = new WindowManager.LayoutParams();
        wlp.format = PixelFormat.RGBA_8888;
        // The overlay window type is chosen by API level; from O onward only
        // TYPE_APPLICATION_OVERLAY is used here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // NOT_TOUCH_MODAL passes touches outside the card to windows beneath it, and NOT_FOCUSABLE
        // leaves key focus with the app below; the lock flags let the card show over the keyguard.
        wlp.flags =  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        wlp.gravity = Gravity.CENTER;

        // With CENTER gravity, x and y are offsets from screen center, so the default 0,0 puts the
        // card in the middle.
        wlp.x = sp.getInt("x", 0);
        wlp.y = sp.getInt("y", 0);
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Adding a view that already has a parent would fail, so a second showWindow only
        // refreshes wlp.
        if(getParent() == null) {
            windowManager.addView(this, wlp);
        }
    }

    public void hide() {
        if(getParent() != null) {
            windowManager.removeView(this);
        }

        // commit writes synchronously, so the position is on disk before hide returns.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("x", wlp.x);
        editor.putInt("y", wlp.y);
        editor.commit();
    }
}
