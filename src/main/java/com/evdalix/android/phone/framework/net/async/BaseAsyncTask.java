/*
 * Common base for the request tasks: subclasses fill the request in doInBackground. On the UI
 * thread, a finished task that was not cancelled passes it to onGetResult, while published
 * progress below zero triggers onCancel.
 */
package com.evdalix.android.phone.framework.net.async;

import android.content.Context;
import android.os.AsyncTask;

import com.evdalix.android.phone.framework.net.AbstractCallback;
import com.evdalix.android.phone.framework.net.request.AbstractRequest;

/**
 * AsyncTask
 * 
 */
public abstract class BaseAsyncTask extends AsyncTask<AbstractRequest, Object, AbstractRequest>
{
    protected Context context;

    protected AbstractCallback.OnUICallback callback;

    public BaseAsyncTask(Context c, AbstractCallback.OnUICallback cb)
    {
        this.callback = cb;
        this.context = c;
    }

    @Override
    protected void onPostExecute(AbstractRequest result)
    {
        if (!isCancelled() && callback != null)
        {
            callback.onGetResult(result);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        // The first progress value must be an Integer; subclasses publish -1 on errors.
        int per = (Integer) values[0];
        if (per < 0)
        {
            if (callback != null)
            {
                callback.onCancel();
            }
        }
    }
}
