/*
 * Drives the light-app developer screen under Robolectric. A plain host activity asks the module
 * API to start the screen, and the recorded intent is replayed to build the real activity. The
 * test then types addresses into its address field and clicks start. Finally it reads the history
 * table through the developer database helper's singleton, checking that a malformed address is
 * rejected with a toast and never stored, and that restarting an address keeps one row for it
 * while the latest start sorts first.
 */
package bingo.touch.link.dev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.quaviro.sled.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The light-app developer launcher: an address typed and started is kept once in its history, newest first. */
@RunWith(RobolectricTestRunner.class)
public class BTDevelopActivityTest {

    /**
     * Binds the address as a query argument rather than splicing it into the SQL. count(*) always
     * yields exactly one row, so moveToFirst needs no check and the result is 0 when nothing
     * matches.
     */
    static int historyRows(SQLiteDatabase db, String address) {
        Cursor c = db.rawQuery("select count(*) from history where address=?", new String[]{address});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void startedAddressesGoIntoTheHistory() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ModuleApiManager.getBingoTouchApi().startBTDevelopActivity(host, "开发者");
        // The module API only records the start on the application, so the test rebuilds the
        // activity from getNextStartedActivity to hand it the same extras the real launch would
        // carry.
        BTDevelopActivity activity = Robolectric.buildActivity(BTDevelopActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        SQLiteDatabase db = BTDevSQLiteOpenHelper.getInstance().getWritableDatabase();
        EditText address = activity.findViewById(R.id.address_view);

        address.setText("not a url");
        activity.findViewById(R.id.start_view).performClick();
        assertEquals(UITools.getLocaleTextResource(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        // The rejected address must leave no trace, so the table holds no row for it even though
        // start was clicked.
        assertEquals(0, historyRows(db, "not a url"));

        address.setText("http://127.0.0.1:8000/www/index.html");
        activity.findViewById(R.id.start_view).performClick();
        address.setText("http://127.0.0.1:8000/www/other.html");
        activity.findViewById(R.id.start_view).performClick();
        address.setText("http://127.0.0.1:8000/www/index.html");
        activity.findViewById(R.id.start_view).performClick();
        // index.html is started twice with other.html in between; a single row for it shows a
        // repeated start updates the existing entry instead of inserting a second one.
        assertEquals(1, historyRows(db, "http://127.0.0.1:8000/www/index.html"));
        // Sorting by lastUsedDate descending puts the newest start first, so the second start of
        // index.html must have refreshed its date past that of other.html.
        Cursor c = db.rawQuery("select address from history order by lastUsedDate desc", null);
        c.moveToFirst();
        assertEquals("http://127.0.0.1:8000/www/index.html", c.getString(0));
        // Two rows remain: the two distinct valid addresses. The invalid one never counted.
        assertEquals(2, c.getCount());
        c.close();
    }
}
