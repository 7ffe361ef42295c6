/*
 * Builds a vertical list of tappable text rows from a dom4j menu element and routes each tap by
 * its action string. setMenuNode is the only entry point: it clears the old rows, reads each
 * child's title and action through first, and adds one row per titled child through addRow. It
 * then hides the whole view when no row was made. Each row's click listener keeps its own title
 * and action and passes them to open.
 */
package com.quaviro.sled.view.extend;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.dom4j.Element;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Extra menu rows configured in the app's XML (a Menu element): one row per child element, with
 * its title ("title", "name" or "text" attribute, or its text) and its action ("actionParams",
 * "action", "url" or "href"). A web address opens in the in-app browser; other actions go to the
 * discovery module. Hidden when there is no menu.
 */
public class EMenuView extends LinearLayout {

    /**
     * The element last passed to setMenuNode, kept as given even when it is null or yields no
     * rows.
     */
    protected Element menuNode;

    public EMenuView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public EMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Element getMenuNode() {
        return menuNode;
    }

    public void setMenuNode(Element node) {
        this.menuNode = node;
        // Rows from an earlier menu are dropped first, so a second call replaces the list instead
        // of appending to it.
        removeAllViews();
        if(node != null) {
            for(Iterator<?> it = node.elementIterator(); it.hasNext(); ) {
                Element item = (Element) it.next();
                String title = first(item, "title", "name", "text");
                if(TextUtils.isEmpty(title))
                    title = item.getTextTrim();
                // A child with neither a title attribute nor text gets no row. For example, an
                // item with name="Help" and href="/help" gets title Help and action /help, since
                // the earlier names in each list are absent.
                if(TextUtils.isEmpty(title))
                    continue;
                addRow(title, first(item, "actionParams", "action", "url", "href"));
            }
        }
        // This also covers a null node and a menu whose children all lack titles: the view is then
        // GONE.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }

    /**
     * Returns the first attribute among names that is present and non-empty, checked in the order
     * given; null when none is.
     */
    protected static String first(Element e, String... names) {
        for(String n : names) {
            String v = e.attributeValue(n);
            if(!TextUtils.isEmpty(v))
                return v;
        }
        return null;
    }

    protected void addRow(final String title, final String action) {
        // 14 dip converted to pixels for this screen's density and used on all four sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(0xFF333333);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundColor(0xFFFFFFFF);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open(title, action);
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // One raw pixel, not dip, between rows.
        lp.bottomMargin = 1;
        addView(row, lp);
    }

    protected void open(String title, String action) {
        // A row without an action does nothing when tapped.
        if(TextUtils.isEmpty(action))
            return;
        if(action.startsWith("http://") || action.startsWith("https://")) {
            getContext().startActivity(LinkWebviewActivity.createIntent(getContext(), title, action, true));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        // Any exception from the discovery call is printed and dropped, so a bad action only
        // leaves the tap without effect.
        try {
            ModuleApiManager.getDiscoveryApi().invoke(getContext(), action, params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
