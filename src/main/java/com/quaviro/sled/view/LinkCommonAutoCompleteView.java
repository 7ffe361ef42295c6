package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * An auto-complete input whose filtering, suggestion rows and replacement text can be decided by
 * a {@link FilterableListener}: when the listener returns a text from onReplaceText, that text
 * goes into the box instead of the picked suggestion.
 */
public class LinkCommonAutoCompleteView extends AutoCompleteTextView {

    public interface FilterableListener {
        /** @return true when the item matches the typed key. */
        boolean onFilter(Object text, String keyInfo);

        View onCreateItemView(View convertView, int code);

        void onBindViewHolder(int code, View itemView);

        /** @return the text to put in the box, or null for the default. */
        String onReplaceText(CharSequence text);
    }

    protected FilterableListener filterableListener;

    public LinkCommonAutoCompleteView(Context context) {
        super(context);
    }

    public LinkCommonAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterableListener(FilterableListener listener) {
        this.filterableListener = listener;
    }

    public FilterableListener getFilterableListener() {
        return filterableListener;
    }

    @Override
    protected void replaceText(CharSequence text) {
        String replaced = filterableListener == null ? null : filterableListener.onReplaceText(text);
        super.replaceText(replaced != null ? replaced : text);
    }
}
