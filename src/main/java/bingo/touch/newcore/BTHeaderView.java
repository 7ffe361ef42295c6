/*
 * A configurable title bar that inflates its own layout with back and close views, a title, and
 * left and right button areas, and sends user clicks on to a CordovaInterface as named messages.
 * Setup comes either from initWithJsonParams, which parses JSON into a BTHeaderConfig with Gson,
 * or directly from initWithConfig. That method then sets visibility and background and builds the
 * buttons and the title behaviour. Buttons and drop-down entries are built from JSON objects with
 * type, icon, text and event keys, and icon names are resolved through one cache shared by all
 * instances. setCordovaInterface must be called before the user can click, since the click
 * handlers message that interface.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.exception.DefaultUncaughtExceptionHandler;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.google.gson.extension.GsonFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新的头部组件
 */
public class BTHeaderView extends FrameLayout {
	/**
	 * Maps icon names to drawable ids and is shared by every instance; the VM may clear a
	 * SoftReference under memory pressure, and getIconResourceMap then rebuilds it.
	 */
	protected static SoftReference<HashMap<String, Integer>> iconResourceMap = new SoftReference<HashMap<String, Integer>>(null);

	/**
	 * Target of every message the header sends; null until setCordovaInterface is called.
	 */
	protected CordovaInterface cordovaInterface;
	protected View rootView;
	/**
	 * Fixed bar height, 44 dp in pixels; createHeaderButton also uses it as each button's minimum
	 * width and height.
	 */
	protected int height = UnitConverter.dip2px(BaseApplication.Instance, 44);
	//控件
	protected View backView = null;
	protected View closeView = null;
	protected View titleLayout = null;
	protected TextView titleView = null;
	protected View titleArrowView = null;//标题右侧箭头
	protected ViewGroup leftButtonLayout;
	protected ViewGroup rightButtonLayout;

