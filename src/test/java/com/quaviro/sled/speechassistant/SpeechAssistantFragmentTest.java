package com.quaviro.sled.speechassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.BlogMainFragment;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The speech assistant, opened by its built-in action: what the recognizer heard picks the speech action (the
 * recognizer is a plug-in that is not installed here, so the heard phrase is handed to the screen as it would be).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechAssistantFragmentTest {

    @Test
    public void heardPhraseOpensChatCallsOrOpensTheNamedService() throws Throwable {
        Activity main = TestApp.login();
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=SpeechAssistant", null);
        FragmentActivity screen = (FragmentActivity) TestApp.start(TestApp.nextStartedActivity(5));
        SpeechAssistantFragment assistant = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof SpeechAssistantFragment)
                assistant = (SpeechAssistantFragment) fragment;
        assertNotNull(assistant);

        assistant.onRecognized("今天天气怎么样");
        assertEquals("没有理解：今天天气怎么样", assistant.statusView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(screen).getNextStartedActivity() != null)
            ; // the screen's own start (its permission request)

        assistant.onRecognized("和Bob Li聊天");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("u-bob", chat.getStringExtra("talkWithId"));
        assertEquals(1, chat.getIntExtra("talkWithType", 0));

        // a call to a colleague with one number: dialled once confirmed
        assistant.onRecognized("给Bob Li打电话");
        assertEquals("Calling Bob Li for you", assistant.statusView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog confirm = ShadowDialog.getLatestDialog();
        for (View button : confirm.getWindow().getDecorView().getTouchables())
            if (button instanceof Button && "OK".equals(((Button) button).getText().toString()))
                button.performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // a service named in the phrase is opened by its action; several named are listed to pick from
        ModuleApiManager.getDiscoveryApi().syncService();
        assistant.onRecognized("打开Microblog");
        assertEquals("Opening Microblog", assistant.statusView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BlogMainFragment.class.getName(), TestApp.nextStartedActivity(2).getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assistant.onRecognized("Microblog还是Canteen menu");
        assertEquals(3, assistant.resultLayout.getChildCount()); // the title and two cards
        for (int i = 1; i < 3; i++)
            if ("Microblog".equals(((ServiceModel) assistant.resultLayout.getChildAt(i).getTag()).getName()))
                assistant.resultLayout.getChildAt(i).performClick();
        assertEquals(BlogMainFragment.class.getName(), TestApp.nextStartedActivity(2).getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
    }
}
