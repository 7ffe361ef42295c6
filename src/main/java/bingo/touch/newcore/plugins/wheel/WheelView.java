/*
 * Renders a window of adapter items as stacked child views, rebuilt from scratch whenever the
 * adapter, its data, the visible count, the cyclic flag or the current item changes.
 * setCurrentItem normalises the index, rebuilds, then notifies the changing listeners with the old
 * and new values. A touch drag accumulates vertical distance and steps the current item by one per
 * row height. onLayout records that height from the first child, and onDraw frames the middle
 * child with two lines.
 */
package bingo.touch.newcore.plugins.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: shows visibleItems rows of the adapter with the current item in the middle
 * (between two lines); dragging up or down moves the current item one row per row height.
 */
public class WheelView extends LinearLayout {
	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem;
	private boolean cyclic;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint linePaint = new Paint();
	private float lastY;
	/**
	 * Drag distance not yet turned into item steps. A positive value means the finger has moved
	 * down since the last step.
	 */
	private float dragRemainder;
	/**
	 * Height of the first child after layout, used as the drag step. It stays 0 until the first
	 * layout.
	 */
	private int itemHeight;

	/**
	 * Any data change rebuilds the rows so they show the adapter's current items.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setWillNotDraw(false);
		linePaint.setColor(0xFFB0B0B0);
		linePaint.setStrokeWidth(2);
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	/**
	 * Moves the observer from the old adapter to the new one, so only the current adapter triggers
	 * rebuilds.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null)
			viewAdapter.unregisterDataSetObserver(dataObserver);
		viewAdapter = adapter;
		if (viewAdapter != null)
			viewAdapter.registerDataSetObserver(dataObserver);
		int count = itemsCount();
		// Clamps the current item into the new adapter's range without notifying listeners. An
		// empty adapter leaves it at 0.
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		rebuild();
	}

	public int getVisibleItems() {
		return visibleItems;
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		rebuild();
	}

	/** A cyclic wheel goes from the last item to the first and back. */
	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0)
			return;
		if (cyclic) {
			// The double modulo keeps negatives in range: with 7 items, -1 becomes 6 and 9 becomes
			// 2.
			index = ((index % count) + count) % count;
		} else {
			// A non-cyclic wheel clamps instead, so a drag past either end stops there.
			index = Math.max(0, Math.min(count - 1, index));
		}
		// When the normalised index is unchanged, there is no rebuild and no notification.
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		// Iterates over a copy, so a listener can add or remove listeners during its callback.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
			listener.onChanged(this, old, currentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null)
			return;
		int half = visibleItems / 2;
		// Covers visibleItems positions around currentItem. With 5 visible and current 3, i runs
		// 1..5. With an even count such as 4, the extra row sits above the centre.
		for (int i = currentItem - half; i < currentItem - half + visibleItems; i++) {
			int count = itemsCount();
			int index = cyclic && count > 0 ? ((i % count) + count) % count : i;
			// Positions outside the data (the ends of a non-cyclic wheel) get the adapter's empty
			// item, which keeps the current row in the middle slot.
			View item = (index >= 0 && index < count) ? viewAdapter.getItem(index, null, this) : viewAdapter.getEmptyItem(null, this);
			// A null view is skipped, which shifts every later row up by one slot.
			if (item == null)
				continue;
			// Only the current row is fully opaque. All other rows are dimmed to 0.45 alpha.
			item.setAlpha(i == currentItem ? 1f : 0.45f);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The first row's height is taken as the height of every row.
		if (getChildCount() > 0)
			itemHeight = getChildAt(0).getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This child index is the slot that rebuild gives to the current item.
		int index = visibleItems / 2;
		if (index < getChildCount()) {
			View center = getChildAt(index);
			canvas.drawLine(0, center.getTop(), getWidth(), center.getTop(), linePaint);
			canvas.drawLine(0, center.getBottom(), getWidth(), center.getBottom(), linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null)
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragRemainder = 0;
				// Keeps parents such as scroll views from taking over the drag until the gesture
				// ends.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - lastY;
				lastY = event.getY();
				dragRemainder += dy;
				// Before the first layout itemHeight is 0, so each pixel counts as one step.
				int step = itemHeight > 0 ? itemHeight : 1;
				// Example: with a row height of 40, a 95-pixel drag down steps the index back
				// twice (current minus 2) and carries 15 pixels into the next move.
				while (Math.abs(dragRemainder) >= step) {
					setCurrentItem(currentItem + (dragRemainder > 0 ? -1 : 1));
					dragRemainder += dragRemainder > 0 ? -step : step;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Hands interception back to the parent. Any leftover drag is reset at the next
				// ACTION_DOWN.
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
		}
		return super.onTouchEvent(event);
	}
}
