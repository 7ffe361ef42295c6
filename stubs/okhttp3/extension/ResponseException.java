/* Stand-in for the maker's okhttp helper okhttp3.extension.ResponseException (not served): an IOException for an
 * unsuccessful HTTP response, keeping the response and its code. */
package okhttp3.extension;

import java.io.IOException;

import okhttp3.Response;

public class ResponseException extends IOException {
    protected final Response response;

    public ResponseException(Response response) {
        super("HTTP " + response.code() + " " + response.message() + " (" + response.request().url() + ")");
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public int getCode() {
        return response.code();
    }
}
