/*
 * Weex WebSocket adapter factory that returns a new BingoDefaultWebSocketAdapter on every
 * createWebSocketAdapter call, so no adapter instance is shared.
 */
package com.quaviro.weex.adapter;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

public class BingoDefaultWebSocketAdapterFactory implements IWebSocketAdapterFactory{
    @Override
    public IWebSocketAdapter createWebSocketAdapter() {
        return new BingoDefaultWebSocketAdapter();
    }
}
