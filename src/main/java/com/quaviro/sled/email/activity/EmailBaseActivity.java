/*
 * Base for the email screens: before a content view is set, it runs TextSizeChangeUtil over the
 * view tree, then defers to the parent hook.
 */
package com.quaviro.sled.email.activity;

import android.view.View;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.util.TextSizeChangeUtil;

public class EmailBaseActivity extends CMBaseActivity
{
	
	public EmailBaseActivity()
	{
		
	}
	
	@Override
	protected View beforeSetContentView(View contentView)
	{
		TextSizeChangeUtil.changeTextSize(contentView);
		return super.beforeSetContentView(contentView);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
