/*
 * Builds the menu bar of an account chat from the account's stored JSON menu: a fixed 48dp
 * edit-icon toggle and one equal-width text button per menu entry. setAccountId rebuilds the
 * buttons. A tap goes through onMenuClick, which either fires the entry or opens a popup of its
 * children. fire turns the chosen JSON into a model with Gson before calling the listener, and
 * fires nothing when no listener is set.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.NewAccountMenuModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonPopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The menu bar of a public account chat: a keyboard toggle ({@link #toggleView}) and one button
 * per top menu of the account. A menu with sub menus opens them in a list; a tap on a leaf gives
 * its {@link NewAccountMenuModel} to the listener.
 */
public class ChatAccountMenuView extends LinearLayout {

    public ImageView toggleView;
    protected LinearLayout menuLayout;
    protected String accountId;
    protected Method.Action1<NewAccountMenuModel> onMenuClickListener;
    protected final Gson gson = new Gson();

    public ChatAccountMenuView(Context context) {
        super(context);
        initialize();
    }

    public ChatAccountMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts dp to pixels for the current display and truncates, e.g. 48 at density 2.0 gives
     * 96.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(48));
        setBackgroundColor(0xFFF7F7F7);
        toggleView = new ImageView(getContext());
        toggleView.setImageResource(android.R.drawable.ic_menu_edit);
        toggleView.setPadding(dp(10), dp(10), dp(10), dp(10));
        addView(toggleView, new LayoutParams(dp(48), dp(48)));
        menuLayout = new LinearLayout(getContext());
        menuLayout.setOrientation(HORIZONTAL);
        // Width 0 with weight 1 lets menuLayout take all the space left after the 48dp toggle.
        addView(menuLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setOnMenuClickListener(Method.Action1<NewAccountMenuModel> listener) {
        this.onMenuClickListener = listener;
    }

    /** Builds the buttons from the account's menu. */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
        // Old buttons are cleared first, so a null id, an unknown account or an account without a
        // menu leaves an empty bar.
        menuLayout.removeAllViews();
        DAccountModel account = accountId == null ? null : DAccountModel.getById(accountId);
        JSONArray menus = account == null ? null : account.getMenu();
        if(menus == null)
            return;
        for(int i = 0; i < menus.length(); i++) {
            // Entries that are not objects are skipped. The final menu captured by the click
            // listener is per iteration, so each button opens its own entry.
            final JSONObject menu = menus.optJSONObject(i);
            if(menu == null)
                continue;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(0xFF333333);
            button.setText(title(menu));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(v, menu);
                }
            });
            // Each button gets weight 1, so three menus split the bar into thirds.
            menuLayout.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public String getAccountId() {
        return accountId;
    }

    protected static String title(JSONObject menu) {
        // Lookup order is menuTitle, then title, then name, and finally the empty string. An empty
        // menuTitle also falls through to the next key.
        String t = menu.optString("menuTitle", null);
        if(TextUtils.isEmpty(t))
            t = menu.optString("title", menu.optString("name", ""));
        return t;
    }

    /** The sub menus of a menu: its first array value. */
    protected static List<JSONObject> children(JSONObject menu) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        Iterator<String> keys = menu.keys();
        while(keys.hasNext()) {
            // The first key whose value is an array wins. Keys with non-array values are skipped,
            // non-object elements of the chosen array are dropped, and later arrays are ignored.
            JSONArray arr = menu.optJSONArray(keys.next());
            if(arr == null)
                continue;
            for(int i = 0; i < arr.length(); i++)
                if(arr.optJSONObject(i) != null)
                    list.add(arr.optJSONObject(i));
            break;
        }
        return list;
    }

    protected void onMenuClick(View anchor, JSONObject menu) {
        // A menu with no array child, or with an array that holds no objects, counts as a leaf and
        // fires directly.
        final List<JSONObject> subs = children(menu);
        if(subs.isEmpty()) {
            fire(menu);
            return;
        }
        String[] titles = new String[subs.size()];
        for(int i = 0; i < titles.length; i++)
            titles[i] = title(subs.get(i));
        // The popup index maps straight into subs, because titles were built in the same order.
        new CommonPopupWindow(getContext()).showPopupWindow(anchor, title(menu), titles, new CommonPopupWindow.PopupWindowItemClickListener() {
            @Override
            public void itemClick(int index) {
                fire(subs.get(index));
            }
        });
    }

    protected void fire(JSONObject menu) {
        if(onMenuClickListener == null)
            return;
        // The menu is round-tripped through its JSON text so Gson fills the model from the menu's
        // fields.
        NewAccountMenuModel model = gson.fromJson(menu.toString(), NewAccountMenuModel.class);
        onMenuClickListener.invoke(model);
    }
}
