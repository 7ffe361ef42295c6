/*
 * Checks two network helpers against sockets on this machine: TelnetClientUtil's port probe, then
 * LogNetworkInfo's per-failure log files under AppGlobal.sdcardDir plus NetworkLog/. One listening
 * socket and one released port give an open and a closed target. Eleven failures are then logged
 * to show that log files stop at ten and the eleventh reuses the one with the oldest modification
 * time.
 */
package com.quaviro.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.quaviro.sled.util.TelnetClientUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Link-failure logging and the port probe, against addresses on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LogNetworkInfoTest {

    @Test
    public void portProbeAndLinkFailureLog() throws Exception {
        ServerSocket open = new ServerSocket(0);
        // Binding port 0 and closing at once yields a port that was free a moment ago and has no
        // listener, so the probe should be refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            assertTrue(new TelnetClientUtil("tcp://127.0.0.1:" + open.getLocalPort()).telnet());
            assertFalse(new TelnetClientUtil("tcp://127.0.0.1:" + closedPort).telnet());
            // no port: the scheme's default
            assertEquals(443, new TelnetClientUtil("https://127.0.0.1/").getPort());
        } finally {
            // Closed in finally so the listening socket is released even when a probe assertion
            // fails.
            open.close();
        }

        // each link failure gets its own log file, up to ten; then the oldest is reused
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        new File(AppGlobal.sdcardDir).mkdirs();
        File dir = new File(AppGlobal.sdcardDir + "NetworkLog/");
        LogNetworkInfo.log(new java.io.IOException("link down"), "127.0.0.1:" + closedPort);
        File first = new File(dir, "log1.txt");
        String text = new String(Files.readAllBytes(first.toPath()), "UTF-8");
        assertTrue(text.contains("port:" + closedPort));
        // The log records the host part of the address separately from the port asserted just
        // above.
        assertTrue(text.contains("address1: 127.0.0.1"));
        assertTrue(text.contains("link down"));
        // Failures two to ten fill log2.txt to log10.txt, reaching the limit of ten files.
        for (int i = 2; i <= 10; i++)
            LogNetworkInfo.log(new java.io.IOException("down " + i), "127.0.0.1:" + closedPort);
        assertTrue(new File(dir, "log10.txt").exists());
        // Backdating log1.txt by a minute makes it strictly the oldest, even if all ten files were
        // written within the same clock tick, so the reuse target is known.
        first.setLastModified(System.currentTimeMillis() - 60000);
        LogNetworkInfo.log(new java.io.IOException("eleventh"), "127.0.0.1:" + closedPort);
        assertFalse(new File(dir, "log11.txt").exists());
        assertTrue(new String(Files.readAllBytes(first.toPath()), "UTF-8").contains("eleventh"));
        // an address without a port is not logged
        LogNetworkInfo.log(new java.io.IOException("no port"), "127.0.0.1");
        // Still ten files: the eleventh failure overwrote log1.txt and the portless address wrote
        // nothing.
        assertEquals(10, dir.listFiles().length);
    }
}
