/*
 * Streams a file as an OkHttp request body in reads of up to 8 KiB, flushing after each read and
 * telling the listener the running byte count against the file length.
 */
package com.quaviro.weex.module.file_transfer;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file request body that reports the bytes written for url as it goes.
 */
public class ProgressRequestBody extends RequestBody {
    private static final int SEGMENT_SIZE = 8 * 1024;
    private final String url;
    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public ProgressRequestBody(String url, File file, String contentType, ProgressListener listener) {
        this.url = url;
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        // Read from the file on every call, so the file must not change between OkHttp asking for
        // the length and writeTo.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(file);
        try {
            long total = contentLength();
            long written = 0;
            long read;
            // Reading straight into the sink's buffer avoids an extra copy; flushing each segment
            // makes progress follow the bytes handed on, so a 20 KiB file reports 8192, 16384 and
            // then 20480.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                written += read;
                sink.flush();
                if (listener != null)
                    listener.onProcess(url, written, total);
            }
        } finally {
            // Closed in finally so the file is released even when writing to the sink fails.
            source.close();
        }
    }
}
