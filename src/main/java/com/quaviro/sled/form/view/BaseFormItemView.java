package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.form.BaseFormItemModel;

import java.util.HashMap;
import java.util.Map;

/**
 * One field of a server-described form: a label (required fields marked "*"), the editor the
 * subclass adds to {@link #contentLayout}, and an error line. FIELD_TYPE_MAP gives the view
 * class for a fieldType (with a public (Context) constructor).
 */
public abstract class BaseFormItemView extends LinearLayout {

    public static final Map<String, Class<? extends BaseFormItemView>> FIELD_TYPE_MAP = new HashMap<String, Class<? extends BaseFormItemView>>();

    static {
        FIELD_TYPE_MAP.put("Text", TextFormItemView.class);
    }

    protected BaseFormItemModel model;
    protected TextView labelView;
    protected LinearLayout contentLayout;
    protected TextView errorView;
    protected boolean isReadOnly;

    public BaseFormItemView(Context context) {
        super(context);
        initialize();
    }

    public BaseFormItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(8), dp(12), dp(8));
        setBackgroundColor(0xFFFFFFFF);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        labelView = new TextView(getContext());
        labelView.setTextColor(0xFF666666);
        labelView.setMinWidth(dp(88));
        row.addView(labelView);
        contentLayout = new LinearLayout(getContext());
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(contentLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        errorView = new TextView(getContext());
        errorView.setTextColor(0xFFE53935);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorView.setVisibility(GONE);
        addView(errorView);
    }

    /** Builds the field from its model. */
    public void setting(BaseFormItemModel model) {
        this.model = model;
        String label = TextUtils.isEmpty(model.getDisplayName()) ? model.getName() : model.getDisplayName();
        labelView.setText(model.isRequired() ? label + " *" : label);
        if(model.isReadOnly())
            readOnly();
    }

    public BaseFormItemModel getModel() {
        return model;
    }

    /** Puts a value into the field and its model; null clears it. */
    public void setValue(Object value) {
        if(model != null)
            model.setValue(value == null ? null : String.valueOf(value));
    }

    /** The field can no longer be edited. */
    public void readOnly() {
        isReadOnly = true;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void hidden() {
        setVisibility(View.GONE);
    }

    /** Copies what the user entered into the model. */
    public void fillValueWithViews() {
    }

    /** Makes the field ready for sending (e.g. uploads); the model then holds the final value. */
    public void submit() throws Exception {
        fillValueWithViews();
    }

    /**
     * @param showError show the error under the field
     * @param focus     move the input focus to the field when it is wrong
     * @return whether the field is valid (a required field must have a value)
     */
    public boolean validate(boolean showError, boolean focus) {
        fillValueWithViews();
        boolean ok = model == null || !model.isRequired() || !TextUtils.isEmpty(model.getValue());
        if(showError) {
            errorView.setText(ok ? "" : labelView.getText());
            errorView.setVisibility(ok ? GONE : VISIBLE);
        }
        if(!ok && focus)
            requestFocus();
        return ok;
    }
}
