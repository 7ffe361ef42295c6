/*
 * Parses a URI into a host and port, and telnet() tries to connect there, returning true on
 * success and false otherwise.
 */
package com.quaviro.sled.util

import android.net.Uri

import okhttp3.HttpUrl

import org.apache.commons.net.telnet.TelnetClient

class TelnetClientUtil(uriString: String) {
    protected var uriString = uriString
    var host: String
    var port: Int
    val client = TelnetClient()

    init {
        val uri = Uri.parse(this.uriString)
        host = uri.host
        port = uri.port
        if (port == -1) {
            port = HttpUrl.defaultPort(uri.scheme)
        }

        // The connect timeout is in milliseconds.
        client.connectTimeout = 5000
    }

    fun telnet(): Boolean {
        try {
            LogPrint.debug("telnet:${host} ${port}")
            client.connect(host, port)
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }
}
