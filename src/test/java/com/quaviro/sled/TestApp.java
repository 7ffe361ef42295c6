package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.service.SyncService;
import com.quaviro.sled.util.ServerConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.server.StandInServer;

/**
 * Test helper: starts the stand-in server, points the app at it through its own setting (the server-config
 * URL of ServerConfigManager) and logs a user of stubs/standin/data/users.json in through the login screen.
 * Use from a Robolectric test: {@code MainActivity main = TestApp.login();}
 */
public final class TestApp {
    /** A user of users.json. */
    public static final String USER = "alice", PASSWORD = "alice123", USER_ID = "u-alice";

    private TestApp() {
    }

    /** The running stand-in server, with the app's server-config setting pointing at it. */
    public static StandInServer server() {
        guardStandInThreads();
        StandInServer server = StandInServer.get();
        ServerConfigManager.saveServerConfigUrl(server.url());
        return server;
    }

    /**
     * The stand-in server's own threads are not the app's: a failure of one is printed, and does not reach the app's
     * crash handler (which ends the process). Installed over the handler of this test's application.
     */
    static void guardStandInThreads() {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof StandInGuard))
            Thread.setDefaultUncaughtExceptionHandler(new StandInGuard(Thread.getDefaultUncaughtExceptionHandler()));
    }

    static class StandInGuard implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler app;

        StandInGuard(Thread.UncaughtExceptionHandler app) {
            this.app = app;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            for (StackTraceElement frame : e.getStackTrace())
                if (frame.getClassName().startsWith("standin.server.")) {
                    System.out.println("stand-in thread " + thread.getName() + " failed:");
                    e.printStackTrace(System.out);
                    return;
                }
            if (app != null)
                app.uncaughtException(thread, e);
        }
    }

    /** Logs USER in and returns the main screen (resumed). */
    public static MainActivity login() throws Exception {
        return login(USER, PASSWORD);
    }

    public static MainActivity login(String loginId, String password) throws Exception {
        Intent next = submit(loginScreen(), loginId, password);
        if (next == null)
            throw new AssertionError("login of " + loginId + " did not leave the login screen");
        // after a login the data sync screen may come first; it opens the main screen when done
        for (int i = 0; i < 5 && !MainActivity.class.getName().equals(next.getComponent().getClassName()); i++) {
            start(next);
            next = nextStartedActivity(60);
            if (next == null)
                throw new AssertionError("no main screen after the login of " + loginId);
        }
        return (MainActivity) start(next);
    }

    /**
     * The login screen, opened with the server set up and logged out. The app's static state outlives
     * Robolectric's application of one test, so a session an earlier test left is closed first.
     */
    public static LoginActivity loginScreen() throws Exception {
        server();
        bindSyncService();
        if (AuthManager.isLogin())
            AuthManager.logout(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /**
     * Robolectric creates no service for bindService: a client binding SyncService (the sync screens) is
     * handed the binder of one created here, as Android would.
     */
    public static void bindSyncService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
    }

    /**
     * Types the user name and password into the login screen and presses its button; returns the intent of
     * the screen it opens, or null when it stays (an error was shown).
     */
    public static Intent submit(LoginActivity login, String loginId, String password) throws Exception {
        View root = login.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("login_name")).setText(loginId);
        ((EditText) root.findViewWithTag("login_password")).setText(password);
        View button = root.findViewWithTag("login_button");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ; // screens the earlier ones asked for
        button.performClick();
        for (int i = 0; i < 600; i++) {
            idle();
            Intent next = startedScreen();
            if (next != null)
                return next;
            if (button.isEnabled())
                return null;
            Thread.sleep(50);
        }
        return null;
    }

    /** Creates, starts and resumes the activity of the intent, as Android does. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.WeakHashMap<>();

    /** Pauses, stops and destroys an activity that start() opened, as Android does when it is left for good. */
    public static void destroy(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        if (controller != null)
            controller.pause().stop().destroy();
        idle();
    }

    /** Destroys every activity that start() opened and that is still there. */
    public static void destroyAll() {
        for (Activity activity : new java.util.ArrayList<>(controllers.keySet()))
            if (!activity.isDestroyed())
                destroy(activity);
    }

    /** The next activity the app started within the given seconds, or null. */
    public static Intent nextStartedActivity(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = startedScreen();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The intent of the next started screen of that class or a subclass within the given seconds (others are skipped), or null. */
    public static Intent waitFor(Class<? extends Activity> screen, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStartedActivity(1);
            if (next != null && isA(next, screen))
                return next;
        }
        return null;
    }

    static boolean isA(Intent intent, Class<? extends Activity> screen) {
        try {
            return screen.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The next screen of this app that was started, skipping intents for other apps (system screens). */
    static Intent startedScreen() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null)
                return next;
        }
        return null;
    }

    /** Runs a call that must not run on the main thread (network), keeping the main looper going meanwhile. */
    public static <T> T background(final java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(call);
        new Thread(task, "TestApp.background").start();
        while (!task.isDone()) {
            idle();
            Thread.sleep(20);
        }
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails unless each of the screen's buttons is laid out, shows its image and can be tapped. */
    public static void assertButtonsShow(Activity screen, int... buttons) {
        for (int button : buttons) {
            android.widget.ImageView shown = (android.widget.ImageView) screen.findViewById(button);
            if (!shown.isShown() || shown.getDrawable() == null || shown.getWidth() == 0 || shown.getHeight() == 0 || !shown.isClickable())
                throw new AssertionError("button not shown: " + screen.getResources().getResourceEntryName(button));
        }
    }
}
