/*
 * Supplies wheel item views built from text: getItem makes or reuses a view, finds its TextView
 * and fills it from getItemText, and getEmptyItem gives a blank view of the same kind. Subclasses
 * supply the item count and the texts, and call notifyDataChangedEvent after the data changes so
 * that registered observers are told.
 */
package bingo.touch.newcore.plugins.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter that shows each item as text: in a TextView made here, or in the TextView
 * itemTextResource of the layout itemResource.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/**
	 * Means "make a plain TextView"; the one-argument constructor uses it, and only this value
	 * gets the default styling.
	 */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/**
	 * Means "no layout" or "no text view id"; as itemResource it also makes a plain TextView, but
	 * one left unstyled.
	 */
	protected static final int NO_RESOURCE = 0;
	public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	public static final int DEFAULT_TEXT_SIZE = 24;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private final DataSetObservable observable = new DataSetObservable();

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource) {
		this(context, itemResource, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	/** The text of item index. */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An out-of-range index returns null instead of a view.
		if (index < 0 || index >= getItemsCount())
			return null;
		if (convertView == null)
			convertView = getView(itemResourceId, parent);
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
			// Only views made for TEXT_VIEW_ITEM_RESOURCE are styled; an item made with
			// NO_RESOURCE shows its text unstyled.
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE)
				configureTextView(textView);
		}
		return convertView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = getView(itemResourceId, parent);
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null)
			textView.setText("");
		return convertView;
	}

	/** Styles a text view made here (not one from a layout). */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(DEFAULT_TEXT_SIZE);
		view.setLines(1);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	private TextView getTextView(View view, int textResource) {
		// With no text id, the item view itself must be a TextView; an inflated layout without a
		// text id gets null here, and its text is left unset.
		if (textResource == NO_RESOURCE && view instanceof TextView)
			return (TextView) view;
		// findViewById returns null when the id is not in the layout, and the text is then not
		// set.
		if (textResource != NO_RESOURCE)
			return (TextView) view.findViewById(textResource);
		return null;
	}

	private View getView(int resource, ViewGroup parent) {
		if (resource == TEXT_VIEW_ITEM_RESOURCE || resource == NO_RESOURCE) {
			TextView tv = new TextView(context);
			// 6 dp converted to pixels; at density 3.0 that is 18 pixels on each side.
			int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			return tv;
		}
		// With attachToRoot false, the parent only supplies layout params and the view is not
		// added to it here.
		return inflater.inflate(resource, parent, false);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	protected void notifyDataChangedEvent() {
		// Tells each observer registered through registerDataSetObserver.
		observable.notifyChanged();
	}
}
