/*
 * Opens the unified to-do fragment inside the generic fragment activity.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.unitytodo.UnityTodoFragment;

/**
 * [UnityTodo]: opens the unified to-do list; "defaultIndex" picks the first tab shown.
 */
public class UnityTodoActionInvoker extends BaseActionInvoker {
    public UnityTodoActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        Intent intent = NormalFragmentActivity.makeIntent(context, UnityTodoFragment.class);
        // The extra is added only when the action carries the key, and it is passed as a string;
        // without the key, no extra is set.
        if (params.containsKey("defaultIndex"))
            intent.putExtra("defaultIndex", params.getProperty("defaultIndex"));
        context.startActivity(intent);
    }
}
