/*
 * Shows one saved collection item that arrives as the serializable "model" extra of the host
 * intent. It displays the source's avatar and name, the time it was collected, and the content.
 * Expressions in the content are converted and spans are parsed, so the text is clickable and can
 * be selected. The option view opens an action sheet with share, copy and delete. Delete does not
 * remove anything here: it only sets RESULT_CODE_DELETE and closes the screen. onViewCreated fills
 * views that initViews must already have bound.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.SpannableStringHelper;

public class UnityCollectionDetailFragment extends CMBaseFragment {

    /**
     * Result code set when the user picks delete; no intent data goes with it.
     */
    public static final int RESULT_CODE_DELETE = 5;

    protected View backView;
    protected View optionView;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView contentView;
    protected SpannableStringHelper spannableStringHelper;
    protected UnityCollectionModel model;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_collection_detail_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        dateView = (TextView) findViewById(R.id.date_view);
        contentView = (TextView) findViewById(R.id.content_view);

        // LinkMovementMethod is what makes the clickable spans built in onViewCreated respond to
        // taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreViewClick();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here because it needs the context, before the content is parsed below.
        spannableStringHelper = new SpannableStringHelper(getContext());

        // The "model" extra is required; without it, the next line fails on a null model.
        model = (UnityCollectionModel) getIntent().getSerializableExtra("model");
        ModuleApiManager.getContactApi().setAvatar(photoView,model.getSourceType(), model.getSourceId(), model.getSourceName());
        nameView.setText(model.getSourceName());
        // DateUtil formats the creation date, and the result fills the placeholder in the
        // collect_time string.
        dateView.setText(UITools.getString(R.string.collect_time, DateUtil.displayTimeNew(model.getCreatedDate())));
        
        // Order matters: expressions are converted first, and the span helper then parses that
        // result, not the raw content.
        CharSequence s = ExpressionsFactory.getInstance().parseExpressionsOfContent(model.getContent());
        s = spannableStringHelper.parse(s);
        contentView.setText(s);
        
        // 设置文字可选中复制
        contentView.setTextIsSelectable(true);
    }

    protected void onMoreViewClick() {
        final ActionSheet actionSheet = new ActionSheet(getContext());
        // The labels are in display order, so the index passed to invoke is 0 for share, 1 for
        // copy and 2 for delete.
        actionSheet.show(new String[]{UITools.getLocaleTextResource(R.string.share_to_chat), UITools.getLocaleTextResource(R.string.copy), UITools.getLocaleTextResource(R.string.delete)}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                // The sheet is closed before any choice is carried out, including the delete
                // choice that finishes the screen.
                actionSheet.hide();

                switch (index){
                    case 0:
                        // Shares the raw content string, not the rendered text with expressions
                        // and spans.
                        ModuleApiManager.getMsgCenterApi().shareTextToChat(UnityCollectionDetailFragment.this.getContext(), model.getContent());
                        break;
                    case 1:
                        {
                            // Uses the older android.text.ClipboardManager; setText copies the raw
                            // content as plain text.
                            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(UnityCollectionDetailFragment.this.model.getContent());
                            Toast.makeText(getContext(), R.string.copied_to_the_clipboard, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    case 2:
                        // Only reports the choice to the caller and closes; the item itself is not
                        // deleted here.
                        setResult(RESULT_CODE_DELETE);
                        finish();
                        break;
                }
            }
        });
    }
}
