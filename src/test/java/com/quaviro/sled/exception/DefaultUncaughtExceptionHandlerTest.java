package com.quaviro.sled.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.service.ReportBugService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;
import java.util.List;

/**
 * A crash caught by the handler the app installs at its start: the report (version, device, stack) is written and
 * later posted to the report address. The handler ends the process a second later; that exit is held off here.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultUncaughtExceptionHandlerTest {

    /** Refuses the app's own delayed System.exit, lets everything else through. */
    static class NoAppExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement e : Thread.currentThread().getStackTrace())
                if (e.getClassName().startsWith("com.quaviro.sled.BaseApplication"))
                    throw new SecurityException("the test holds off the app's exit");
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashIsReportedAndSent() throws Exception {
        // the handler the app's start installs (AppInit), over the handler that was there before
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        java.lang.reflect.Method install = com.quaviro.sled.AppInit.class.getDeclaredMethod("stepCatchException", android.app.Application.class);
        install.setAccessible(true);
        install.invoke(null, RuntimeEnvironment.getApplication());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue("the app installed no crash handler", handler instanceof DefaultUncaughtExceptionHandler);
        new File(AppGlobal.sdcardDir).mkdirs();
        System.setSecurityManager(new NoAppExit());
        try {
            try {
                handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test", new ArithmeticException("cause")));
            } catch (IllegalArgumentException receiversNotRegistered) {
                // the exit releases receivers that the app's delayed start-up may not have registered yet here
            }
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            Thread.sleep(1500);
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("boom in test", passedOn[0].getMessage());
        File[] reports = new File(AppGlobal.sdcardDir).listFiles((dir, name) -> name.contains("-error-") && name.endsWith(".log"));
        assertEquals(1, reports.length);

        // the next start: the login applies the configured server, and with it the report address
        TestApp.login();
        ReportBugService.send();
        List<JSONObject> received = TestApp.server().state("uam.bugReports", null);
        for (int i = 0; i < 600 && received.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, received.size());
        String text = received.get(0).getString("text");
        assertTrue(text.contains("VersionName: "));
        assertTrue(text.contains("deviceInfo"));
        assertTrue(text.contains("IllegalStateException: boom in test"));
        assertTrue(text.contains("ArithmeticException: cause"));
        assertEquals(reports[0].getName(), received.get(0).getString("file"));
        // a sent report is not sent again
        for (int i = 0; i < 600 && !new File(reports[0].getPath() + ".sent").exists(); i++)
            Thread.sleep(50);
        assertTrue(new File(reports[0].getPath() + ".sent").exists());
        assertNotNull(passedOn[0]);
    }
}
