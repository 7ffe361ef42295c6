/*
 * An ImageView that opens or closes a popup list of menu entries on each click and passes the
 * picked entry's key to a listener. Construction fills the list with six default entries, builds
 * the popup and its adapter over that same list, and then attaches the toggle. setData changes the
 * list in place so the adapter sees the new entries, and resize sets the popup height from the
 * measured row height times the entry count plus an offset. Each row carries its key in a hidden
 * item_key text view, which the item click handler reads back.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 更多按钮
 */
public class HeaderDropView extends ImageView {

	private ArrayList<Map<String, Object>> moreList;//更多项数据
	private ListView lvPopupList;
	public SimpleAdapter listAdapter = null;//PopupWindow 适配器
	private PopupWindow popupWindow;
	/**
	 * width and height come from measuring the list in initPopupWindow; offset is added in pixels
	 * to the popup height.
	 */
	int width = 0, height = 0, offset = 50;

	public HeaderDropView setControlClick() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// popupWindow is set up in initialize, before this listener is attached.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAsDropDown(HeaderDropView.this);
				}
			}
		});

		return this;
	}

	/**
	 * The list object is reused rather than replaced, because the adapter holds this same
	 * reference. Null restores the six defaults.
	 */
	public void setData(ArrayList<Map<String, Object>> data) {
		if (moreList == null) {
			moreList = new ArrayList<>();
		}

		if (data == null) {
			moreList.clear();
			moreList.addAll(getDefaultData());
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
				resize();
			}
		} else {
			moreList.clear();
			moreList.addAll(data);
			listAdapter.notifyDataSetChanged();
			resize();
		}
	}

	/**
	 * Output follows the order of the filter; for example, a filter of b,a gives entry b then
	 * entry a. Unknown keys are skipped, repeated keys repeat entries, and nothing is trimmed, so
	 * a key with a leading space will not match. moreList is not changed.
	 */
	public ArrayList<Map<String, Object>> getNewData(String filter) {
		String keyArray[] = filter.split(",");
		ArrayList<Map<String, Object>> data = getDefaultData();
		Map<String, Object> obj;
		ArrayList<Map<String, Object>> newData = new ArrayList<>();
		for (String key : keyArray) {

			for (int i = 0; i < data.size(); i++) {
				obj = data.get(i);
				if (obj.get("key").equals(key)) {
					newData.add(obj);
				}
			}
		}

		return newData;
	}

	/**
	 * Builds new maps on each call, with text read from the locale resources at call time. Each
	 * entry holds text, a drawable id under img, and a key constant.
	 */
	public ArrayList<Map<String, Object>> getDefaultData() {
		ArrayList<Map<String, Object>> defaultData = new ArrayList<>();
		Map<String, Object> map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.send_to_friend));
		map.put("img", R.drawable.bt_icon_share);
		map.put("key", Constants.NATIVE_TOFRIENT_BUTTON);
		defaultData.add(map);

		map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.share_to_blog));
		map.put("img", R.drawable.bt_icon_share);
		map.put("key", Constants.NATIVE_SHARE_BUTTON);
		defaultData.add(map);

		map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.browser_open));
		map.put("img", R.drawable.bt_icon_broswer);
		map.put("key", Constants.NATIVE_BROSWER_BUTTON);
		defaultData.add(map);

		map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.copy_link));
		map.put("img", R.drawable.bt_icon_paste);
		map.put("key", Constants.NATIVE_PASTE_BUTTON);
		defaultData.add(map);

		map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.refresh));
		map.put("img", R.drawable.bt_icon_refresh);
		map.put("key", Constants.NATIVE_REFRESH_BUTTON);
		defaultData.add(map);

		map = new HashMap<>();
		map.put("text", UITools.getLocaleTextResource(R.string.debug_page));
		map.put("img", R.drawable.bt_icon_debug);
		map.put("key", Constants.NATIVE_DEBUGURL_BUTTON);
		defaultData.add(map);

		return defaultData;
	}

	private void initPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.bt_header_droplist, null);
		lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
		popupWindow = new PopupWindow(layout);

		popupWindow.setFocusable(true);

		// Binds text to text_view, the img drawable id to icon_view, and key to the hidden
		// item_key view that the click handler reads.
		listAdapter = new SimpleAdapter(getContext(), moreList,
				R.layout.bt_header_droplist_item, new String[]{"text", "img", "key"},
				new int[]{R.id.text_view, R.id.icon_view, R.id.item_key});

		lvPopupList.setAdapter(listAdapter);
		lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView keyView = (TextView) view.findViewById(R.id.item_key);
				String key = keyView.getText().toString();
				// The window is closed before the listener runs, so a listener can open other UI
				// without the popup staying on top.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				if (onItemClickListener != null) {
					onItemClickListener.onClick(key);
				}
			}

		});

		// With an unspecified height a ListView measures about one row tall, so height acts as a
		// per-row height. For example, 120 px rows, 6 entries and an offset of 50 give 770.
		lvPopupList.measure(0, 0);
		width = lvPopupList.getMeasuredWidth();
		height = lvPopupList.getMeasuredHeight();
		popupWindow.setWidth(width);
		
		popupWindow.setHeight(height * moreList.size() + offset);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_bg_popupwindow));
		
		popupWindow.setOutsideTouchable(true);
	}

	public HeaderDropView(Context context) {
		super(context);
		initialize();
	}

	public HeaderDropView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public HeaderDropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		// This must run before initPopupWindow, because the adapter is built over moreList. The
		// null path only uses listAdapter once it exists, and it is still null at this point.
		setData(null);
		initPopupWindow();
		setControlClick();
	}

	/**
	 * Only the height is recomputed; the width stays as first measured.
	 */
	private void resize() {
		if (popupWindow != null) {
			popupWindow.setHeight(height * moreList.size() + offset);
		}
	}

	/**
	 * Receives the key string of the entry picked in the popup.
	 */
	interface OnItemClickListener {
		public void onClick(String key);
	}

	protected OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
