/* Stand-in for the maker's okhttp helper okhttp3.extension.ProgressResponseBody (not served): wraps a ResponseBody
 * and hands each chunk read to a ProgressListener (progress(len, contentLength)). */
package okhttp3.extension;

import com.quaviro.sled.util.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    protected final ResponseBody responseBody;
    protected ProgressListener progressListener;
    protected BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody) {
        this.responseBody = responseBody;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null)
            bufferedSource = Okio.buffer(wrap(responseBody.source()));
        return bufferedSource;
    }

    protected Source wrap(Source source) {
        return new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read > 0 && progressListener != null)
                    progressListener.progress((int) read, contentLength());
                return read;
            }
        };
    }

    @Override
    public void close() {
        responseBody.close();
    }
}
