/*
 * A vertical panel holding a seven-column GridView of faces. Its adapter serves the faces list
 * plus one trailing delete cell. An item click passes the adapter's item to the listener: either a
 * face string or DELETE. EditTextFaceClickListener forwards that string to ChatEditText.addFace.
 * setExpressionHeight sizes the whole panel.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The face (emoji) panel under an input box: a grid of faces and a delete key. A tap hands the
 * face text, or "delete", to the {@link OnFaceClickListener}.
 */
public class ExpressionsLayout extends LinearLayout {

    /**
     * This string is passed for the delete cell, so listeners tell it apart from a face by
     * comparing against this constant.
     */
    public static final String DELETE = "delete";

    public interface OnFaceClickListener {
        void faceClick(String face);
    }

    /** Puts the clicked face into a chat input box. */
    public static class EditTextFaceClickListener implements OnFaceClickListener {
        /**
         * This may be null; clicks are then ignored.
         */
        protected ChatEditText editText;

        public EditTextFaceClickListener(ChatEditText editText) {
            this.editText = editText;
        }

        @Override
        public void faceClick(String face) {
            if(editText != null)
                editText.addFace(face);
        }
    }

    /**
     * The list has 28 entries, which fill four rows of seven. With the delete cell that makes 29
     * cells, so the delete cell sits alone on a fifth row.
     */
    protected static final List<String> DEFAULT_FACES = Arrays.asList(
            "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05", "\uD83D\uDE06",
            "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE0F", "\uD83D\uDE12",
            "\uD83D\uDE14", "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE21", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE31",
            "\uD83D\uDE33", "\uD83D\uDE34", "\uD83D\uDC4D", "\uD83D\uDC4C", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83C\uDF39");

    protected OnFaceClickListener onFaceClickListener;
    protected GridView gridView;
    /**
     * Each panel takes its own copy. A list from Arrays.asList has a fixed size, so the copy is
     * what lets entries be added or removed here.
     */
    protected List<String> faces = new ArrayList<String>(DEFAULT_FACES);

    public ExpressionsLayout(Context context) {
        super(context);
        initialize();
    }

    public ExpressionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        gridView = new GridView(getContext());
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The +1 is the delete cell, which always comes last. For example, 28 faces give
                // 29 cells: positions 0–27 are faces and position 28 is the delete cell.
                return faces.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position < faces.size() ? faces.get(position) : DELETE;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell may have been the delete cell, so its size and text are set
                // again on every call.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                tv.setGravity(Gravity.CENTER);
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                tv.setPadding(0, pad, 0, pad);
                // Faces use 22 sp and the delete cell uses 16 sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, position < faces.size() ? 22 : 16);
                tv.setText(position < faces.size() ? faces.get(position) : "\u232B");
                return tv;
            }
        });
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if(onFaceClickListener != null)
                    onFaceClickListener.faceClick((String) parent.getItemAtPosition(position));
            }
        });
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnFaceClickListener(OnFaceClickListener listener) {
        this.onFaceClickListener = listener;
    }

    /** The panel takes the given height (the soft keyboard's, so the screen does not jump). */
    public void setExpressionHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A view not yet added to a parent has no layout params, so only a minimum height is set.
        // Once params exist, the height is forced to the given value, for example 800 px.
        if(lp == null) {
            setMinimumHeight(height);
            return;
        }
        lp.height = height;
        setLayoutParams(lp);
    }
}
