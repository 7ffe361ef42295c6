package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The fragment host for screens with text input: the window resizes above the soft keyboard.
 */
public class ResizeNormalFragmentActivity extends NormalFragmentActivity {

    public static Intent makeIntent(Context context, Class<?> fragmentClass) {
        return makeIntent(context, ResizeNormalFragmentActivity.class, fragmentClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
    }
}
