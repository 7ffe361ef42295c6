/*
 * Lets the user edit a filter model and hands it back to the caller. The model comes from the
 * "filterModel" extra, or is a new one if that extra is absent. It is the one state that every
 * listener changes, and setViews redraws all fields from it after each change. The category is
 * picked by opening UnityFilterTypeListFragment, passing the type code in "value" and reading it
 * back from "value". Start and end dates come from picker dialogs, and reset puts a new model in
 * place. Confirming runs check and returns the model as the "value" extra with RESULT_OK; back
 * returns RESULT_CANCELED with no data.
 */
package com.quaviro.sled.unitytodo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.DatetimePickerView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Date;

public class UnityFilterFragment extends CMBaseFragment{
    /**
     * Reset replaces this object, so every listener reads the field at the moment it runs rather
     * than holding on to one model.
     */
    protected UnityFilterModel mUnityFilterModel;

    protected View okView;
    protected EditText keywordView;
    protected View categoryLayout;
    protected TextView categoryView;
    protected View startTimeLayout;
    protected TextView startTimeView;
    protected View endTimeLayout;
    protected TextView endTimeView;
    protected View resetView;

    public UnityFilterFragment() {}

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Falls back to a default model when the caller passed none, so later code here works on a
        // non-null model.
        mUnityFilterModel = (UnityFilterModel) getIntent().getSerializableExtra("filterModel");
        if (mUnityFilterModel == null){
            mUnityFilterModel = new UnityFilterModel();
        }

