/*
 * Shows the email contact list by building an EmailContactCtrl, initialising it and using it as
 * the whole content view.
 */
package com.quaviro.sled.email.activity;

import android.os.Bundle;

import com.quaviro.sled.email.wedget.EmailContactCtrl;

public class EmailContactActivity extends EmailBaseActivity
{
	EmailContactCtrl contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		contentView = new EmailContactCtrl(this);
		contentView.init();
		setContentView(contentView);
	}
}
