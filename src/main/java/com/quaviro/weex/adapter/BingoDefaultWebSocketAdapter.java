/*
 * Connects a Weex page's web socket through okhttp and relays open, text message, close and
 * failure events to the page's EventListener. Call connect first. send and close only act once a
 * socket exists, and destroy cancels the socket and drops the listener, so later events are not
 * delivered.
 */
package com.quaviro.weex.adapter;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A Weex page's web socket over okhttp.
 */
public class BingoDefaultWebSocketAdapter implements IWebSocketAdapter {
    /**
     * A single client is shared by all adapter instances. It is created on first use under the
     * class lock.
     */
    private static OkHttpClient client;
    private WebSocket webSocket;
    private EventListener listener;

    private static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient();
        return client;
    }

    @Override
    public void connect(String url, String protocol, final EventListener eventListener) {
        // The callbacks read this field instead of the parameter, so clearing it in destroy
        // silences events that arrive late.
        this.listener = eventListener;
        Request.Builder builder = new Request.Builder().url(url);
        if (protocol != null && protocol.length() > 0)
            builder.header("Sec-WebSocket-Protocol", protocol);
        webSocket = getClient().newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (listener != null) listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (listener != null) listener.onMessage(text);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (listener != null) listener.onClose(code, reason, true);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // String.valueOf turns a null exception message into the text "null", so the
                // listener always gets a string.
                if (listener != null) listener.onError(String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public void send(String data) {
        // Before connect there is no socket, so the data is not sent and the listener is told with
        // an error instead.
        if (webSocket != null)
            webSocket.send(data);
        else if (listener != null)
            listener.onError("WebSocket is not ready");
    }

    @Override
    public void close(int code, String reason) {
        if (webSocket != null)
            webSocket.close(code, reason);
    }

    @Override
    public void destroy() {
        // cancel drops the connection at once, without the close handshake that close(code,
        // reason) performs.
        if (webSocket != null)
            webSocket.cancel();
        webSocket = null;
        listener = null;
    }
}
