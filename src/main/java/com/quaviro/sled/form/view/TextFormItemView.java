/*
 * Shows one text field of a form as a borderless edit box. The edit box is placed inside the base
 * view's content layout, filled from the model by setting or setValue, and its text is written
 * back to the model by fillValueWithViews.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quaviro.sled.model.form.BaseFormItemModel;

/**
 * A text field of a form: one edit box.
 */
public class TextFormItemView extends BaseFormItemView {

    protected EditText editText;

    public TextFormItemView(Context context) {
        super(context);
    }

    public TextFormItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // initialize is called through the base class, so the edit box exists before setting or
        // setValue is used.
        editText = new EditText(getContext());
        // Removing the background drops the default underline, so the box blends into the row.
        editText.setBackground(null);
        contentLayout.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setting(BaseFormItemModel model) {
        super.setting(model);
        // The model's description becomes the hint, so it shows only while the box is empty.
        editText.setText(model.getValue());
        editText.setHint(model.getDescription());
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // A null value clears the box rather than showing the text "null".
        editText.setText(value == null ? "" : String.valueOf(value));
    }

    @Override
    public void readOnly() {
        super.readOnly();
        editText.setEnabled(false);
        // Making it unfocusable as well as disabled keeps the keyboard from opening on a read-only
        // field.
        editText.setFocusable(false);
    }

    @Override
    public void fillValueWithViews() {
        // A read-only field or a missing model leaves the model's value as it is.
        if(model != null && !isReadOnly)
            model.setValue(editText.getText().toString());
    }

    public EditText getEditText() {
        return editText;
    }
}
