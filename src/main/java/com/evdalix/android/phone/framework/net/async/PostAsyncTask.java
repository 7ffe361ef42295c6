/*
 * Sends a request's POST off the UI thread: after a connectivity check it sends the request's
 * PostBody to its URL through HttpUtil and lets the request parse the reply. HNANetWorkUtil then
 * reads that reply from RequsetMessage.result. Any ErrorThrowable or a missing body publishes
 * progress -1 and cancels the task, so the callback receives onCancel instead of onGetResult.
 */
package com.evdalix.android.phone.framework.net.async;

import android.content.Context;

import com.evdalix.android.phone.framework.net.AbstractCallback;
import com.evdalix.android.phone.framework.net.report.PostBody;
import com.evdalix.android.phone.framework.net.request.AbstractRequest;
import com.evdalix.android.phone.framework.net.util.ErrorThrowable;
import com.evdalix.android.phone.framework.net.util.FrameworkNetUtil;
import com.evdalix.android.phone.framework.net.util.HttpUtil;

/**
 * Post请求
 * 
 */
public class PostAsyncTask extends BaseAsyncTask
{

    public PostAsyncTask(Context c, AbstractCallback.OnUICallback cb)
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
                // Thrown into the catch below so a missing network follows the same -1 and cancel
                // path as a failed post.
                throw new ErrorThrowable("network");
            }

            // 判断是否执行
            if (request == null)
            {
                if (!isCancelled())
                {
                    // cancel(true) only sets the flag and interrupts, so return right after it
                    // instead of reaching getUrl below.
                    cancel(true);
                }
                return request;
            }
            String url = request.getUrl();
            if (url == null)
            {
                if (!isCancelled())
                {
                    cancel(true);
                }
            }
            PostBody postBody = request.getPost();
            if (postBody != null)
            {
                // The reply string goes to request.read; in the HNANetWorkUtil flow this fills the
                // result that getResult parses.
                String responseStr = HttpUtil.getInstance().getStringByPost(url, postBody);
                request.read(responseStr);
            }
            else
            {
                // A missing body publishes -1 and then cancels the task, so the unread request
                // does not reach onPostExecute or the result callback.
                publishProgress(-1, new ErrorThrowable("network.soap.params"));
                cancel(true);
            }

        }
        catch (ErrorThrowable et)
        {
            // Network errors are republished as a new network ErrorThrowable, others as text;
            // BaseAsyncTask uses only the leading -1.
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
        // The request is returned even after cancellation; BaseAsyncTask drops it because
        // isCancelled is then true.
        return request;
    }

}
