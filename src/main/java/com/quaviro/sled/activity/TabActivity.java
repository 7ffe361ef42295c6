/*
 * Builds a main screen with a ViewPager of fragments and a bottom tab bar that has one menu item
 * per fragment, each linked by a string tab key (by default the fragment class name). addTab
 * stores the fragment in the shared tabKeys list and fragmentMap and adds an item to TabMenu.
 * onResume builds the pager adapter from those same collections. Clicking an unchecked item checks
 * it and moves the pager, which then marks the matching item active, swaps curFragment and fires
 * tab attach and detach callbacks. Static helpers forward to the most recently created instance
 * and do nothing when there is none.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.speechassistant.SpeechAssistantFragment;
import com.quaviro.sled.util.BGTheme;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BezierBadgeView;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabActivity extends CMBaseActivity
{
    /**
     * Sent as a local broadcast, with the item's key in the "tabKey" extra, when an already
     * checked menu item is tapped again. TOGGLE_PAGE_CLICK_ACTION is sent instead when an
     * unchecked item is tapped.
     */
    public static final String CLICK_ACTION = AppGlobal.packageName +
            ".intent.action.maintab.click";
    public static final String TOGGLE_PAGE_CLICK_ACTION = AppGlobal.packageName +
            ".intent.action.maintab.toggle.page.click.action";
    protected static final int TAB_CONTENT_ID = 1;

    /**
     * Receives keyboard show and hide callbacks. It holds the page column, the overlaid tab bar
     * and, on API 11 and up, the badge drag layer.
     */
    protected KeyboardListenFrameLayout rootView;
    /**
     * Frame pinned to the bottom of rootView, overlaid on the page column. It holds the split
     * line, the menu and a mask on top.
     */
    protected ViewGroup tabMenuLayout;
    protected TabMenu tabMenu;
    protected ViewPager viewPager;
    /**
     * Empty spacer below the pager, as tall as the bar. It keeps the last page content from
     * sitting under the overlaid bar, so it is hidden and shown together with tabMenuLayout.
     */
    protected View tabHolderView;
    protected FrameLayout tabSplitView;
    /**
     * Tab keys in page order. The adapter receives this same list and this same map, so page
     * positions and keys always agree between the activity and the adapter.
     */
    protected List<String> tabKeys = new ArrayList<String>();
    protected Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
    /**
     * Set by the first back press and cleared by a background thread 2 seconds later. A second
     * press while it is set sends the task to the back.
     */
    protected boolean isFirstExitClicked = false;
    /**
     * Fragment of the selected page. setViewPagerAdapter sets it to the first tab's fragment, and
     * onPageSelected replaces it. It is null until the adapter exists.
     */
    protected Fragment curFragment;
    protected LinkTabFragmentPagerAdapter adapter;
    protected BezierBadgeView bezierBadgeView;

    /**
     * Most recently created activity. onDestroy clears it only when it still points at the
     * activity being destroyed, so a newer instance keeps its reference.
     */
    public static TabActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(createView());
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

    }

    @Override
	protected void onResume() {
		super.onResume();
		// The adapter is built on the first resume from the tabs registered by then. Later resumes
		// keep the same adapter.
		if (viewPager.getAdapter() == null) {
			setViewPagerAdapter();
        }
		// Forwards the activity's resume to the visible fragment only if it is attached and is a
		// CMBaseFragment. onPause mirrors this with onFragmentPause.
		if (curFragment != null && curFragment.isAdded() && curFragment instanceof CMBaseFragment) {
			CMBaseFragment baseFragment = (CMBaseFragment) curFragment;
			baseFragment.onFragmentResume();
		}
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
        if(curFragment != null && curFragment.isAdded() && curFragment instanceof CMBaseFragment) {
            CMBaseFragment baseFragment = (CMBaseFragment) curFragment;
            baseFragment.onFragmentPause();
        }
    }

    public void setTabVisibility(boolean isShow)
    {
    	if (isShow)
    	{
    		// The spacer is toggled with the bar. While the bar is hidden, the pager takes the
    		// freed height through its weight.
    		tabMenuLayout.setVisibility(View.VISIBLE);
            tabHolderView.setVisibility(View.VISIBLE);
    	}else
    	{
    		tabMenuLayout.setVisibility(View.GONE);
            tabHolderView.setVisibility(View.GONE);
    	}
	}
    
    @Override
    protected void onDestroy()
    {
        ActivityManager.remove(this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Builds the view tree. A white frame wraps rootView. Inside rootView, a vertical column holds
     * the pager (weight 1) above the spacer, and the tab bar frame is overlaid at the bottom. The
     * badge drag layer is added last so it draws above everything in rootView.
     */
    protected View createView()
    {
        FrameLayout wrapRootView = new FrameLayout(this);
        wrapRootView.setBackgroundColor(Color.WHITE);

        rootView = new KeyboardListenFrameLayout(this);
        wrapRootView.addView(rootView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        viewPager = new ViewPager(this)
        {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev)
            {
            	// When the current TabItemFragment reports that it cannot be dragged, the pager
            	// never intercepts. Child views keep the touch and page swiping is blocked.
            	boolean canDragInTab = true;
            	if (curFragment instanceof TabItemFragment) {
            		TabItemFragment tabItemFragment = (TabItemFragment) curFragment;
                	canDragInTab = tabItemFragment.canDragInTab();
				}
            	if (!canDragInTab) {
					return false;
				}
            	return super.onInterceptTouchEvent(ev);
            }
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
            	// Each touch that reaches the pager is reported to the current TabItemFragment
            	// before normal dispatch.
            	if (curFragment instanceof TabItemFragment) {
            		TabItemFragment tabItemFragment = (TabItemFragment) curFragment;
                	tabItemFragment.onTouchInTab();
				}
            	return super.dispatchTouchEvent(ev);
            }
        };
        viewPager.setId(android.R.id.tabcontent);
        // With saving disabled the pager does not store or restore its own state. Offscreen limit
        // 1 keeps one page on each side of the current one alive.
        viewPager.setSaveEnabled(false);
        viewPager.setOffscreenPageLimit(1);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );
        llp.weight = 1;
        linearLayout.addView(viewPager, llp);

        // For example, if dip2px(50) gives 100 px, the spacer is 101 px, which matches the 1 px
        // split line plus the 100 px menu row.
        int holderHeight = UnitConverter.dip2px(this, 50) + 1;// 1是分割线的高度
        linearLayout.addView(tabHolderView = new View(this),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holderHeight));

        tabMenuLayout = new FrameLayout(this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        );
        flp.gravity = Gravity.BOTTOM;
        rootView.addView(tabMenuLayout, flp);

        LinearLayout splitLayout = new LinearLayout(this);
        splitLayout.setOrientation(LinearLayout.VERTICAL);
        tabMenuLayout.addView(splitLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ));

        tabSplitView = new FrameLayout(this);
        // Default split line, 1 px tall and gray. changeCircleSplit swaps it for a drawable at
        // wrap_content height.
        tabSplitView.setBackgroundColor(0xffb2b2b2);
        splitLayout.addView(tabSplitView, new LayoutParams(
                LayoutParams.MATCH_PARENT, 1
        ));

        tabMenu = new TabMenu(this);
        splitLayout.addView(tabMenu, new LayoutParams(
        		LayoutParams.MATCH_PARENT, UnitConverter.dip2px(this, 50)
        ));

        // The mask is added after the split and menu, so it draws over the whole bar. It uses a
        // 300 ms duration and carries an id so other code can look it up.
        MaskView maskView = new MaskView(this);
        maskView.setId(R.id.main_menu_mask_view);
        maskView.setDurationMillis(300);
        tabMenuLayout.addView(maskView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The badge drag view exists only on API 11 and up. Otherwise the field stays null and
        // initBezierBadgeAttach skips attaching.
        if(CMBaseApplication.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            bezierBadgeView = new BezierBadgeView(getActivity());
            rootView.addView(bezierBadgeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        return wrapRootView;
    }

    /** The view a badge is dragged away on (the tabs' and the message rows' unread badges); null before API 11. */
    public BezierBadgeView getBezierBadgeView() {
        return bezierBadgeView;
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        rootView.setOnKeyboardStateChangedListener(
                new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
                    @Override
                    public void onKeyboardStateChanged(final int state) {
                        // Posted with a 1ms delay, so the visibility change runs after the
                        // callback returns. A shown keyboard hides both the bar and its holder; any other
                        // state shows them.
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (KeyboardListenFrameLayout.KEYBOARD_STATE_SHOW == state) {
                                    tabMenuLayout.setVisibility(View.GONE);
                                    tabHolderView.setVisibility(View.GONE);
                                } else {
                                    tabMenuLayout.setVisibility(View.VISIBLE);
                                    tabHolderView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 1);
                    }
                });

        // The listener keeps its own cache of the menu items around the last scrolled position, so
        // it does not look them up on every scroll frame.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	// -1 matches no page, so the first onPageScrolled call always fills the item cache.
        	int lastScrolledPosition = -1;
        	IMenuItemView currItemView;
        	IMenuItemView nextItemView;
        	IMenuItemView prevItemView;
			
			@Override
			public void onPageSelected(int position) {
				// adapter.keys is the same list as tabKeys, so both lookups resolve the same key.
				// setCurrentTab runs active() on the matching item. That item is already checked
				// when the change came from a tap, so no second click is triggered.
				setCurrentTab(adapter.keys.get(position));
				Fragment newF = fragmentMap.get(tabKeys.get(position));
                // Selecting the page already current changes nothing. Otherwise the old fragment
                // gets onTabDetach before curFragment is replaced and the new one gets
                // onTabAttach, each only if it is a BaseFragment that is added.
                if(curFragment != newF) {
                    if(curFragment instanceof BaseFragment) {
                        BaseFragment bf = (BaseFragment)curFragment;
                        if(bf.isAdded()) {
                            bf.onTabDetach();
                        }
                    }

                    curFragment = newF;

                    if(curFragment instanceof BaseFragment) {
                        BaseFragment bf = (BaseFragment)curFragment;
                        if(bf.isAdded()) {
                            bf.onTabAttach();
                        }
                    }
                }
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Neighbours are looked up only when the position changes. The cache assumes the
				// menu's child order matches the page order.
				if (lastScrolledPosition != position) {
					lastScrolledPosition = position;
					nextItemView = null;
					currItemView = null;
					prevItemView = null;
					currItemView = tabMenu.items.get(position);
					if (position > 0) {
						prevItemView = tabMenu.items.get(position - 1) ;
					}
					if (position + 1 < tabMenu.getChildCount()) {
						nextItemView = tabMenu.items.get(position + 1);
					} 
				}
				// Cross-fade between the current item and the next one. For example, position 1
				// with offset 0.25 sets item 1 to 0.75 and item 2 to 0.25. At offset 0 the current
				// item is fully colored and the previous one is set to 0.
				if (positionOffset > 0) {
					currItemView.setColorAlpha(1 - positionOffset);
					if (nextItemView != null) {
						nextItemView.setColorAlpha(positionOffset);
					}
				}else {
					positionOffset = Math.abs(positionOffset);
					currItemView.setColorAlpha(1 - positionOffset);
					if (prevItemView != null) {
						prevItemView.setColorAlpha(positionOffset);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
    }

    protected void setViewPagerAdapter()
    {
    	// At least one tab must be registered first, because tabKeys.get(0) throws on an empty
    	// list.
    	adapter = new LinkTabFragmentPagerAdapter(tabKeys, fragmentMap);
    	viewPager.setAdapter(adapter);
    	curFragment = fragmentMap.get(tabKeys.get(0));
        // If a SpeechAssistantFragment tab exists, its page is instantiated and committed right
        // away, even when it is outside the offscreen window of the first page.
        if (tabKeys.contains(SpeechAssistantFragment.class.getName())) {
            adapter.instantiateItem(viewPager, tabKeys.indexOf(SpeechAssistantFragment.class.getName()));
            adapter.finishUpdate(viewPager);
        }
    }

    public static void setCurrentTabStatic(Class<?> activityClass)
    {
    	if(instance == null)
    		return;
    	instance.setCurrentTab(activityClass);
    }

    public void setCurrentTab(Class<?> activityClass)
    {
        setCurrentTab(activityClass.getName());
    }

    public static void setCurrentTabStatic(String tabKey)
    {
    	if(instance == null)
    		return;
    	instance.setCurrentTab(tabKey);
    }

    /**
     * Every item is visited: the one whose key matches is activated and the rest are deactivated.
     * An unknown key leaves all items inactive, and a null key throws.
     */
    public void setCurrentTab(String tabKey)
    {
        for (IMenuItemView itemView : tabMenu.items) {
            if(tabKey.equals(itemView.getTabKey())) {
                itemView.active();
            }else {
                itemView.inactive();
            }
        }
    }
    
    protected IMenuItemView getMenuItemView(String tabKey)
	{
		// Returns the first item with the key, or null if none has it.
		IMenuItemView findedItemView = null;
		for (IMenuItemView ItemView : tabMenu.items) {
        	if(tabKey.equals(ItemView.getTabKey())) {
        		findedItemView = ItemView;
                break;
            }
        }
		return findedItemView;
	}

    public static boolean isExistsTabStatic(String tabKey)
    {
    	if(instance == null)
    		return false;
    	return instance.isExistsTab(tabKey);
    }
    
    public static int getMaskViewMarginBottom()
    {
    	if(instance == null)
    		return 0;
    	// Measures the split with unspecified size specs and subtracts the line's 1 px. The
    	// default line therefore gives 0, and after changeCircleSplit the result is the drawable's
    	// height minus 1. It also returns 0 when no activity exists.
    	instance.tabSplitView.measure(0, 0);
    	return instance.tabSplitView.getMeasuredHeight() - 1;
    }

    public boolean isExistsTab(String tabKey)
    {
        return tabKeys.contains(tabKey);
    }

    public static void setCurrentTabByKeyStatic(String tabKey)
    {
    	if(instance == null)
    		return;
    	instance.setCurrentTabByKey(tabKey);
    }
    protected void setCurrentTabByKey(String tabKey)
    {
        // Does nothing until onResume has created the adapter. The page jumps without smooth
        // scrolling.
        if (adapter != null) {
            adapter.setCurrent(tabKey, false);
        }
    }

    public void resetCheckState(String tabKey)
    {
    	// Only the item checked here changes: the last item with the key is checked and all others
    	// are unchecked. No broadcast is sent and the page does not change. An unknown key leaves
    	// every item as it was.
    	IMenuItemView find = null;
    	for (IMenuItemView menuItemView : tabMenu.items) {
			if (tabKey.equals(menuItemView.getTabKey())) {
				find = menuItemView;
			}
		}
    	if (find != null) {
        	for (IMenuItemView menuItemView : tabMenu.items) {
    			menuItemView.setChecked(menuItemView == find);
    		}
		}
    	
    }
    
    /**
     * Base implementation returns 0. Subclasses may override it.
     */
    protected int menuBarBgResId(int index, String text)
    {
        return 0;
    }

    /**
     * Base implementation returns 5f. Subclasses may override it.
     */
    protected float menuItemFontSize()
    {
        return 5f;
    }

    protected void addTab(int iconNId,
                          int iconPId,
                          String text,
                          String title,
                          boolean isPutColor,
                          Class<?> fragmentClass) throws IllegalAccessException, InstantiationException
    {
        try {
            // The key is the class name, and the fragment comes from its public no-argument
            // constructor. Any failure is caught and printed and the tab is skipped, so the
            // declared exceptions never leave this method.
            String tabKey = fragmentClass.getName();
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            addTab(iconNId, iconPId, text, title, tabKey, isPutColor, fragment);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void changeCircleSplit()
    {
    	// Replaces the 1 px gray line with the tab_bar_line drawable and lets its height follow
    	// the drawable. This also changes getMaskViewMarginBottom.
    	ViewGroup.LayoutParams vlp = tabSplitView.getLayoutParams();
    	tabSplitView.setBackgroundResource(R.drawable.tab_bar_line);
    	vlp.height = LayoutParams.WRAP_CONTENT;
    	tabSplitView.setLayoutParams(vlp);
    }


    protected void addTab(int iconNId,
    		final int iconPId,
    		String text,
    		String title,
    		final String tabKey,
    		boolean isPutColor,
    		Fragment fragment
    		) throws IllegalAccessException, InstantiationException
    {
    	// A TabItemFragment may supply its own item view. If it returns null, or the fragment is
    	// of another type, a default MenuItemView is created whose check moves the pager to this
    	// tab.
    	IMenuItemView menuItemView = null;
       	if (fragment instanceof TabItemFragment) {
       		TabItemFragment tabItemFragment = (TabItemFragment) fragment;
			menuItemView = tabItemFragment.createTabMenuItemView(TabActivity.this, inflater);
			if (menuItemView != null) {
				tabMenu.addMenuItem(menuItemView);
			}
		}
       	if (menuItemView == null) {
       		menuItemView = tabMenu.createAndAddMenuItem(iconNId,
					iconPId, text, tabKey, isPutColor, new Method.Action1<TabActivity.TabMenu.MenuItemView>() {
						@Override
						public void invoke(TabMenu.MenuItemView menuItemView) {
							setCurrentTabByKey(tabKey);
						}
					});
		}
       	
        // The first item added to the bar starts checked, which matches the first page being shown
        // first.
        if(tabMenu.getChildCount() == 1){
        	menuItemView.setChecked(true);
        }
        
        // A null or empty title falls back to the tab text. CMBaseFragments also get TAB mode.
        if(TextUtils.isEmpty(title))
            title = text;
        if(fragment instanceof CMBaseFragment) {
            CMBaseFragment baseFragment = (CMBaseFragment) fragment;
            baseFragment.setTitle(title);
            baseFragment.setMode(CMBaseFragment.Mode.TAB);
        }
        // The key is registered only once. A repeated key still adds a menu item, but the page
        // list keeps the first fragment.
        if(!tabKeys.contains(tabKey)) {
            tabKeys.add(tabKey);
            fragmentMap.put(tabKey, fragment);
        }
    }

    public static void setMenuNotifyStatic(int index, String message)
    {
        if(instance == null)
            return;
        instance.setMenuNotify(index, message);
    }
    public void setMenuNotify(int index, String message)
    {
        // Addresses the item by its child position in the bar, not by key.
        TabMenu.MenuItemView menuItemView = (TabMenu.MenuItemView)tabMenu.getChildAt(index);
        menuItemView.setMenuNotify(message);
    }

    public static void setMenuNotifyStatic(Class<?> clz, String message)
    {
        if(instance == null)
            return;
       instance.setMenuNotify(clz, message);
    }

    public void setMenuNotify(Class<?> clz, String message)
    {
        setMenuNotify(clz.getName(), message);
    }

    public static void setMenuNotifyStatic(String tabKey, String message)
    {
        if(instance == null)
            return;
        instance.setMenuNotify(tabKey, message);
    }

    public void setMenuNotify(String tabKey, String message)
    {
        // Only the first item with the key gets the notification.
        for(IMenuItemView menuItemView : tabMenu.items) {
            if(tabKey.equals(menuItemView.getTabKey())) {
                menuItemView.setMenuNotify(message);
                break;
            }
        }
    }

    public static String getMenuNotifyStatic(Class<?> activityClass)
    {
        if(instance == null)
            return null;
        return instance.getMenuNotify(activityClass);
    }
    public String getMenuNotify(Class<?> activityClass)
    {
        // Returns null when no item has the class name as its key, or when that item has no
        // notification set.
        for(IMenuItemView menuItemView : tabMenu.items) {
            if(activityClass.getName().equals(menuItemView.getTabKey())) {
                return menuItemView.getNotifyText();
            }
        }

        return null;
    }

    @Override
    public void initWithThemes()
    {
        super.initWithThemes();

        // Re-applies theme colors to each item in order.
        for(int i = 0; i < tabMenu.items.size(); i++) {
            IMenuItemView menuItemView = tabMenu.items.get(i);
            menuItemView.initWithThemes();
        }
    }

    /**
     * Builds keys such as "BT:A:B" from makeTabKey("A", "B"). setCurrent recognizes the "BT"
     * prefix to schedule a delayed resume.
     */
    public static String makeTabKey(String appCode, String appUrl)
    {
        return "BT:" + appCode + ":" + appUrl;
    }

    /**
     * Contract for a bar item. setColorAlpha takes 0 to 1, where 1 is the selected look. active
     * and inactive select and deselect the item along with its visuals.
     */
    public interface IMenuItemView {
        public void setMenuNotify(String text);//设置显示的通知
        public String getNotifyText();
        public void initWithThemes();//设置主题颜色
        public String getTabKey();
        public void active();//激活当前状态
        public void inactive();//未激活的状态
        public void setColorAlpha(float f);//通过变化透明度，显示动画（渐变过渡）
        public void setChecked(boolean checked);//设置点击的bg
        public View getMenuItemView();
    }

    /**
     * Horizontal RadioGroup whose children are the item views. items is kept in the same order as
     * the children, as long as views are added through addMenuItem.
     */
    public class TabMenu extends RadioGroup
    {
        public List<IMenuItemView> items = new ArrayList<IMenuItemView>();

        public TabMenu(Context context) {
            super(context);
            initialize();
        }

        protected void initialize()
        {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        protected void setChecked(int tab)
        {
            // Checks only the item at the given index and unchecks the rest. An index outside the
            // list unchecks all items.
            for(int i = 0, len = items.size(); i < len; i++) {
                IMenuItemView item = items.get(i);
                item.setChecked(tab == i);
            }
        }

        public void clear()
        {
            // Clears the item list and the child views together, so the two stay parallel.
            items.clear();
            removeAllViews();
        }

        public IMenuItemView createAndAddMenuItem(int iconResIdN,
                               int iconResIdP, String text, String tabKey, boolean isPutColor, final Method.Action1<MenuItemView> onCheckedListener)
        {
            // Anonymous subclass whose onChecked calls the given listener. A null listener makes
            // checking do nothing beyond the visuals.
            IMenuItemView menuItemView = new MenuItemView(iconResIdN, iconResIdP,
            		text, tabKey,  isPutColor){
				@Override
				protected void onChecked() {
					if (onCheckedListener != null) {
						onCheckedListener.invoke(this);
					}
				}
			};
			addMenuItem(menuItemView);
			return menuItemView;
        }
        
        public void addMenuItem(IMenuItemView menuItemView)//将IMenuItemView添加进来
        {
        	// Weight 1 with a match_parent width shares the bar equally among all items.
        	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            this.addView(menuItemView.getMenuItemView(), lp);
            items.add(menuItemView);
		}

        /**
         * 菜单项
         */
        public abstract class MenuItemView extends RelativeLayout implements IMenuItemView
        {
            /**
             * Text color of the unselected label. DOT_VIEW_ID is the id of the zero-size anchor
             * that the text badge is placed to the right of.
             */
            protected static final int TEXT_COLOR = 0xff999999;
            protected static final int DOT_VIEW_ID = 88;
            //---n-----//
            protected ImageView nIconView;
            protected Drawable nDrawable;
            protected TextView nTextView;
            //---p----//
            protected ImageView pIconView;
            protected Drawable pDrawable;
            protected TextView pTextView;
            //--content--//
            protected LinearLayout contentLayout;
            /**
             * Current check state. setChecked returns early when it would not change.
             */
            protected boolean isChecked;
            protected boolean isPutColor;
            protected CheckedTextView bgView;
            protected String notifyText;
            protected TextView notifyTextView;
            protected String tabKey;
            protected ImageView dotView;//潮点

            public MenuItemView(int iconResIdN, int iconResIdP, String text, String tabKey, boolean isPutColor) {
                super(TabActivity.this);
                this.tabKey = tabKey;
                this.isPutColor = isPutColor;
                // initIcon runs before inflation because it prepares the drawables set on the
                // inflated icon views below. An empty text hides the label row. Items start in the
                // unselected look.
                initIcon(iconResIdN, iconResIdP, isPutColor);
                inflater.inflate(R.layout.tab_menu_item_view, this);
                bgView = (CheckedTextView) findViewById(R.id.bg_view);
                contentLayout = (LinearLayout) findViewById(R.id.content_layout);
                nIconView = (ImageView) findViewById(R.id.n_icon_view);
                pIconView = (ImageView) findViewById(R.id.p_icon_view);
                nTextView = (TextView) findViewById(R.id.n_text_view);
                pTextView = (TextView) findViewById(R.id.p_text_view);
                View textLayout = findViewById(R.id.text_layout);
                nIconView.setImageDrawable(nDrawable);
                pIconView.setImageDrawable(pDrawable);
                nTextView.setText(text);
                nTextView.setTextColor(TEXT_COLOR);
                pTextView.setText(text);
                pTextView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
                textLayout.setVisibility(TextUtils.isEmpty(text)? View.GONE: View.VISIBLE);
                setColorAlpha(0);
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	clickHandle();
                    }
                });
            }
            
            protected void clickHandle()
            {
            	// Tapping a checked item only broadcasts CLICK_ACTION. Tapping an unchecked one
            	// broadcasts the toggle action, unchecks the other MenuItemViews in the bar,
            	// checks this one, then calls onChecked. isChecked is set before onChecked, so the
            	// page change that follows does not click the item again.
            	if (isChecked) {
            		Intent intent = new Intent(CLICK_ACTION);
    				intent.putExtra("tabKey", tabKey);
    				CMBaseApplication.Instance.sendLocalBroadcast(intent);
				}else {
					Intent intent = new Intent(TOGGLE_PAGE_CLICK_ACTION);
    				intent.putExtra("tabKey", tabKey);
    				CMBaseApplication.Instance.sendLocalBroadcast(intent);
    				
					for (MenuItemView item : ViewUtil.findViewsByType(TabMenu.this, MenuItemView.class)) {
						if(!equals(item))
							item.setChecked(false);
					}
					setChecked(true);
					onChecked();
				}
            }

            protected void initIcon(int iconResIdN, int iconResIdP, boolean isPutColor)
            {
                // Resources.getDrawable throws if either id does not name a drawable. The pressed
                // drawable is then recolored when isPutColor is set.
                nDrawable = getResources().getDrawable(iconResIdN);
                pDrawable = getResources().getDrawable(iconResIdP);
                drawableColor();
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, nDrawable);
                stateListDrawable.addState(new int[]{android.R.attr.state_checked}, pDrawable);
            }

            public void drawableColor()//选中的图标变色
            {
                // Recolors the selected icon only when isPutColor is set. The current pDrawable is
                // drawn to a bitmap and tinted with COMMON_BG. Its target density comes from the
                // DisplayMetrics field noncompatDensityDpi, read by reflection, with densityDpi
                // kept if that read fails.
                if(!isPutColor)
                    return;

                Bitmap bm = GraphicsHelper.drawableToBitmap(pDrawable);
                Bitmap bitmap = BGTheme.drawColorForBitmap(bm, ATCompileUtil.ATColor.COMMON_BG);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                DisplayMetrics dm = UnitConverter.getDisplayMetrics(getContext());
                int densityDpi = dm.densityDpi;
                try {
                    densityDpi = (int)Reflector.get(dm, "noncompatDensityDpi");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmapDrawable.setTargetDensity(densityDpi);
                pDrawable = bitmapDrawable;
            }

            public void setChecked(boolean checked)
            {
                // Returns early when the state is unchanged. Otherwise it updates the background's
                // checked state and snaps the fade to fully selected or fully unselected.
                if(isChecked == checked)
                    return;
                isChecked = checked;

                bgView.setChecked(isChecked);
                if(checked) {
                    setColorAlpha(1);//显示有色
                }else {
                    setColorAlpha(0);
                }
            }
            
            /**
             * 通过改变透明度，产生渐变过渡的效果
             */
            public void setColorAlpha(float f)
            {
            	// Values outside 0 to 1 are ignored. For example, f = 0.3 sets the p views to 0.3
            	// and the n views to 0.7.
            	if(f < 0 || f > 1)
            		return;
            	ViewHelper.setAlpha(pIconView, f);
            	ViewHelper.setAlpha(pTextView, f);
            	
            	ViewHelper.setAlpha(nIconView, 1 - f);
            	ViewHelper.setAlpha(nTextView, 1 - f);
            }


            public void setMenuNotify(String text)
            {
                notifyText = text;
                View attachView = null;
                // Both badges are hidden first, so an empty or null text clears the notification.
                // notifyText still stores the new value.
                if(notifyTextView != null)
                    notifyTextView.setVisibility(View.INVISIBLE);
                if(dotView != null)
                    dotView.setVisibility(View.INVISIBLE);
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // "." shows a dot instead of text. The dot is created only once the item has a
                // measured width, so before layout it is neither created nor shown.
                if (text.equals(".")) {//潮点
                    if (dotView == null && getWidth() > 0) {
                        int dotSize = UnitConverter.dip2px(getContext(), 8);
                        dotView = new ImageView(this.getContext());
                        dotView.setImageResource(R.drawable.dc_notify_dot);
                        LayoutParams rlp = new LayoutParams(dotSize, dotSize);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        rlp.topMargin = UnitConverter.dip2px(getContext(), 3);
                        int centreAreaWidth = (int)UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 25);
                        // Centers the dot on the right edge of a 25 dip middle area. For example,
                        // a 200 px item with 25 dip equal to 50 px gives a right margin of 75 px.
                        rlp.rightMargin = (getWidth() - centreAreaWidth) / 2;
                        addView(dotView, rlp);
                    }
                    if (dotView != null) {
                        dotView.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (notifyTextView == null) {
                        // A zero-size anchor at the top center lets the text badge start just
                        // right of the item's middle, offset by 6 dip.
                        View view = new View(getContext());
                        view.setId(DOT_VIEW_ID);
                        LayoutParams vlp = new LayoutParams(0, 0);
                        vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        vlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        this.addView(view, vlp);

                        notifyTextView = new TextView(getContext());
                        notifyTextView.setGravity(Gravity.CENTER);
                        notifyTextView.setTextColor(Color.WHITE);
                        notifyTextView.setSingleLine();
                        int padding = UnitConverter.dip2px(getContext(), 5);
                        notifyTextView.setPadding(padding, 0, padding, 0);
                        notifyTextView.setBackgroundResource(R.drawable.tab_notify_bg);
                        notifyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.RIGHT_OF, view.getId());
                        rlp.topMargin = (int)UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 3);
                        rlp.leftMargin = (int)UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 6);
                        this.addView(notifyTextView, rlp);
                    }
                    attachView = notifyTextView;
                    notifyTextView.setText(text);
                    notifyTextView.setVisibility(View.VISIBLE);
                }
                // attachView stays null for the dot, so only a text badge can be dragged away.
                initBezierBadgeAttach(attachView);
            }

            protected void initBezierBadgeAttach(final View attachView)
            {
                // Badges become draggable only for a TabItemFragment that allows clearing, and
                // only when the drag view exists. The badge is hidden while dragged and restored
                // on cancel. On completion the fragment is asked to clear its notification.
                final Fragment f = fragmentMap.get(tabKey);
                if(!(f instanceof TabItemFragment))
                    return;

                final TabItemFragment itemFragment = (TabItemFragment) f;
                if(!itemFragment.canClearMenuNotify())
                    return;

                if(bezierBadgeView != null && attachView != null) {
                    bezierBadgeView.attach(attachView, new BezierBadgeView.Listener() {
                        @Override
                        public void onStart() {
                            attachView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            itemFragment.onMenuNotifyClear();
                        }

                        @Override
                        public void onCancel() {
                            attachView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            protected abstract void onChecked();

            @Override
            public void initWithThemes()
            {
                drawableColor();
                pIconView.setImageDrawable(pDrawable);
                pTextView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
            }

            @Override
            public String getTabKey() {
                return tabKey;
            }

            @Override
            public String getNotifyText() {
                return notifyText;
            }

            @Override
            public void active() {
                // Triggers the full click path only when unchecked. Full color is then forced,
                // because a scroll may have left the item partly faded.
                if (!isChecked) {
                	clickHandle();
				}
                setColorAlpha(1);
            }

            @Override
            public void inactive() {
                // The alpha is reset even when setChecked is a no-op, which undoes partial fades
                // from scrolling.
                setColorAlpha(0);
                setChecked(false);
			}

            @Override
            public View getMenuItemView() {
            	return this;
            }
        }
    }

    protected boolean onBackPressedIntercept()
    {
        // After the base class declines, the back press is always consumed and routed through
        // exit.
        if(super.onBackPressedIntercept())
            return true;

        exit();

        return true;
    }

    public void exit() {
        // The first press shows a hint and opens a 2 second window. A second press within it moves
        // the task to the back instead of finishing the activity.
        if (!isFirstExitClicked) {
            isFirstExitClicked = true;
            Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.click_once_exit_app),
                    Toast.LENGTH_SHORT).show();
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isFirstExitClicked = false;
                }
            }.start();
        } else {
            getActivity().moveTaskToBack(true);
        }
    }

    /**
     * Pager adapter that shares the activity's key list and fragment map, so its pages are exactly
     * the registered tabs in order.
     */
    class LinkTabFragmentPagerAdapter extends TabFragmentPagerAdapter
    {
        protected List<String> keys;
        protected Map<String, Fragment> fragmentMap;
        protected boolean triggerFirstTabResume = false;

        public LinkTabFragmentPagerAdapter(List<String> keys, Map<String, Fragment> fragmentMap)
        {
            super(getSupportFragmentManager());

            this.keys = keys;
            this.fragmentMap = fragmentMap;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentMap.get(keys.get(position));
        }

        @Override
        public int getCount() {
            return keys.size();
        }
        
        public void setCurrent(String tabKey, boolean smoothScroll)
        {
        	// An unknown key does nothing, and so does the key of the page already shown.
        	int index = keys.indexOf(tabKey);
        	if (index != -1) {
        		if (viewPager.getCurrentItem() == index) {//防止重复设置
					return;
				}
        		viewPager.setCurrentItem(index, smoothScroll);
        		
        		// For keys built by makeTabKey, a TabItemFragment that is not yet added gets
        		// onFragmentResume 500 ms later, once the page change has had time to attach it.
        		if (!TextUtils.isEmpty(tabKey) && tabKey.startsWith("BT")) {
					Object object = fragmentMap.get(tabKey);
					if (object instanceof TabItemFragment) {
						final TabItemFragment tabItemFragment = (TabItemFragment) object;
						if (!tabItemFragment.isAdded()) {
							rootView.postDelayed(new Runnable() {
								@Override
								public void run() {
									tabItemFragment.onFragmentResume();
								}
							}, 500);
						}
					}
				}
			}
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // The pending-transaction check is taken before super.finishUpdate runs. The resume is
            // forwarded to the current page's fragment once, the first time it is an added
            // CMBaseFragment, and the flag is never reset afterwards.
            boolean needTriggerFirstTab = mCurTransaction != null && !triggerFirstTabResume;
            super.finishUpdate(container);
            if(needTriggerFirstTab) {
                Fragment f = fragmentMap.get(keys.get(viewPager.getCurrentItem()));
                if(f instanceof CMBaseFragment && f.isAdded()) {
                    triggerFirstTabResume = true;
                    CMBaseFragment baseFragment = (CMBaseFragment) f;
                    baseFragment.onFragmentResume();
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
