/*
 * Builds a form row with a label, an input, and optional delete icon, arrow and divider lines,
 * configured from styled attributes. initView inflates either the single-line or the multi-line
 * layout, looks up the child views and calls initData, which applies the stored field values and
 * wires text, focus and delete-click listeners through initListener. In editable mode the EditText
 * is shown; otherwise a TextView shows the same text and the delete icon is hidden. Attribute
 * values are kept in fields, so checkInputViewLine can re-run initView with no attributes to swap
 * layouts when the line count crosses one.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;

public class LabelInputView extends RelativeLayout{
    private TextView mLabelView;
    private TextView mInputTextView;
    private EditText mInputView;
    private ImageView mNextIndicatorView;
    private ImageView mDelContentView;

    private int mLabelTextColor;
    private float mLabelTextSize;
    private int mInputTextColor;
    private int mLargestInputNum;
    private boolean mInputSingleLine;
    private String mInputHint;
    private String mLabelStr;
    private String mInputStr;
    private boolean mEditable;

    private Context mContext;

    private View mTopMatchLineView;
    private View mTopAlignLineView;
    private View mBottomMatchLineView;
    private View mBottomAlignLineView;
    private String mTopLineType;
    private String mBottomLineType;
    /**
     * -1 means no layout has been chosen yet; initView then picks the single-line layout,
     * attributes can switch it to multi-line, and checkInputViewLine can switch it later.
     */
    private int mCurLayoutId = -1;
    /**
     * Minimum label width in ems; 0 leaves the layout's width alone.
     */
    private int mLabelLen = 0;
    /**
     * Values for the topDivideType and bottomDivideType attributes; any other value, null
     * included, leaves both lines as the inflated layout has them.
     */
    public static final String HIDE = "0";
    public static final String MATCH = "1";
    public static final String ALIGN = "2";

    /**
     * Runnable form of checkInputViewLine, which reads the EditText's line count and so needs it
     * laid out.
     */
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkInputViewLine();
        }
    };

    public LabelInputView(Context context) {
        super(context);
        // With no attributes these fields take the same defaults initWithAttr uses; mLabelTextSize
        // stays 0, so initData gives the label a plain TextView's text size.
        mLabelTextColor = getResources().getColor(R.color.nomal_gray_color);
        mInputTextColor = Color.BLACK;
        mEditable = true;
        mInputSingleLine = true;
        initView(context, null);
    }

    public LabelInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LabelInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Only the first call picks the default, so later calls from checkInputViewLine keep the
        // layout it chose; initWithAttr runs after this and can still switch to the multi-line
        // layout.
        if (mCurLayoutId == -1) {
            mCurLayoutId = R.layout.label_input_view_layout;
        }
        mContext = context;
        if (attrs != null) {
            initWithAttr(attrs);
        }

        // Removing the old content lets checkInputViewLine re-run this method to swap layouts;
        // inflating with no parent drops the root's layout params, so they are supplied to
        // addView.
        removeAllViews();
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(mContext).inflate(mCurLayoutId, null);
        ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(rootView, glp);

        // Code below treats the delete and arrow images as optional and checks them for null.
        mDelContentView = (ImageView) findViewById(R.id.iv_quick_del_img_view);

        mTopMatchLineView = findViewById(R.id.line_top_match_parent_label_input_view);
        mTopAlignLineView = findViewById(R.id.line_top_align_label_input_view);
        mBottomMatchLineView = findViewById(R.id.line_bottom_match_label_input_view);
        mBottomAlignLineView = findViewById(R.id.line_bottom_align_label_input_view);

        mLabelView = (TextView) findViewById(R.id.tv_label_label_input_view);
        mLabelView.setText("");

        mInputView = (EditText) findViewById(R.id.et_input_text_label_input_view);
        mInputView.setText("");

        mInputTextView = (TextView) findViewById(R.id.tv_input_text_label_input_view);
        mInputTextView.setText("");

        mNextIndicatorView = (ImageView) findViewById(R.id.iv_arrow_icon_label_input_view);

        initData();
    }

    private void initWithAttr(final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SelectInputViewStyleable);
            mLabelTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_labelTextColor, getResources().getColor(R.color.nomal_gray_color));
            mInputTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_inputTextColor, Color.BLACK);
            // The -1 default is how initData tells a missing attribute from an explicit 0.
            mLabelTextSize = typedArray.getDimensionPixelSize(R.styleable.SelectInputViewStyleable_labelTextSize, -1);
            mInputSingleLine = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_inputSingleLine, true);
            mEditable = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_editable, true);
            mLabelStr = typedArray.getString(R.styleable.SelectInputViewStyleable_labelText);
            mInputStr = typedArray.getString(R.styleable.SelectInputViewStyleable_inputText);
            mInputHint = typedArray.getString(R.styleable.SelectInputViewStyleable_inputHint);
            mLabelLen = typedArray.getInt(R.styleable.SelectInputViewStyleable_labelMinEms, 0);
            mTopLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_topDivideType);
            mBottomLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_bottomDivideType);

            mLargestInputNum = typedArray.getInt(R.styleable.SelectInputViewStyleable_largestInputNum, 0);

            // Set before initView inflates, since initView calls this method first.
            if (!mInputSingleLine) {
                mCurLayoutId = R.layout.label_multi_line_input_view_layout;
            }
            typedArray.recycle();
        }
    }

    private void initData() {
        initListener();

        // Three cases: a positive size is applied in pixels, 0 copies a fresh TextView's default
        // size, and -1 (attribute missing) keeps the layout's size.
        if (mLabelTextSize > 0)
            mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLabelTextSize);
        else if(mLabelTextSize == 0)
            mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, new TextView(mContext).getTextSize());
        mInputTextView.setTextColor(mInputTextColor);
        mInputView.setTextColor(mInputTextColor);
        mLabelView.setTextColor(mLabelTextColor);
        if (!TextUtils.isEmpty(mLabelStr)) {
            mLabelView.setText(mLabelStr);
        }

        if (!TextUtils.isEmpty(mInputStr)) {
            mInputView.setText(mInputStr);
            mInputTextView.setText(mInputStr);
        }
        if (!TextUtils.isEmpty(mInputHint)) {
            mInputView.setHint(mInputHint);
        }

        mInputView.setSingleLine(mInputSingleLine);
        mInputTextView.setSingleLine(mInputSingleLine);
        // The same character limit applies to the EditText and to the read-only TextView; 0 or
        // less means no limit.
        if (mLargestInputNum > 0) {
            mInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mLargestInputNum)});
            mInputTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mLargestInputNum)});
        }
        if (mInputSingleLine) {
            mInputView.setEllipsize(TextUtils.TruncateAt.END);
            mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            mInputView.setMinLines(2);
            mInputView.setGravity(Gravity.TOP | Gravity.LEFT);
            mInputView.setEllipsize(TextUtils.TruncateAt.END);
            mInputTextView.setMinLines(2);
            mInputTextView.setGravity(Gravity.TOP | Gravity.LEFT);
            mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        mInputView.setEnabled(mEditable);
        // Read-only mode shows the TextView instead of the EditText and hides the delete image;
        // the arrow stays in the layout but with zero width and height.
        if (!mEditable) {
            if (mDelContentView != null) {
                mDelContentView.setVisibility(View.GONE);
            }
            mInputView.setVisibility(View.GONE);
            mInputTextView.setVisibility(View.VISIBLE);
            mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
            if (mNextIndicatorView != null) {
                ViewGroup.LayoutParams lp = mNextIndicatorView.getLayoutParams();
                lp.width = 0;
                lp.height = 0;
                mNextIndicatorView.setLayoutParams(lp);
            }
        } else {
            if (mDelContentView != null) {
                // In editable mode the delete image starts visible only when the initial text from
                // the attributes is non-empty.
                if (!TextUtils.isEmpty(mInputStr)) {
                    mDelContentView.setVisibility(View.VISIBLE);
                } else {
                    mDelContentView.setVisibility(View.GONE);
                }
            }
            mInputView.setVisibility(View.VISIBLE);
            mInputView.setEllipsize(TextUtils.TruncateAt.END);
            mInputTextView.setVisibility(View.GONE);
        }
        if (mLabelLen > 0) {
            mLabelView.setMinEms(mLabelLen);
        }
        // Null or unknown divider types change nothing.
        setTopLineType(mTopLineType);
        setBottomLineType(mBottomLineType);
    }

    public void setTopLineType(String type) {
        if (HIDE.equals(type)) {
            mTopMatchLineView.setVisibility(View.GONE);
            mTopAlignLineView.setVisibility(View.GONE);
        } else if (MATCH.equals(type)) {
            mTopMatchLineView.setVisibility(View.VISIBLE);
            mTopAlignLineView.setVisibility(View.GONE);
        } else if (ALIGN.equals(type)) {
            mTopMatchLineView.setVisibility(View.GONE);
            mTopAlignLineView.setVisibility(View.VISIBLE);
        }
    }

    public void setBottomLineType(String type) {
        if (HIDE.equals(type)) {
            mBottomMatchLineView.setVisibility(View.GONE);
            mBottomAlignLineView.setVisibility(View.GONE);
        } else if (MATCH.equals(type)) {
            mBottomMatchLineView.setVisibility(View.VISIBLE);
            mBottomAlignLineView.setVisibility(View.GONE);
        } else if (ALIGN.equals(type)) {
            mBottomMatchLineView.setVisibility(View.GONE);
            mBottomAlignLineView.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field also clears any error set through setError.
                if (TextUtils.isEmpty(s)) {
                    mInputView.setError(null);
                }
                // The delete image shows only for an editable, single-line field that is focused
                // and non-empty; otherwise it is INVISIBLE while editable, which keeps its space,
                // and GONE when read-only.
                if (mEditable && mInputSingleLine && !TextUtils.isEmpty(s) && mDelContentView != null && mInputView.hasFocus()) {
                    mDelContentView.setVisibility(View.VISIBLE);
                } else {
                    if (mDelContentView != null)
                        if (mEditable)
                            mDelContentView.setVisibility(View.INVISIBLE);
                        else
                            mDelContentView.setVisibility(View.GONE);
                }
            }
        });
        mInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus with text shows the delete image when editable, while gaining
                // focus with an empty field leaves it as it is; losing focus hides it the same way
                // afterTextChanged does.
                if (hasFocus) {
                    if (mInputView.getText().length() > 0) {
                        if (mDelContentView != null && mEditable) {
                            mDelContentView.setVisibility(View.VISIBLE);
                        } else if (mDelContentView != null && !mEditable) {
                            mDelContentView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (mDelContentView != null && mEditable)
                        mDelContentView.setVisibility(View.INVISIBLE);
                    else if (mDelContentView != null && !mEditable) {
                        mDelContentView.setVisibility(View.GONE);
                    }
                }
            }
        });
        if (mDelContentView != null) {
            mDelContentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the EditText triggers afterTextChanged, which hides the delete
                    // image and clears the error; focus then returns to the field.
                    mInputView.setText("");
                    mInputTextView.setText("");
                    mInputView.requestFocus();
                }
            });
        }
    }

    private void checkInputViewLine() {
        // getLineCount is 0 before the EditText is laid out, which counts as single-line here.
        // Example: 3 lines under the single-line layout switches to the multi-line one, 1 line
        // under the multi-line layout switches back, and any other case rebuilds nothing.
        int lineCount = mInputView.getLineCount();
        if (lineCount > 1 && mCurLayoutId != R.layout.label_multi_line_input_view_layout) {
            mCurLayoutId = R.layout.label_multi_line_input_view_layout;
            // Re-inflating with null attrs reuses the stored fields, so the new EditText's text
            // comes from mInputStr rather than from what was typed before.
            initView(mContext, null);
        } else if (lineCount <= 1 && mCurLayoutId != R.layout.label_input_view_layout) {
            mCurLayoutId = R.layout.label_input_view_layout;
            initView(mContext, null);
        }
    }

    public int getLabelLen() {
        return mLabelLen;
    }

    public void setLabelLen(int labelLen) {
        this.mLabelLen = labelLen;
        if (mLabelLen != 0 && mLabelView != null) {
            mLabelView.setMinEms(mLabelLen);
        }
    }

    public String getText() {
        if (mInputView != null) {
            // Returns trimmed text; initView always sets mInputView, so the TextView branch is
            // reached only after setInputView(null).
            return mInputView.getText().toString().trim();
        } else if (mInputTextView != null) {
            return mInputTextView.getText().toString().trim();
        } else {
            return null;
        }
    }

    public void setText(String text) {
        if (mInputView != null) {
            // The LengthFilter set in initData applies here, so with a limit of 10 a 15-character
            // text is stored as 10 characters and the cursor goes to 10 rather than past the end
            // at 15.
            mInputView.setText(text);
            // clamp the cursor only when a length limit is set
            if (!TextUtils.isEmpty(text))
                mInputView.setSelection(mLargestInputNum > 0 && text.length() > mLargestInputNum ? mLargestInputNum : text.length());
        }
        // Both views get the text, whichever one is visible.
        if (mInputTextView != null) {
            mInputTextView.setText(text);
        }
    }

    public EditText getInputView() {
        return mInputView;
    }

    /**
     * Only replaces the field: the given EditText is not added to this view, yet getText, setText,
     * setError and setOnTextViewClickListener then act on it.
     */
    public void setInputView(EditText inputView) {
        this.mInputView = inputView;
    }

    public void setOnTextViewClickListener(OnClickListener listener) {
        // Set on both views so clicks are received in editable and read-only mode alike.
        mInputTextView.setOnClickListener(listener);
        mInputView.setOnClickListener(listener);
    }

    public void setError(String msg) {
        mInputView.setError(msg);
    }

    public ImageView getDelContentView() {
        return mDelContentView;
    }

    public TextView getLabelView() {
        return mLabelView;
    }

    public boolean isInputSingleLine() {
        return mInputSingleLine;
    }

    public void setInputSingleLine(boolean inputSingleLine) {
        // Only stores the flag; it takes effect the next time initData runs, for example when
        // checkInputViewLine rebuilds the view.
        mInputSingleLine = inputSingleLine;
    }
}
