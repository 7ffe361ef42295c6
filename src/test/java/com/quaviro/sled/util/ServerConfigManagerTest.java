/*
 * Tests how ServerConfigManager applies a downloaded server config to ATCompileUtil's static
 * addresses, and that a failed download or a rollback leaves them as they were. addresses reads
 * twelve values in a fixed order, and setAll sets every one from a base prefix, so each test
 * compares whole lists. loadRemote runs the download on a background thread and rethrows any
 * Throwable as an Exception. Before each test the computation threads are drained. After each test
 * the server's config is loaded again, because the addresses are static and outlive the test.
 */
package com.quaviro.sled.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import standin.server.StandInServer;

/** The server config: every base address from the downloaded config, and nothing changed when it fails. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigManagerTest {

    static List<String> addresses() {
        return Arrays.asList(ATCompileUtil.SSO_URL, ATCompileUtil.UAM_URL, ATCompileUtil.UAM_API_URL, ATCompileUtil.FILE_STORAGE_URL,
                ATCompileUtil.DISK_URL, ATCompileUtil.BLOG_URL, ATCompileUtil.UNITY_TODO_URL, ATCompileUtil.LOCATION_SHARE_URL,
                ATCompileUtil.SPECIAL_URL, ATCompileUtil.EMB_URI, ATCompileUtil.UPDATE_XML, ATCompileUtil.APP_UPGRADE);
    }

    /**
     * The EMB address is a host and port, not a URL, so it gets a fixed value instead of a path on
     * base.
     */
    static void setAll(String base) {
        ATCompileUtil.setSsoUrl(base + "sso");
        ATCompileUtil.setUamUrl(base + "uam");
        ATCompileUtil.setUamApiUrl(base + "uam/api");
        ATCompileUtil.setFileStorageUrl(base + "store");
        ATCompileUtil.setDiskUrl(base + "disk");
        ATCompileUtil.setBlogUrl(base + "blog");
        ATCompileUtil.setUnityTodoUrl(base + "todo");
        ATCompileUtil.setLocationShareUrl(base + "location");
        ATCompileUtil.setSpecialUri(base + "special");
        ATCompileUtil.setEmbUri("localhost:9000");
        ATCompileUtil.setCheckUpdateUrl(base + "check");
        ATCompileUtil.setAppDownloadUrl(base + "download");
    }

    /**
     * Wrapping the Throwable in an Exception lets the callable rethrow errors too;
     * failingDownloadChangesNoAddress relies on this throwing.
     */
    static void loadRemote() throws Exception {
        TestApp.background(() -> {
            try {
                ServerConfigManager.loadRemote();
            } catch (Throwable e) {
                throw new Exception(e);
            }
            return null;
        });
    }

    /** The app's start applies the saved config on the computation threads: each of them first runs what was queued before. */
    @Before
    public void startApplied() throws Exception {
        // Two workers per processor are scheduled so that, with workers spread over the
        // computation pool's threads, each thread runs one task after whatever was queued on it
        // before.
        int loops = Runtime.getRuntime().availableProcessors() * 2;
        final CountDownLatch ran = new CountDownLatch(loops);
        for (int i = 0; i < loops; i++) {
            final Scheduler.Worker worker = Schedulers.computation().createWorker();
            worker.schedule(() -> {
                // Each worker disposes itself once its task has run, so no workers stay open after
                // setup.
                ran.countDown();
                worker.dispose();
            });
        }
        // Returns only when every task has run; if that takes more than two minutes, the setup
        // fails.
        assertTrue(ran.await(2, TimeUnit.MINUTES));
    }

    /** The stand-in's addresses again, for the tests that follow in this process. */
    @After
    public void restore() throws Exception {
        // Gets the server, as each test does, then reloads its config so the static addresses
        // point at it again for later tests.
        TestApp.server();
        loadRemote();
    }

    @Test
    public void downloadedConfigSetsEveryAddress() throws Exception {
        StandInServer server = TestApp.server();
        // Every address starts from a base other than the server's, so the expectation below holds
        // only if the download replaced all twelve.
        setAll("http://localhost:8080/");
        loadRemote();
        String u = server.url();
        // The path bases come back with a trailing slash, the update and download addresses sit
        // under app/android, and EMB becomes the server's tcpAddress.
        assertEquals(Arrays.asList(u + "sso/", u + "uam/", u + "uam/api/", u + "store/", u + "disk/", u + "blog/", u + "todo/",
                u + "location/", u + "special/", server.tcpAddress, u + "app/android/check", u + "app/android/download"), addresses());
        assertNotNull(ServerConfigManager.getServerConfigModel());
    }

    @Test
    public void failingDownloadChangesNoAddress() throws Exception {
        StandInServer server = TestApp.server();
        setAll("http://localhost:8080/");
        List<String> before = addresses();
        // Points the config download at a path the server does not serve, so loadRemote must
        // throw.
        ServerConfigManager.saveServerConfigUrl(server.url() + "server/gone");
        try {
            loadRemote();
            fail("a missing config was taken");
        } catch (Exception expected) {
        }
        // The failed load must not have applied any part of a config.
        assertEquals(before, addresses());
    }

    @Test
    public void adbBroadcastsLoadAnAtConfigAndSwitchTheLog() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the sender holds DUMP, as adb's shell does
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.DUMP);
        // Polls up to 200 times, 25 ms apart (about 5 seconds), until a receiver for open_log is
        // registered, so the broadcasts below are not sent too early.
        for (int i = 0; i < 200 && !org.robolectric.Shadows.shadowOf(app).hasReceiverForIntent(new android.content.Intent("com.quaviro.sled.open_log")); i++)
            Thread.sleep(25);
        String tag = ATCompileUtil.TAG;
        java.io.File at = new java.io.File(app.getCacheDir(), "at.xml");
        java.nio.file.Files.write(at.toPath(), "<Config><Global><Tag>adb-test</Tag><LogPrintEnabled>1</LogPrintEnabled></Global></Config>".getBytes("UTF-8"));
        // Setting extra o to "0" turns log printing off first, so the at.xml load below can be
        // seen turning it back on.
        app.sendBroadcast(new android.content.Intent("com.quaviro.sled.open_log").putExtra("o", "0"));
        TestApp.idle();
        assertFalse(ATCompileUtil.LOG_PRINT_ENABLED);
        app.sendBroadcast(new android.content.Intent("com.quaviro.sled.at").putExtra("f", at.getPath()));
        TestApp.idle();
        assertEquals("adb-test", ATCompileUtil.TAG);
        assertTrue(ATCompileUtil.LOG_PRINT_ENABLED);
        // a file that is missing or not a config changes nothing
        java.nio.file.Files.write(at.toPath(), "<Config><Global><Tag>half".getBytes("UTF-8"));
        app.sendBroadcast(new android.content.Intent("com.quaviro.sled.at").putExtra("f", at.getPath()));
        app.sendBroadcast(new android.content.Intent("com.quaviro.sled.at").putExtra("f", at.getPath() + ".gone"));
        TestApp.idle();
        // Both the truncated file and the missing path leave the tag from the earlier valid load.
        assertEquals("adb-test", ATCompileUtil.TAG);
        // TAG is static, so the saved value is put back for later tests.
        ATCompileUtil.TAG = tag;
    }

    @Test
    public void rollbackRestoresEveryAddress() {
        setAll("http://old.invalid/");
        List<String> before = addresses();
        // backup captures the current addresses and rollback writes them back, overwriting the
        // new.invalid ones set in between.
        ServerUrlBackup backup = new ServerUrlBackup();
        backup.backup();
        setAll("http://new.invalid/");
        backup.rollback();
        assertEquals(before, addresses());
    }
}
