/*
 * Drives LinkModule's resource picking and uploading on an opened page, one module call at a time,
 * with Robolectric standing in for the user. Each selectResourceFiles call starts a chooser
 * activity for result, and the test answers it through the activity's shadow before it awaits the
 * callback named in the call. The four calls run in order: a cancelled pick, a real pick, an
 * upload of the picked entry, and a pick with an unsupported type. The second call's output feeds
 * the third.
 */
package bingo.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import bingo.weex.WeexPageTest;
import bingo.weex.WeexPageTest.Page;

/** A page picking resources through LinkModule (LinkResourceSelect) and uploading them to file storage. */
@RunWith(RobolectricTestRunner.class)
public class LinkResourceSelectTest {

    /**
     * A success callback's result is a map whose "resource" entry is a JSON array serialized as a
     * string, so it is parsed again here. A result of any other shape fails with a
     * ClassCastException.
     */
    static JSONArray resources(Object result) throws Exception {
        return new JSONArray((String) ((Map<?, ?>) result).get("resource"));
    }

    @Test
    public void pickedLocalFileIsUploadedToStorage() throws Exception {
        Page page = WeexPageTest.openPage("poster", "// poster");
        ShadowActivity screen = shadowOf(page.activity);
        // A real file with content is written under the app's files dir, so the path returned from
        // the chooser exists and there are bytes to upload.
        File report = new File(page.activity.getFilesDir(), "report.txt");
        FileOutputStream out = new FileOutputStream(report);
        out.write("quarterly numbers".getBytes("UTF-8"));
        out.close();

        // The argument array holds the requested types, then the success callback name, then the
        // error callback name.
        page.instance.callModule("LinkModule", "selectResourceFiles", "[[2], \"c\", \"ce\"]");
        // This takes the pending chooser intent off the shadow's queue, so each select call must
        // be paired with exactly one of these reads.
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(LinkResourceSelect.USER_CANCELLED, ((Map<?, ?>) page.await("ce")).get("msg"));

        page.instance.callModule("LinkModule", "selectResourceFiles", "[[2], \"s\", \"se\"]");
        chooser = screen.getNextStartedActivityForResult().intent;
        // The chooser's answer carries the picked file's location in the "path" extra.
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", report.getPath()));
        JSONObject picked = resources(page.await("s")).getJSONObject(0);
        // The picked entry reports type 3 even though the request listed type 2.
        assertEquals(3, picked.getInt("resourceType"));
        assertEquals(report.getPath(), picked.getString("resourceLocal"));
        assertEquals("report.txt", picked.getString("resourceDescription"));

        // The picked object is embedded verbatim as the first element of the upload call's
        // argument array.
        page.instance.callModule("LinkModule", "uploadResourceFiles", "[[" + picked + "], \"u\", \"ue\"]");
        JSONObject uploaded = resources(page.await("u")).getJSONObject(0);
        assertTrue(uploaded.toString(), uploaded.getString("resourceUrl").startsWith("store://"));

        // No chooser result is fed for this call; the error callback must answer with "type error"
        // for the unlisted type 9.
        page.instance.callModule("LinkModule", "selectResourceFiles", "[[9], \"t\", \"te\"]");
        assertEquals("type error", ((Map<?, ?>) page.await("te")).get("msg"));
    }
}
