/* Stand-in for zxing's scanner screen CaptureActivity (not served; zxing core is): a plain
 * activity with no camera scanning. It answers RESULT_CANCELED when closed, and RESULT_OK with
 * the text in extra "result" only when driven through deliverResult (e.g. by a test). */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText("Scanner not available");
        setContentView(tv);
        setResult(RESULT_CANCELED);
    }

    /** Finishes with a scanned text, as a real scan would. */
    public void deliverResult(String text) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        setResult(RESULT_OK, data);
        finish();
    }
}
