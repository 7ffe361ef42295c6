/*
 * Stacks a ViewPager over a strip of page dots. Callers set the chat target, add ChatMenuModel
 * items, then call ready(), which slices the list into pages of COLUMNS times ROWS and builds
 * every page's views at once; each ChatMenuItemView gets the chat target at that moment. The
 * pager's page change listener recolours the dots through updateDots, and onMeasure fixes the
 * panel height when the parent gives no exact one.
 */
package com.quaviro.message.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.view.ChatMenuItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" panel of the chat input bar: the menu items (picture, camera, file, location...) laid
 * out COLUMNS x ROWS per page, with swipeable pages and a dot per page. Items are added with
 * addMenu in display order; ready() builds the pages. Each item is a ChatMenuItemView that knows
 * the chat it belongs to and runs its own action.
 */
public class ChatGridMenu extends LinearLayout {
    /**
     * 4 columns by 2 rows gives 8 items per page.
     */
    public static final int COLUMNS = 4;
    public static final int ROWS = 2;

    /**
     * Kept in display order; read only by ready() and getPageCount, so later additions appear
     * after the next ready().
     */
    protected final List<ChatMenuItemView.ChatMenuModel> menuList = new ArrayList<>();
    protected ViewPager viewPager;
    protected LinearLayout dotLayout;
    /**
     * Copied into every item when pages are built, so setTalkWith must be called before ready().
     */
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;

    public ChatGridMenu(Context context) {
        super(context);
        init();
    }

    public ChatGridMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected void init() {
        setOrientation(VERTICAL);
        viewPager = new ViewPager(getContext());
        // Weight 1 gives the pager all height left after the 16dp dot strip.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        dotLayout = new LinearLayout(getContext());
        dotLayout.setGravity(Gravity.CENTER);
        addView(dotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, dp(16)));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    /**
     * A grid laid out with a wrap_content height takes the chat bottom menu's height (the same as
     * the expression panel), or 210dp when that dimension is not defined.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = dp(210);
            // Resolved by name at runtime; getIdentifier returns 0 when the app defines no such
            // dimen, which keeps the 210dp default.
            int dimenId = getResources().getIdentifier("chat_bottom_menu_height", "dimen", getContext().getPackageName());
            if (dimenId != 0) height = getResources().getDimensionPixelSize(dimenId);
            // Under AT_MOST the height is capped: 210dp at density 2 is 420px, and a 300px limit
            // gives 300px; UNSPECIFIED keeps the full value.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            // Children are then measured against an exact height, so the pager's weight has a
            // fixed space to fill.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTalkWith(int talkWithType, String talkWithId, String talkWithName) {
        this.talkWithType = talkWithType;
        this.talkWithId = talkWithId;
        this.talkWithName = talkWithName;
    }

    public void addMenu(ChatMenuItemView.ChatMenuModel model) {
        // null models are skipped.
        if (model != null) menuList.add(model);
    }

    public List<ChatMenuItemView.ChatMenuModel> getMenuList() {
        // Returns the live list, so changes made through it also change what the next ready()
        // builds.
        return menuList;
    }

    public int getPageCount() {
        int perPage = COLUMNS * ROWS;
        // Ceiling division: 9 items give (9 + 7) / 8 = 2 pages, and no items give 0.
        return (menuList.size() + perPage - 1) / perPage;
    }

    /** Builds the pages from the items added so far. */
    public void ready() {
        final List<View> pages = new ArrayList<>();
        int perPage = COLUMNS * ROWS;
        // Example: 10 items make pages from indices 0–8 and 8–10.
        for (int start = 0; start < menuList.size(); start += perPage) {
            pages.add(createPage(menuList.subList(start, Math.min(start + perPage, menuList.size()))));
        }
        // The adapter only adds and removes the prebuilt page views and never creates them, so a
        // destroyed page comes back unchanged.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        dotLayout.removeAllViews();
        // A single page, or none, gets no dots.
        if (pages.size() > 1) {
            for (int i = 0; i < pages.size(); i++) {
                View dot = new View(getContext());
                LayoutParams lp = new LayoutParams(dp(6), dp(6));
                lp.leftMargin = dp(3);
                lp.rightMargin = dp(3);
                dotLayout.addView(dot, lp);
            }
        }
        // Highlights the first dot to match the pager's first page.
        updateDots(0);
    }

    protected View createPage(List<ChatMenuItemView.ChatMenuModel> models) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(VERTICAL);
        int index = 0;
        for (int row = 0; row < ROWS; row++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < COLUMNS; column++, index++) {
                View cell;
                // Empty slots on a short last page get blank views, so items keep the same width
                // and height as on a full page; 10 items leave 6 blanks on page two.
                if (index < models.size()) {
                    ChatMenuItemView itemView = new ChatMenuItemView(getContext());
                    itemView.setTalkWith(talkWithType, talkWithId, talkWithName);
                    itemView.setModel(models.get(index));
                    cell = itemView;
                } else {
                    cell = new View(getContext());
                }
                rowLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            page.addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        return page;
    }

    protected void updateDots(int current) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // The current page's dot takes the theme colour and every other dot a fixed colour.
            dotLayout.getChildAt(i).setBackgroundColor(i == current ? ATCompileUtil.ATColor.COMMON_BG : 0xffcccccc);
        }
    }
}
