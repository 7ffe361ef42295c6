/*
 * Keeps an ordered list of chosen SelectorModels and mirrors it in a row of small avatar-and-name
 * views plus a counting OK button. The host changes the list through addChoose, removeChoose and
 * clear; each change calls refresh, which throws away and rebuilds every item view and updates the
 * button. Taps never change the list here: they are passed to OnSelectedAreaListener, and the host
 * decides what to remove. refresh is a no-op until the view exists, and onViewCreated runs it once
 * so items added earlier still show.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.module.ISelectModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "selected" strip at the bottom of a multi-select list: the chosen items (avatar and
 * name) in a horizontal row and an OK button showing their number. Tapping an item tells the
 * listener (which normally unticks it); OK tells the listener to finish.
 */
public class ContactSelectedAreaFragment extends BaseFragment {

    public interface OnSelectedAreaListener {
        void onItemClick(SelectorModel selectorModel);

        void onOkClick();
    }

    /**
     * The live list is returned by getSelectedList; changing it from outside does not redraw the
     * strip until the next refresh.
     */
    protected final List<SelectorModel> selectedList = new ArrayList<SelectorModel>();
    protected OnSelectedAreaListener onListener;
    protected LinearLayout itemsLayout;
    protected HorizontalScrollView scrollView;
    protected Button okButton;

    public void setOnListener(OnSelectedAreaListener onListener) {
        this.onListener = onListener;
    }

    public List<SelectorModel> getSelectedList() {
        return selectedList;
    }

    public void addChoose(SelectorModel selectorModel) {
        // A duplicate, found through SelectorModel.equals, or a null is ignored without a redraw.
        if (selectorModel == null || selectedList.contains(selectorModel))
            return;
        selectedList.add(selectorModel);
        refresh();
        if (scrollView != null) {
            // Posted so the scroll runs after the new item is laid out; scrolling at once would
            // use the old width and stop short of it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    public void removeChoose(SelectorModel selectorModel) {
        // Removing a model that is not in the list still redraws, which leaves the strip
        // unchanged.
        selectedList.remove(selectorModel);
        refresh();
    }

    public void clear() {
        selectedList.clear();
        refresh();
    }

    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(0xFFF7F7F7);
        root.setPadding(dp(8), dp(4), dp(8), dp(4));
        scrollView = new HorizontalScrollView(inflater.getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        itemsLayout = new LinearLayout(inflater.getContext());
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(itemsLayout);
        // Width 0 with weight 1 makes the scroll row take all the space the OK button leaves.
        root.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        okButton = new Button(inflater.getContext());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListener != null)
                    onListener.onOkClick();
            }
        });
        root.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    protected void refresh() {
        // itemsLayout and okButton are set together in onCreateView2, so a non-null itemsLayout
        // means okButton is ready too.
        if (itemsLayout == null)
            return;
        itemsLayout.removeAllViews();
        for (final SelectorModel model : selectedList) {
            View itemView = createItemView(model);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onListener != null)
                        onListener.onItemClick(model);
                }
            });
            itemsLayout.addView(itemView);
        }
        // With three items the button reads "确定(3)"; with none it shows the bare label and is
        // disabled, so OK cannot finish an empty choice.
        okButton.setText(selectedList.isEmpty() ? "确定" : "确定(" + selectedList.size() + ")");
        okButton.setEnabled(!selectedList.isEmpty());
    }

    protected View createItemView(SelectorModel model) {
        LinearLayout itemView = new LinearLayout(getContext());
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);
        itemView.setPadding(dp(4), 0, dp(4), 0);
        ImageView avatarView = new ImageView(getContext());
        // Models that implement ISelectModel draw their own avatar; any other is drawn by the
        // contact API from its talk type, id and name.
        if (model instanceof ISelectModel)
            ((ISelectModel) model).setAvatar(avatarView);
        else
            ModuleApiManager.getContactApi().setAvatar(avatarView, model.getTalkWithType(), model.getId(), model.getName());
        itemView.addView(avatarView, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView nameView = new TextView(getContext());
        nameView.setText(model.getName());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        nameView.setTextColor(Color.DKGRAY);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Names wider than 48dp are cut to one line and end in an ellipsis.
        nameView.setMaxWidth(dp(48));
        itemView.addView(nameView);
        return itemView;
    }
}
