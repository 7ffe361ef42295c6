/*
 * Builds the selector's entry page: a scrolling vertical column of tappable text rows, each
 * followed by a divider. Only rows whose contact kind is allowed by the bits of getDataType() are
 * added. Each row pushes a content page made by the owning selector fragment. The organisation
 * tree starts at its root (null), and it is offered if either the user bit or the organisation bit
 * is set.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.module.IContactApi;

/**
 * "Select from contacts" page of the selector: one entry for each contact source the selector
 * asks for (organisation tree for users and organisations, groups, service accounts); an entry
 * opens that source's page.
 */
public class ContactSelectorMainContentFragment extends ContactSelectorBaseContentFragment {

    /**
     * Holds the rows. It is created in onCreateView2, so addEntry works only after the view
     * exists.
     */
    protected LinearLayout entryLayout;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.setBackgroundColor(Color.WHITE);
        entryLayout = new LinearLayout(inflater.getContext());
        entryLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(entryLayout);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int dataType = getDataType();
        // The order of these checks is the order of the rows on screen. A type mask containing
        // only the group bit yields a single row.
        if ((dataType & (IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ORGANIZATION)) != 0) {
            addEntry("组织架构", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushContentFragment(getContactSelectorFragment().createSelectorOrganTreeFragment(null));
                }
            });
        }
        if ((dataType & IContactApi.DATATYPE_GROUP) != 0) {
            addEntry("群组", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushContentFragment(getContactSelectorFragment().createSelectorGroupFragment());
                }
            });
        }
        if ((dataType & IContactApi.DATATYPE_ACCOUNT) != 0) {
            addEntry("服务号", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushContentFragment(getContactSelectorFragment().createSelectorAccountFragment());
                }
            });
        }
    }

    /**
     * Appends one full-width row with 16sp text and then a 1px-high divider, so every row,
     * including the last, is underlined.
     */
    protected void addEntry(String text, View.OnClickListener onClickListener) {
        TextView entryView = new TextView(getContext());
        entryView.setText(text);
        entryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        entryView.setTextColor(0xFF333333);
        // 15dp is turned into pixels for the screen, e.g. 30px at a density of 2.0. The same value
        // pads all four sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        entryView.setPadding(pad, pad, pad, pad);
        entryView.setOnClickListener(onClickListener);
        entryLayout.addView(entryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View line = new View(getContext());
        line.setBackgroundColor(0xFFE5E5E5);
        entryLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
}
