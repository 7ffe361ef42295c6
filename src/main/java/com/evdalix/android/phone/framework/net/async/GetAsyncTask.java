/*
 * Runs a GET for a request off the UI thread: it checks connectivity, fetches the URL through
 * HttpUtil, and lets the request parse the response text. An ErrorThrowable is published as
 * progress -1, which BaseAsyncTask turns into onCancel, and the task is cancelled so no result is
 * delivered.
 */
package com.evdalix.android.phone.framework.net.async;

import android.content.Context;

import com.evdalix.android.phone.framework.net.AbstractCallback;
import com.evdalix.android.phone.framework.net.request.AbstractRequest;
import com.evdalix.android.phone.framework.net.util.ErrorThrowable;
import com.evdalix.android.phone.framework.net.util.FrameworkNetUtil;
import com.evdalix.android.phone.framework.net.util.HttpUtil;

public class GetAsyncTask extends BaseAsyncTask
{

    public GetAsyncTask(Context c, AbstractCallback.OnUICallback cb)
    {
        super(c, cb);
    }

    @Override
    protected AbstractRequest doInBackground(AbstractRequest... params)
    {
        AbstractRequest request = params[0];
        try
        {
            // 检查网络连网状况
            if (!FrameworkNetUtil.isNetWorkAvailable(context))
            {
                // Thrown into the catch below so a missing network takes the same path as a failed
                // fetch.
                throw new ErrorThrowable("network");
            }

            // 判断是否执行
            if (request == null)
            {
                // cancel(true) only flags the task, so execution stops here explicitly.
                if (!isCancelled())
                {
                    cancel(true);
                }
                return null;
            }
            String url = request.getUrl();
            if (url == null)
            {
                if (!isCancelled())
                {
                    cancel(true);
                }
            }
            String responseStr = HttpUtil.getInstance().getString(context, url, null);
            // read stores the parsed state on the request, which is returned and later handed to
            // onGetResult.
            request.read(responseStr);

        }
        catch (ErrorThrowable et)
        {
            // Network errors are republished as a fresh network ErrorThrowable, other errors as
            // text; BaseAsyncTask only looks at the -1.
            if (et.isNetWorkError())
            {
                publishProgress(-1, new ErrorThrowable("network"));
            }
            else
            {
                publishProgress(-1, et.toString());
            }
            cancel(true);
        }
        return request;
    }

}
