/*
 * Wraps a response body so that every read through its source adds to a running total, which is
 * reported to the listener together with the wrapped body's length. Content type and length are
 * taken straight from the wrapped body.
 */
package com.quaviro.weex.module.file_transfer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the bytes read for url as the body is consumed.
 */
public class ProgressResponseBody extends ResponseBody {
    private final String url;
    private final ResponseBody body;
    private final ProgressListener listener;
    /**
     * Created on first use and kept, so every caller reads through one counting source and the
     * total never restarts.
     */
    private BufferedSource source;

    public ProgressResponseBody(String url, Response response, ProgressListener listener) {
        this.url = url;
        this.body = response.body();
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                // Running sum of the bytes handed out so far.
                long totalRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // End of body returns -1, which is not added; the listener is still called
                    // with the final total.
                    if (read != -1)
                        totalRead += read;
                    if (listener != null)
                        listener.onProcess(url, totalRead, body.contentLength());
                    return read;
                }
            });
        }
        return source;
    }
}