        return inflater.inflate(R.layout.unity_filter_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the inflated views from the model; setViews needs the view fields that initViews
        // binds.
        if (mUnityFilterModel != null){
            setViews();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        okView = findViewById(R.id.ok_view);
        keywordView = (EditText) findViewById(R.id.keyword_view);
        categoryLayout = findViewById(R.id.category_layout);
        categoryView = (TextView) findViewById(R.id.category_view);
        startTimeLayout = findViewById(R.id.start_time_layout);
        startTimeView = (TextView) findViewById(R.id.start_time_view);
        endTimeLayout = findViewById(R.id.end_time_layout);
        endTimeView = (TextView) findViewById(R.id.end_time_view);
        resetView = findViewById(R.id.reset_view);
    }

    /**
     * Redraws every field from mUnityFilterModel and is called after each change so the screen
     * matches the model. A null start or end time shows the localized "select" label instead of a
     * date.
     */
    private void setViews(){
        keywordView.setText(mUnityFilterModel.getKeyword());
        // Puts the cursor after the restored keyword; this step is skipped when the keyword is
        // empty.
        if(keywordView.getText().toString().length() > 0)
            keywordView.setSelection(keywordView.getText().length());

        categoryView.setText(mUnityFilterModel.getTypeName());
        // Keeps the type code as the view's tag next to the displayed name.
        categoryView.setTag(mUnityFilterModel.getType());

        if (mUnityFilterModel.getStartTime() == null){
            startTimeView.setText(UITools.getLocaleTextResource(R.string.select));
        }else{
            String timeStr = AppGlobal.sdf2.format(mUnityFilterModel.getStartTime());
            startTimeView.setText(timeStr);
        }

        if (mUnityFilterModel.getEndTime() == null){
            endTimeView.setText(UITools.getLocaleTextResource(R.string.select));
        }else{
            String timeStr = AppGlobal.sdf2.format(mUnityFilterModel.getEndTime());
            endTimeView.setText(timeStr);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back drops all edits: the caller gets RESULT_CANCELED and no intent, so its own
                // filter is unchanged.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // The keyboard shows a Done action.
        keywordView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keywordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes into whichever model the field holds at that moment, including one made
                // by reset, because the setText in setViews also fires this watcher.
                mUnityFilterModel.setKeyword(s.toString());
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If validation fails the screen stays open; check has already shown the toast.
                if(!check()) return;
                InputMethodManager.hideSoftInputFromWindow();

                // Copies the field text once more just before returning, so the returned keyword
                // equals what is on screen.
                mUnityFilterModel.setKeyword(keywordView.getText().toString());

                Intent intent = new Intent();
                // The result goes out under "value", a different key from the "filterModel" key
                // read on entry.
                intent.putExtra("value", mUnityFilterModel);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the type list with the current code. On RESULT_OK the chosen code is
                // stored (0 if the extra is missing) and the screen is redrawn; a cancel leaves
                // the model as it was.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), UnityFilterTypeListFragment.class);
                intent.putExtra("value", mUnityFilterModel.getType());
                startActivityForResult(intent, baseActivity.new ActivityResultAction(){
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK) {
                            int unityFilterType = data.getIntExtra("value", 0);
                            mUnityFilterModel.setType(unityFilterType);
                            setViews();
                        }
                    }
                });
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the stored start time, or at the current time when none is
                // set.
                final DatetimePickerView datetimePickerView = new DatetimePickerView(getContext(), mUnityFilterModel.getStartTime() == null ? new Date() : mUnityFilterModel.getStartTime(), AppGlobal.sdf2);

                CommonDialog2.Builder builder = new CommonDialog2.Builder(getContext());
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                // Any button closes the dialog; the negative button matches no
                                // case below, so it changes nothing.
                                dialog.dismiss();

                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE: {
                                        try {
                                            Date selectedDate = datetimePickerView.getSelectedDate();
                                            // Formats the picked date with sdf2, appends a
                                            // 00:00:00 time and reparses the result with sdf1, so
                                            // the stored start has that fixed time and not the
                                            // picker's. If parsing fails, the error is printed and
                                            // the old start time stays.
                                            mUnityFilterModel.setStartTime(AppGlobal.sdf1.parse(AppGlobal.sdf2.format(selectedDate) + " 00:00:00"));
                                            setViews();
                                        } catch (Exception e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                    break;

                                    case AlertDialog.BUTTON_NEUTRAL:{
                                        // The neutral clear button removes the lower bound, and
                                        // the view goes back to the "select" label.
                                        mUnityFilterModel.setStartTime(null);
                                        setViews();
                                    }
                                }
                            }
                        })
                        .setPositiveButton(UITools.getLocaleTextResource(R.string.ok))
                        .setNegativeButton(UITools.getLocaleTextResource(R.string.cancel))
                        .setNeutralButton(UITools.getLocaleTextResource(R.string.clear_up))
                        .setView(datetimePickerView)
                        .setTitle(UITools.getLocaleTextResource(R.string.start_time))
                        .create()
                        .show();
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start picker, but it reads the end time.
                final DatetimePickerView datetimePickerView = new DatetimePickerView(getContext(), mUnityFilterModel.getEndTime() == null ? new Date() : mUnityFilterModel.getEndTime(), AppGlobal.sdf2);

                CommonDialog2.Builder builder = new CommonDialog2.Builder(getContext());
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                dialog.dismiss();

                                switch (which) {
                                    case android.app.AlertDialog.BUTTON_POSITIVE: {
                                        try {
                                            Date selectedDate = datetimePickerView.getSelectedDate();
                                            // The end time gets 23:59:59, so a one-day range
                                            // passes check: picking the same day twice gives a
                                            // start at 00:00:00 and an end at 23:59:59, and
                                            // start.before(end) is true.
                                            mUnityFilterModel.setEndTime(AppGlobal.sdf1.parse(AppGlobal.sdf2.format(selectedDate) + " 23:59:59"));
                                            setViews();
                                        } catch (Exception e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                    break;
                                    case AlertDialog.BUTTON_NEUTRAL:{
                                        // Removes the upper bound.
                                        mUnityFilterModel.setEndTime(null);
                                        setViews();
                                    }
                                }
                            }
                        })
                        .setPositiveButton(UITools.getLocaleTextResource(R.string.ok))
                        .setNegativeButton(UITools.getLocaleTextResource(R.string.cancel))
                        .setNeutralButton(UITools.getLocaleTextResource(R.string.clear_up))
                        .setView(datetimePickerView)
                        .setTitle(UITools.getLocaleTextResource(R.string.end_time))
                        .create()
                        .show();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole model instead of clearing its fields, so the keyword, type
                // and times all come from UnityFilterModel(0); earlier edits stay on the discarded
                // object.
                mUnityFilterModel = new UnityFilterModel(0);
                setViews();
            }
        });
    }

    /**
     * Returns false and shows a toast only when both times are set and start is not strictly
     * before end, so equal times are rejected; a missing bound passes. Example: if start is a
     * later day than end, 00:00:00 of that later day is after the end's 23:59:59, and the method
     * returns false.
     */
    protected boolean check(){
        if (mUnityFilterModel != null){
            if (mUnityFilterModel.getStartTime() != null && mUnityFilterModel.getEndTime() != null &&
                    !mUnityFilterModel.getStartTime().before(mUnityFilterModel.getEndTime())){
                Toast.makeText(getContext(), R.string.endtime_must_more_than_starttime, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }
}
