/*
 * Boots the generic Cordova host activity, lets queued work run, and checks that its first web
 * view loaded the bundled start page. It then calls the Page plugin as page script would, opening
 * a second page with parameters. Last, it reads those parameters back through the second page's
 * own plugin instance, showing they travel with the page pushed onto the host's stack.
 */
package bingo.touch.newcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.TestApp;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The generic Cordova host: its start page from config.xml, and pages the page itself opens. */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostTest {

    @Test
    public void hostLoadsStartPageAndOpensFurtherPages() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        CordovaWebView first = host.fragment.webViewWrapper.getWebView();
        assertEquals("file:///android_asset/www/index.html", first.getCordovaUrl());

        // The callback context is bound to the first web view, and the plugin's answer is kept as
        // its last result for reading.
        CallbackContext cc = new CallbackContext("c1", first);
        first.pluginManager.getPlugin("Page").execute("loadUrl", "[{\"url\":\"detail.html\",\"params\":{\"id\":\"9\"}}]", cc);
        TestApp.idle();
        assertEquals(2, host.fragment.webviewManager.pageStack.size());
        CordovaWebView second = host.fragment.webviewManager.pageStack.lastElement().getWebViewWrapper().getWebView();
        // The opened page keeps its relative name and gains a randomId query whose value varies,
        // so only the prefix is compared.
        assertTrue(second.getCordovaUrl().startsWith("detail.html?randomId="));

        cc = new CallbackContext("c2", second);
        second.pluginManager.getPlugin("Page").execute("getPageParams", "[]", cc);
        // The result is read straight after execute with no idle, so getPageParams answers within
        // the call; the id parameter comes back as the string given to loadUrl.
        assertEquals("9", ((org.json.JSONObject) cc.getLastResult()).getString("id"));
    }
}
