package com.quaviro.sled.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The chat screen's input box: the shared chat edit text (faces, rich-text spans), under the
 * name the chat layout uses.
 */
public class ChatEditText extends com.quaviro.sled.view.ChatEditText {

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
