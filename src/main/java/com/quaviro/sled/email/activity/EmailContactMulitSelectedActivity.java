/*
 * Multi-select contact picker: builds an EmailContactCtrl with a confirm button and this activity
 * as its selection listener, then shows it. When the control reports a selection, the contacts
 * return as the parcelable list extra "contactList" with RESULT_OK, and the screen finishes.
 */
package com.quaviro.sled.email.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.wedget.EmailContactCtrl;

import java.util.ArrayList;

public class EmailContactMulitSelectedActivity extends EmailBaseActivity implements EmailContactCtrl.IGetSelectedResult
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EmailContactCtrl contactCtrl = new EmailContactCtrl(this);
		contactCtrl.setSelectedResultListenner(this);
		contactCtrl.setRightButtonText("确定");
		contactCtrl.init();
		setContentView(contactCtrl);
	}
	@Override
	public void getSelectedResult(ArrayList<Contact> contactList)
	{
		Intent data = new Intent();
		data.putParcelableArrayListExtra("contactList", contactList);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
