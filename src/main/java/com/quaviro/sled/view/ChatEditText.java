/*
 * An edit text for chat input that inserts an expression name at the cursor, or deletes as a
 * backspace would for the "delete" name, and then re-parses the whole text into expression spans.
 * It keeps the cursor just after the change.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;

public class ChatEditText extends BGEditText {

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFace(String face){
        addFace(face, null);
    }

    /**
     * @param face            face名称
     * @param spanProcessor:  ImageSpan后续处理
     */
    public void addFace(String face, Method.Func1<SpannableStringBuilder, SpannableStringBuilder> spanProcessor) {
        // Null or empty names are ignored.
        if (face == null || face.equals(""))
            return;

        int selection = getSelectionEnd();

        // built on the text with its spans, so @-mentions already in the box stay
        SpannableStringBuilder newStr = new SpannableStringBuilder(getText());
        int origLength = newStr.length();
        // The name "delete" triggers a DEL key-down through onKeyDown so the widget removes text
        // as a backspace would, then the text is read again.
        if (face.equals("delete")) {
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
            newStr = new SpannableStringBuilder(getText());
        }
        else {
            newStr.insert(getSelectionEnd(), face);
        }

        SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(newStr);
        // When parsing returns null nothing is written back.
        if (spannableString != null) {
            if(spanProcessor != null)
                spannableString = spanProcessor.invoke(spannableString);
            int newLength = newStr.length();
            // The cursor moves by the change in length: inserting a 4-character name at 10 puts it
            // at 14, and a delete that removes 1 character moves it to 9.
            selection = selection + (newLength - origLength);

            // 写入聊天编辑框
            setText(spannableString);
            // 光标选中字符串的后面
            setSelection(selection);
        }
    }
}
