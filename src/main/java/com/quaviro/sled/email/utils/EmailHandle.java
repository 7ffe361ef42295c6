/*
 * An Android Handler that passes each delivered Message to one replaceable listener, and drops
 * messages while no listener is set.
 */
package com.quaviro.sled.email.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class EmailHandle extends Handler {
	
	private Context context;
	public EmailHandle(Context context)
	{
		this.context =context;
	}
	
	public interface IHandleMessage
	{
		void handleMessage(Message msg);
	}
	/**
	 * Public, so it can be set directly as well as through sethandleMessageListener.
	 */
	public IHandleMessage notify = null;
	
    @Override
    public void handleMessage(Message msg) {
        if (notify != null) {
            notify.handleMessage(msg);
        }
    }
 
    public void sethandleMessageListener(IHandleMessage l) {
        notify = l;
    }
}
