/*
 * Request that skips generic XML parsing: parseXml stores the whole response in result and returns
 * true, so read() never fills retValues or calls parseRemaingInfo.
 */
package com.evdalix.android.phone.framework.net.request;

import com.evdalix.android.phone.framework.net.report.PostBody;
import com.evdalix.android.phone.framework.net.util.ErrorThrowable;
import com.evdalix.android.phone.framework.net.util.FrameworkNetConfig;

/**
 * <p>Request that keeps the raw response text in {@link #result}</p>
 */
public class RequsetMessage extends AbstractRequest {

    /**
     * Read once, when the class is initialized, so a later setRequestURL call does not change the
     * URL used by the one-argument constructor.
     */
    private static String URL_REQUEST = FrameworkNetConfig.getRequestURL();

    public String errorInfo = "";
    public String errorCode = "";

    public String result = "";

    public RequsetMessage(PostBody postBody, String requestUrl) {
        super(requestUrl, postBody);
    }

    public RequsetMessage(PostBody postBody) {
        super(URL_REQUEST, postBody);
    }


    @Override
    protected void parseRemaingInfo() throws ErrorThrowable {
    }

    @Override
    protected boolean parseXml(String xmlString) {
        this.result = xmlString;
        return true;
    }
}
