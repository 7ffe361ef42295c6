/*
 * Extends the platform EditText so a listener is told after a cut, paste or copy from the text
 * context menu. With no listener set, it behaves as a plain EditText.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells a listener after the user cut, pasted or copied text from the context
 * menu, so rich spans can be rebuilt.
 */
public class BGEditText extends EditText {

    public interface BGEditTextListener {
        void onTextCut();

        void onTextPaste();

        void onTextCopy();
    }

    /**
     * Null means no one is told.
     */
    protected BGEditTextListener bgEditTextListener;

    public BGEditText(Context context) {
        super(context);
    }

    public BGEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BGEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBGEditTextListener(BGEditTextListener listener) {
        this.bgEditTextListener = listener;
    }

    public BGEditTextListener getBGEditTextListener() {
        return bgEditTextListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The platform handles the item first, so the listener sees the text after the change.
        boolean consumed = super.onTextContextMenuItem(id);
        if(bgEditTextListener != null) {
            switch(id) {
                case android.R.id.cut:
                    bgEditTextListener.onTextCut();
                    break;
                // Paste and paste-as-plain-text both report as a paste.
                case android.R.id.paste:
                case android.R.id.pasteAsPlainText:
                    bgEditTextListener.onTextPaste();
                    break;
                case android.R.id.copy:
                    bgEditTextListener.onTextCopy();
                    break;
                default:
                    break;
            }
        }
        // The result of the platform call is returned unchanged, whether or not a listener was
        // told.
        return consumed;
    }
}
