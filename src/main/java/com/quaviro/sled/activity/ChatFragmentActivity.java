/*
 * A NormalFragmentActivity whose onCreate only calls the parent, adding nothing of its own.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;

public class ChatFragmentActivity extends NormalFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