	public BTHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Every constructor ends in initialize, so the child views are looked up before any setter
		// can run.
		initialize();
	}

	public BTHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BTHeaderView(Context context) {
		super(context);
		initialize();
	}

	protected void initialize() {

		// Inflated with no parent, so the next line supplies the layout params: full width and the
		// fixed height.
		rootView = inflate(getContext(), R.layout.bt_header_view, null);
		addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, height));

		backView = rootView.findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cordovaInterface.onMessage("backFromHead", null);
			}
		});
		closeView = rootView.findViewById(R.id.close_view);
		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cordovaInterface.onMessage("exit", null);
			}
		});
		// Both lookups use title_view, so the title's click listener and its text sit on the same
		// view.
		titleLayout = rootView.findViewById(R.id.title_view);
		titleView = (TextView) rootView.findViewById(R.id.title_view);
		titleArrowView = rootView.findViewById(R.id.title_arrow_view);
		// These are searched from this FrameLayout rather than rootView; that works because
		// rootView is already added as a child.
		leftButtonLayout = (ViewGroup) findViewById(R.id.left_button_layout);
		rightButtonLayout = (ViewGroup) findViewById(R.id.right_button_layout);
	}

	public void setCordovaInterface(CordovaInterface cordovaInterface) {
		this.cordovaInterface = cordovaInterface;
	}

	/**
	 * Steps run in order inside one try, so a throw stops every later step; for example, an
	 * unparsable background string makes Color.parseColor throw, and the close/back visibility,
	 * buttons and title are then left unchanged. The button setters and initHeaderTitle catch
	 * their own errors, so a bad button does not stop the title.
	 */
	public void initWithConfig(BTHeaderConfig headerConfig) {
		try {
			setVisibility(headerConfig.isShowActionBar() ? View.VISIBLE : View.GONE);
			// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
			// IllegalArgumentException for anything else.
			setBackgroundColor(Color.parseColor(headerConfig.getBackground()));
			closeView.setVisibility(headerConfig.isShowClose() ? View.VISIBLE : View.GONE);
			backView.setVisibility(headerConfig.isShowBack() ? View.VISIBLE : View.GONE);

			JSONArray leftButton = headerConfig.getLeftButton();
			JSONArray rightButton = headerConfig.getRightButton();
			setLeftButton(leftButton);
			setRightButton(rightButton);
			initHeaderTitle(headerConfig.getTitle(), headerConfig.getTitleAction(), headerConfig.getTitleDropItem());
		} catch (Throwable e) {
			// On any failure the stack trace is logged and a generic failure toast is shown; the
			// header keeps whatever state it reached.
			e.printStackTrace();
			String errorMsg = DefaultUncaughtExceptionHandler.getStackMessage(e);
			LogPrint.error("Header初始化出错:" + errorMsg);
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_LONG);
		}

	}

	/**
	 * A null argument falls back to a default BTHeaderConfig. Otherwise the JSON is turned into a
	 * string and read by Gson, so its keys must match the config's fields. The parse sits outside
	 * any try, so its exceptions reach the caller.
	 */
	public void initWithJsonParams(JSONObject params) {
		BTHeaderConfig headerConfig;
		if (params == null) {
			headerConfig = new BTHeaderConfig();
		} else {
			headerConfig = GsonFactory.createGsonBuilder().create().fromJson(params.toString(), BTHeaderConfig.class);
		}
		initWithConfig(headerConfig);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Null or empty input only hides the area and leaves old buttons in it. Non-empty input
	 * removes the old buttons and adds new ones in array order. A throw partway through, such as
	 * an unknown icon, keeps the buttons already added.
	 */
	public void setLeftButton(JSONArray leftButton) {
		try {
			if (leftButton == null || leftButton.length() == 0) {
				leftButtonLayout.setVisibility(View.GONE);
			} else {
				leftButtonLayout.removeAllViews();
				leftButtonLayout.setVisibility(View.VISIBLE);
				int len = leftButton.length();
				for (int i = 0; i < len; i++) {
					final JSONObject jsonObject = leftButton.getJSONObject(i);
					View buttonView = createHeaderButton(jsonObject);
					leftButtonLayout.addView(buttonView);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			String errorMsg = DefaultUncaughtExceptionHandler.getStackMessage(e);
			LogPrint.error("setLeftButton出错:" + errorMsg);
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Same rules as setLeftButton, applied to the right-hand area.
	 */
	public void setRightButton(JSONArray rightButton) {
		try {

			if (rightButton == null || rightButton.length() == 0) {
				rightButtonLayout.setVisibility(View.GONE);
			} else {
				rightButtonLayout.removeAllViews();
				rightButtonLayout.setVisibility(View.VISIBLE);
				int len = rightButton.length();
				for (int i = 0; i < len; i++) {
					final JSONObject jsonObject = rightButton.getJSONObject(i);
					View buttonView = createHeaderButton(jsonObject);
					rightButtonLayout.addView(buttonView);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			String errorMsg = DefaultUncaughtExceptionHandler.getStackMessage(e);
			LogPrint.error("setRightButton出错:" + errorMsg);
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_LONG);
		}
	}

	protected View createHeaderButton(final JSONObject jsonObject) {
		// type defaults to normal. normal sends fireDocumentEvent with the event string, dropdown
		// opens a popup of items, and any other type gets no click listener.
		String type = JsonUtil.getString(jsonObject, "type", "normal");
		String icon = JsonUtil.getString(jsonObject, "icon");
		String text = JsonUtil.getString(jsonObject, "text");
		final String event = JsonUtil.getString(jsonObject, "event");
		View buttonView = inflate(getContext(), R.layout.bt_header_button, null);
		TextView buttonTextView = (TextView) buttonView.findViewById(R.id.button_text_view);
        
        ImageView buttonImageView = (ImageView) buttonView.findViewById(R.id.button_image_view);

        // A non-empty icon wins over text: the image is shown and the text view hidden.
        if (TextUtils.isEmpty(icon)) {
            buttonTextView.setVisibility(View.VISIBLE);
            buttonImageView.setVisibility(View.GONE);
		buttonTextView.setText(text);
        } else {
            buttonTextView.setVisibility(View.GONE);
            buttonImageView.setVisibility(View.VISIBLE);

            Integer iconResId = getIconResourceMap().get(icon);
            if (iconResId == null) {
				// An unknown icon name throws here; setLeftButton or setRightButton catches it.
				throw new RuntimeException(String.format("icon:%s not found", icon));
			}
			buttonImageView.setImageResource(iconResId);
		}
		if (type.equals("dropdown")) {
			buttonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items are read from the same JSONObject at click time, so each click builds
					// a new popup.
					final JSONArray items = JsonUtil.getJSONArray(jsonObject, "items");

					createHeaderDropItemWindow(items).showAsDropDown(v);
				}
			});
		} else if (type.equals("normal")) {
			buttonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cordovaInterface.onMessage("fireDocumentEvent", event);
				}
			});
		}

		//按钮最小尺寸为这个视图的尺寸
		buttonView.setMinimumWidth(height);
		// Together with the width above, this keeps each button at least as large as a square of
		// the bar height.
		buttonView.setMinimumHeight(height);

		return buttonView;
	}

	/**
	 * Builds a vertical list popup whose item clicks go through onMoreItemClick, so only the keys
	 * that method knows produce a message. An icon name not found in the map leaves that item's
	 * icon view unset.
	 */
	protected PopupWindow createHeaderDropItemWindow(JSONArray items) {
		LinearLayout containerLayout = new LinearLayout(getContext());
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		int len = items.length();
		for (int i = 0; i < len; i++) {
			final JSONObject jsonObject = JsonUtil.getJSONObject(items, i);
			String icon = JsonUtil.getString(jsonObject, "icon");
			String text = JsonUtil.getString(jsonObject, "text");
			final String event = JsonUtil.getString(jsonObject, "event");


			View itemView = inflate(getContext(), R.layout.bt_header_droplist_item, null);
			ImageView iconView = (ImageView) itemView.findViewById(R.id.icon_view);
			TextView textView = (TextView) itemView.findViewById(R.id.text_view);

			Integer iconResId = getIconResourceMap().get(icon);
			if (iconResId != null) {
				iconView.setImageResource(iconResId);
			}
			textView.setText(text);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreItemClick(event);
				}
			});

			containerLayout.addView(itemView);
		}

		PopupWindow popupWindow = new PopupWindow(containerLayout);

		popupWindow.setFocusable(true);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_bg_popupwindow));

		popupWindow.setOutsideTouchable(true);

		// Passing 0 means MeasureSpec.UNSPECIFIED, so the list measures to its natural size. The
		// local height here is that content height and hides the bar-height field.
		containerLayout.measure(0, 0);
		int width = containerLayout.getMeasuredWidth();
		int height = containerLayout.getMeasuredHeight();
		Rect tempRect = new Rect();
		popupWindow.getBackground().getPadding(tempRect);

		// The window must include the background's padding; for example, padding of 10 left and 10
		// right around 200 px of content gives a width of 220.
		popupWindow.setWidth(tempRect.left + width + tempRect.right);
		popupWindow.setHeight(tempRect.top + height + tempRect.bottom);

		return popupWindow;
	}

	public void setHeaderColor(int headerColor) {
		setBackgroundColor(headerColor);
	}

	/**
	 * 初始化标题
	 *
	 * @param title
	 * @param titleAction 标题动作，normal/dropdown
	 * @param titleDropItem 标题动作为dropdown时，item数据。格式为: [{icon:'', text:'', event:''}]
	 */
	public void initHeaderTitle(String title, String titleAction, final JSONArray titleDropItem) {
		// Empty or normal titleAction sends fireDocumentEvent with onTitleClickEvent, and dropdown
		// shows the arrow and opens a popup. Any other value leaves the arrow hidden and keeps
		// whatever click listener the title already had.
		try {
			setTitle(title);
			titleArrowView.setVisibility(View.GONE);
			if (TextUtils.isEmpty(titleAction) || "normal".equals(titleAction)) {
				titleLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cordovaInterface.onMessage("fireDocumentEvent", "onTitleClickEvent");
					}
				});
			} else if ("dropdown".equals(titleAction)) {
				titleArrowView.setVisibility(View.VISIBLE);
				titleLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no items the click does nothing and no popup or arrow rotation
						// happens.
						if (titleDropItem == null || titleDropItem.length() == 0)
							return;

						final PopupWindow popupWindow = createTitleDropItemWindow(titleDropItem);

						int[] location = new int[2];
						titleLayout.getLocationOnScreen(location);
						// The popup is centred across the screen. Its y offset is the title's top
						// on screen plus its height minus its top padding; for example, a top of
						// 72, height 132 and padding 0 puts it at 204, just below the title.
						popupWindow.showAtLocation(titleLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
								location[1] + titleLayout.getHeight() - titleLayout.getPaddingTop());
					}
				});
			}
		} catch (Throwable e) {
			e.printStackTrace();
			String errorMsg = DefaultUncaughtExceptionHandler.getStackMessage(e);
			LogPrint.error("initHeaderTitle出错:" + errorMsg);
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Fills the popup's container with one row per item, with one-pixel gray dividers between
	 * rows. Each row sends fireDocumentEvent with its event. The window subclass turns the title
	 * arrow 0 to 180 degrees when shown and back when dismissed, over 200 ms, and fillAfter keeps
	 * the end angle.
	 */
	protected PopupWindow createTitleDropItemWindow(JSONArray titleDropItem) {

		View popupView = inflate(getContext(), R.layout.bt_header_title_dropitem_popup_window, null);
		ViewGroup containerLayout = (ViewGroup) popupView.findViewById(R.id.container_layout);
		// Clears any children the layout file declares, so only the items passed in are shown.
		containerLayout.removeAllViews();
		int len = titleDropItem.length();

		for (int i = 0; i < len; i++) {
			final JSONObject jsonObject = JsonUtil.getJSONObject(titleDropItem, i);
			String icon = JsonUtil.getString(jsonObject, "icon");
			String text = JsonUtil.getString(jsonObject, "text");
			final String event = JsonUtil.getString(jsonObject, "event");

			View itemView = inflate(getContext(), R.layout.bt_header_title_dropitem_popup_item, null);
			ImageView iconView = (ImageView) itemView.findViewById(R.id.icon_view);
			TextView textView = (TextView) itemView.findViewById(R.id.text_view);
			Integer iconResId = getIconResourceMap().get(icon);
			if (iconResId != null) {
				iconView.setImageResource(iconResId);
			}
			textView.setText(text);

			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cordovaInterface.onMessage("fireDocumentEvent", event);
				}
			});

			containerLayout.addView(itemView);
			// Dividers go only between rows; for example, 3 items give dividers after rows 0 and
			// 1, so 5 children in all.
			if (i != len - 1) {
				View splitView = new View(getContext());
				splitView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				splitView.setBackgroundColor(getResources().getColor(R.color.gray));
				containerLayout.addView(splitView);
			}
		}


		PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
			@Override
			public void showAtLocation(View parent, int gravity, int x, int y) {
				// Only showAtLocation is overridden, so the arrow turns only when the popup is
				// shown this way, as initHeaderTitle does.
				super.showAtLocation(parent, gravity, x, y);
				//执行动画
				Animation animation = new RotateAnimation(0.0f, 180.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				titleArrowView.startAnimation(animation);
			}

			@Override
			public void dismiss() {
				// PopupWindow closes itself through dismiss(), including on a touch outside, so
				// the arrow turns back on those paths as well.
				super.dismiss();
				//执行动画
				Animation animation = new RotateAnimation(180.0f, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				titleArrowView.startAnimation(animation);
			}
		};

		// A non-null background lets outside touches and the back key close the popup on older
		// platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopDown_Center);

		return popupWindow;
	}

	/**
	 * 头部更多菜单项点击
	 *
	 * @param key
	 */
	protected void onMoreItemClick(String key) {
		// Known keys map to host messages; both share options use invokeJS and differ only by the
		// JavaScript method name. Unknown keys are ignored.
		if (key.equals(Constants.NATIVE_REFRESH_BUTTON)) {
			cordovaInterface.onMessage("refresh", null);
		} else if (key.equals(Constants.NATIVE_TOFRIENT_BUTTON)) {
			InvokeJsData invokeJsData = new InvokeJsData();
			invokeJsData.setMethodName("nativeShareToFriends");
			cordovaInterface.onMessage("invokeJS", invokeJsData);
		} else if (key.equals(Constants.NATIVE_SHARE_BUTTON)) {
			InvokeJsData invokeJsData = new InvokeJsData();
			invokeJsData.setMethodName("nativeShareToBlog");
			cordovaInterface.onMessage("invokeJS", invokeJsData);
		} else if (key.equals(Constants.NATIVE_PASTE_BUTTON)) {
			cordovaInterface.onMessage("pasteUrl", null);
		} else if (key.equals(Constants.NATIVE_BROSWER_BUTTON)) {
			cordovaInterface.onMessage("openBrowser", null);
		} else if (key.equals(Constants.NATIVE_DEBUGURL_BUTTON)) {
			cordovaInterface.onMessage("showDebugDialog", null);
		}
	}

	/**
	 * Returns the cached map or builds a new one when the soft reference has been cleared; any
	 * name not listed below looks up as null.
	 */
	protected HashMap<String, Integer> getIconResourceMap() {
		HashMap<String, Integer> map = iconResourceMap.get();
		if (map == null) {
			map = new HashMap<>();
			map.put("icon_back", R.drawable.bt_icon_back);
			map.put("icon_close", R.drawable.bt_icon_close);
			map.put("icon_home", R.drawable.bt_icon_home);
			map.put("icon_search", R.drawable.bt_icon_search);
			map.put("icon_filter", R.drawable.bt_icon_filter);
			map.put("icon_edit", R.drawable.bt_icon_edit);
            map.put("icon_refresh", R.drawable.bt_icon_refresh);
            map.put("icon_add", R.drawable.bt_icon_add);
			map.put("icon_more", R.drawable.bt_icon_more);
			iconResourceMap = new SoftReference<>(map);
		}
		return map;
	}
}
