package com.quaviro.sled.tcp.link;

/**
 * Link state as shown to the user: not connected, connecting, socket open, or verified by the
 * server (ServerOk).
 */
public enum ConnectionState {
    UnConnect,
    Connecting,
    Connected,
    ServerOk
}
