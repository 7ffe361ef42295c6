/*
 * Drives LinkApkModule.startPlugin from a Weex page under Robolectric. It checks the errorCode
 * each call sends to its error callback id, the download dialog for a plugin missing from the
 * device, and the Intent started once the package is installed and recorded. Each call passes the
 * params object, the success callback id and the error callback id as a JSON array.
 */
package bingo.LinkApkPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.UITools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import bingo.weex.WeexPageTest;
import bingo.weex.WeexPageTest.Page;

/** A Weex page opening a native plugin app through LinkApkModule.startPlugin. */
@RunWith(RobolectricTestRunner.class)
public class LinkApkModuleTest {

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null when
     * nothing matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static Object errorCode(Page page, String id) throws InterruptedException {
        // Blocks until the page receives the callback with this id, then reads errorCode from its
        // map.
        return ((Map<?, ?>) page.await(id)).get("errorCode");
    }

    @Test
    public void startPluginAsksToDownloadAMissingPluginAndLaunchesAnInstalledOne() throws Exception {
        Page page = WeexPageTest.openPage("launcher", "// launcher");
        page.instance.callModule("LinkApkModule", "startPlugin", "[{}, \"s0\", \"e0\"]");
        // Params without a pluginCode answer the error callback with errorCode 0.
        assertEquals(0, errorCode(page, "e0"));
        page.instance.callModule("LinkApkModule", "startPlugin", "[{\"pluginCode\":\"nowhere\",\"pluginAction\":\"x.OPEN\"}, \"s1\", \"e1\"]");
        // An unknown plugin code answers with 4.
        assertEquals(4, errorCode(page, "e1"));

        // "notes" is a native app of the market that is not on the device: the user declines the download
        String start = "[{\"pluginCode\":\"notes\",\"pluginAction\":\"com.example.notes.OPEN\",\"pluginParams\":{\"page\":\"today\"}}, ";
        page.instance.callModule("LinkApkModule", "startPlugin", start + "\"s2\", \"e2\"]");
        // Polls for up to 100 × 50 ms, about 5 s, letting queued work run until the download
        // dialog is on top.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof com.quaviro.sled.view.CommonDialog2); i++) {
            TestApp.idle(); // the market lookup runs meanwhile
            Thread.sleep(50);
        }
        // The cancel button is found by its localized text, so the lookup follows the current
        // locale.
        View decline = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), UITools.getLocaleTextResource(R.string.cancel));
        decline.performClick();
        // Declining answers with 5 and closes the dialog.
        assertEquals(5, errorCode(page, "e2"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // once installed and known, it opens at once by its action, with the page's parameters
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        // The package manager now reports the package as installed, and the saved AppModel links
        // the plugin code to it with framework type 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        AppModel model = new AppModel();
        model.setCode("notes");
        model.setAppFrameworkType(1);
        model.setCorrelateAppCode("com.example.notes");
        model.setVersionCode("1.0");
        model.save();
        page.instance.callModule("LinkApkModule", "startPlugin", start + "\"s3\", \"e3\"]");
        // No dialog appears this time: the next started activity carries the page's action, the
        // package, and pluginParams as a serializable map under param.
        Intent plugin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.notes.OPEN", plugin.getAction());
        assertEquals("com.example.notes", plugin.getPackage());
        assertEquals("today", ((Map<?, ?>) plugin.getSerializableExtra("param")).get("page"));
    }
}
