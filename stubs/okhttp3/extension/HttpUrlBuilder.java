/* Stand-in for the maker's okhttp helper okhttp3.extension.HttpUrlBuilder (not served): builds a URL from a base
 * URL string plus query parameters, over okhttp3.HttpUrl. */
package okhttp3.extension;

import okhttp3.HttpUrl;

public class HttpUrlBuilder {
    protected HttpUrl.Builder builder;

    public HttpUrlBuilder(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("unexpected url: " + url);
        builder = httpUrl.newBuilder();
    }

    public HttpUrlBuilder addQueryParameter(String name, String value) {
        builder.addQueryParameter(name, value);
        return this;
    }

    public HttpUrl build() {
        return builder.build();
    }

    @Override
    public String toString() {
        return build().toString();
    }
}
