/*
 * Shows this layout as its own full-screen, transparent application window, added to and removed
 * from the WindowManager directly instead of to a parent view. show and hide use getParent() to
 * tell whether the window is up, and a back key press calls hide.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class DialogFrameLayout extends FrameLayout {

	protected WindowManager windowManager;
	
	public DialogFrameLayout(Context context) {
		super(context);
		initialize();
	}
	
	public DialogFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DialogFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	/**
	 * The view has to be focusable, including in touch mode, or the key listener never gets the
	 * back key.
	 */
	protected void initialize()
	{
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is acted on, and returning true consumes the press so it does
				// not also reach the window below.
				if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					hide();
					return true;
				}
				
				return false;
			}
		});
		setFocusable(true);
	    setFocusableInTouchMode(true);
	}
	
	public void show()
	{
		// A null parent means the view is not in a window yet, so repeated show calls add it only
		// once.
		if(getParent() == null)
		{
			android.view.WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
    		wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    		wlp.format = PixelFormat.TRANSPARENT;
    		wlp.gravity = Gravity.LEFT|Gravity.TOP;
    		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.addView(this, wlp);
		}
	}
	
	public void hide()
	{
		// hide does nothing unless the view is currently in a window.
		if(getParent() != null)
			windowManager.removeView(this);
	}
}
