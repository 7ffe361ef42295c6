package android2.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Streaming JSON reader with the android.util.JsonReader API, reporting this package's JsonToken
 * and MalformedJsonException (the platform reader does the parsing).
 */
public final class JsonReader implements Closeable {
    private final android.util.JsonReader delegate;

    public JsonReader(Reader in) {
        if (in == null)
            throw new NullPointerException("in == null");
        delegate = new android.util.JsonReader(in);
    }

    private static IOException convert(IOException e) {
        if (e instanceof android.util.MalformedJsonException)
            return new MalformedJsonException(e.getMessage());
        return e;
    }

    public void setLenient(boolean lenient) {
        delegate.setLenient(lenient);
    }

    public boolean isLenient() {
        return delegate.isLenient();
    }

    public void beginArray() throws IOException {
        try { delegate.beginArray(); } catch (IOException e) { throw convert(e); }
    }

    public void endArray() throws IOException {
        try { delegate.endArray(); } catch (IOException e) { throw convert(e); }
    }

    public void beginObject() throws IOException {
        try { delegate.beginObject(); } catch (IOException e) { throw convert(e); }
    }

    public void endObject() throws IOException {
        try { delegate.endObject(); } catch (IOException e) { throw convert(e); }
    }

    public boolean hasNext() throws IOException {
        try { return delegate.hasNext(); } catch (IOException e) { throw convert(e); }
    }

    public JsonToken peek() throws IOException {
        try {
            return JsonToken.valueOf(delegate.peek().name());
        } catch (IOException e) {
            throw convert(e);
        }
    }

    public String nextName() throws IOException {
        try { return delegate.nextName(); } catch (IOException e) { throw convert(e); }
    }

    public String nextString() throws IOException {
        try { return delegate.nextString(); } catch (IOException e) { throw convert(e); }
    }

    public boolean nextBoolean() throws IOException {
        try { return delegate.nextBoolean(); } catch (IOException e) { throw convert(e); }
    }

    public void nextNull() throws IOException {
        try { delegate.nextNull(); } catch (IOException e) { throw convert(e); }
    }

    public double nextDouble() throws IOException {
        try { return delegate.nextDouble(); } catch (IOException e) { throw convert(e); }
    }

    public long nextLong() throws IOException {
        try { return delegate.nextLong(); } catch (IOException e) { throw convert(e); }
    }

    public int nextInt() throws IOException {
        try { return delegate.nextInt(); } catch (IOException e) { throw convert(e); }
    }

    public void skipValue() throws IOException {
        try { delegate.skipValue(); } catch (IOException e) { throw convert(e); }
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public String toString() {
        return "android2.util.JsonReader(" + delegate + ")";
    }
}
