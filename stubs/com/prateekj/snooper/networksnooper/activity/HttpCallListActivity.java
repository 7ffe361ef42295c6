/* Stand-in for the Snooper HTTP inspector (not served): a plain activity listing the calls the stand-in
 * SnooperInterceptor kept, newest first, or "No HTTP calls recorded". */
package com.prateekj.snooper.networksnooper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prateekj.snooper.okhttp.SnooperInterceptor;

import java.util.List;

public class HttpCallListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("HTTP calls");
        List<String> calls = SnooperInterceptor.calls();
        if (calls.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setGravity(Gravity.CENTER);
            empty.setText("No HTTP calls recorded");
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, calls));
        setContentView(list);
    }
}
