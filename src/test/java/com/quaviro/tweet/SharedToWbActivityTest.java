/*
 * Drives a share intent through the app's screens one hop at a time. Each test starts a screen,
 * takes the intent it launched through nextScreen, and then either starts that intent or inspects
 * it. The editor path needs a login first. The login path drops any session so that the share
 * screen redirects instead. In both paths the share screen is expected to be finishing as soon as
 * it has forwarded the share.
 */
package com.quaviro.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Text another app shares (ACTION_SEND) opens the blog editor holding it; without a login the share
 * goes to the login screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedToWbActivityTest {

    /**
     * Builds a plain-text ACTION_SEND aimed explicitly at SharedToWbActivity by class name.
     * Callers can still change the type or add a stream extra on the returned intent, as the PDF
     * test does.
     */
    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName("com.gz.linktest", SharedToWbActivity.class.getName());
    }

    /** The next screen opened, past the runtime-permission requests the screens make. */
    static Intent nextScreen() throws Exception {
        Intent next = TestApp.nextStartedActivity(5);
        // Skips any run of permission screens, matched by class-name suffix. The loop also stops
        // when no next intent comes back, and that null is returned as is.
        while (next != null && next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(5);
        return next;
    }

    @Test
    public void sharedTextOpensTheEditor() throws Exception {
        TestApp.login();
        Activity shareScreen = TestApp.start(share("Seen on the web"));
        // The share screen only forwards, so it is already finishing when start returns.
        assertTrue(shareScreen.isFinishing());
        Intent next = nextScreen();
        assertEquals(BlogFromSharedActivityNormal.class.getName(), next.getComponent().getClassName());
        // The editor intent is only produced once the blog screen has been started, so this hop
        // cannot be skipped.
        TestApp.start(next);
        Intent edit = nextScreen();
        assertEquals(MicroblogEditActivity.class.getName(), edit.getComponent().getClassName());
        Activity editor = TestApp.start(edit);
        ViewGroup field = editor.findViewById(R.id.microblog_edittext);
        // The edit field is a container, and its first child is the EditText that holds the shared
        // text.
        assertEquals("Seen on the web", ((EditText) field.getChildAt(0)).getText().toString());
        // counted against the blog settings' limit: far from it, the counter stays hidden
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.microblog_info_length).getVisibility());
    }

    /** A shared PDF is not put among the post's pictures. */
    @Test
    public void sharedPdfIsNoPicture() throws Exception {
        TestApp.login();
        File pdf = new File(Environment.getExternalStorageDirectory(), "agenda.pdf");
        // Only a header is written, because the share needs a file that exists at the stream uri,
        // not a valid PDF.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        TestApp.start(share("The agenda").setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)));
        TestApp.start(nextScreen());
        // The editor intent is read but not started: its blogParams extra already holds the map
        // built from the shared content.
        Map<?, ?> params = (Map<?, ?>) nextScreen().getSerializableExtra("blogParams");
        assertEquals("The agenda", params.get("content"));
        // The text still becomes the content, while the absent images key shows that the stream
        // was not taken as a picture.
        assertFalse(params.containsKey("images"));
    }

    @Test
    public void shareWithoutLoginGoesToLogin() throws Exception {
        // The server is brought up without logging in, and a session left by an earlier test is
        // dropped so the share sees a logged-out app.
        TestApp.server();
        if (AuthManager.isLogin())
            AuthManager.logout(false);
        // Built directly with Robolectric rather than TestApp.start. setup() runs the lifecycle
        // through resume before finishing is checked.
        Activity shareScreen = Robolectric.buildActivity(SharedToWbActivity.class, share("x")).setup().get();
        assertTrue(shareScreen.isFinishing());
        Intent next = nextScreen();
        // The login screen is looked up through the auth module's API, so the test follows
        // whichever class that module reports.
        assertEquals(ModuleApiManager.getAuthApi().getLoginActivityClass().getName(), next.getComponent().getClassName());
    }
}
