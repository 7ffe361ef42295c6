/*
 * Declares the callback through which the async request tasks report progress, a finished request,
 * or a cancellation.
 */
package com.evdalix.android.phone.framework.net;

import com.evdalix.android.phone.framework.net.request.AbstractRequest;

/**
 * 回调
 * 
 */
public abstract class AbstractCallback
{

    public interface OnUICallback
    {

        public abstract void onProgress(int percent, String message);

        public abstract void onGetResult(AbstractRequest positonKey);

        public abstract void onCancel();
    }

}
