package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 * The one chat screen (launched as a single instance): opening another conversation while it
 * exists replaces the chat fragment instead of stacking a new screen.
 */
public class ChatFragmentInstanceActivity extends NormalFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra(EXTRA_FRAGMENT_CLASS)))
            return;
        if (isSameChat(getIntent(), intent))
            return;
        setIntent(intent);
        initFragment();
    }

    protected static boolean isSameChat(Intent a, Intent b) {
        if (a == null || b == null) return false;
        return TextUtils.equals(a.getStringExtra(EXTRA_FRAGMENT_CLASS), b.getStringExtra(EXTRA_FRAGMENT_CLASS))
                && TextUtils.equals(a.getStringExtra("talkWithId"), b.getStringExtra("talkWithId"))
                && a.getIntExtra("talkWithType", -1) == b.getIntExtra("talkWithType", -1);
    }
}
