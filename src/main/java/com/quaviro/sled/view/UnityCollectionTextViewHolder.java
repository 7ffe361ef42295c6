/*
 * Shows a collected text item in a RecyclerView row. setModel casts the content to
 * TextCollectionContent, fills the header and sets the ellipsized text. initialize, run from the
 * constructor, finds the views and installs both handlers. A tap opens
 * UnityCollectionDetailFragment with the model and fires the delete callback if that screen
 * returns RESULT_CODE_DELETE. A long press offers share to chat, copy and delete. The handlers
 * read the model field when the event happens, so they act on whichever model was bound last.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.UnityCollectionDetailFragment;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.TextCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

import java.util.Objects;

public class UnityCollectionTextViewHolder extends RecyclerView.ViewHolder implements UnityCollectionFragment.IUnityCollectionViewHolder {

    protected Context context;
    protected EllipsizedTextView contentView;
    protected UnityCollectionViewHolderHeader header;
    protected UnityCollectionModel model;
    protected TextCollectionContent textCollectionContent;
    protected Method.Action onDeleteMenuClickListener;

    public UnityCollectionTextViewHolder(Context context) {
        this(LayoutInflater.from(context).inflate(R.layout.unity_collection_text_view_holder, null));
    }

    public UnityCollectionTextViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        initialize();
    }

    /**
     * The tap and long-press handlers are installed here, so an override that skips super leaves
     * the row without them.
     */
    protected void initialize() {
        contentView = (EllipsizedTextView) itemView.findViewById(R.id.content_view);
        header = new UnityCollectionViewHolderHeader(itemView);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a BaseActivity. requireNonNull fails early with
                // NullPointerException instead of failing inside the inner-class creation that
                // needs the activity as its enclosing instance.
                BaseActivity baseActivity = (BaseActivity) context;
                Intent intent = NormalFragmentActivity.makeIntent(context, UnityCollectionDetailFragment.class);
                // The whole bound model travels to the detail screen as the "model" extra.
                intent.putExtra("model", model);
                baseActivity.startActivityForResult(intent,
                        Objects.requireNonNull(baseActivity).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                // Only the delete result is acted on. Every other result code is
                                // ignored.
                                if (resultCode == UnityCollectionDetailFragment.RESULT_CODE_DELETE) {
                                    if (onDeleteMenuClickListener != null)
                                        onDeleteMenuClickListener.invoke();
                                }
                            }
                        });
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fixed menu of three entries. The handler still matches by label, not by
                // position.
                final String[] items = new String[]{UITools.getLocaleTextResource(R.string.share_to_chat), UITools.getLocaleTextResource(R.string.copy), UITools.getLocaleTextResource(R.string.delete)};
                new CommonPopupWindow(CMBaseApplication.Instance)
                        .showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                            @Override
                            public void itemClick(int position) {
                                String text = items[position];
                                if (text.equals(UITools.getLocaleTextResource(R.string.share_to_chat))) {
                                    // Sharing and copying use model.getContent(), not the text
                                    // from textCollectionContent that the row displays.
                                    ModuleApiManager.getMsgCenterApi().shareTextToChat(context, model.getContent());
                                } else if (text.equals(UITools.getLocaleTextResource(R.string.copy))) {
                                    // Puts the content on the clipboard as plain text, then
                                    // confirms with a short toast.
                                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(model.getContent());
                                    Toast.makeText(context, R.string.copied_to_the_clipboard, Toast.LENGTH_SHORT).show();
                                } else if (text.equals(UITools.getLocaleTextResource(R.string.delete))) {
                                    if (onDeleteMenuClickListener != null)
                                        onDeleteMenuClickListener.invoke();
                                }
                            }
                        });

                return true;
            }
        });
    }

    public void setModel(UnityCollectionModel model) {
        this.model = model;
        // Throws ClassCastException if the model's content is not text.
        textCollectionContent = (TextCollectionContent) model.getCollectionContent();
        header.setModel(model);

        // The text view is an EllipsizedTextView, so long text may be shortened on screen. The
        // full model still goes to the detail screen on tap.
        contentView.setText(textCollectionContent.getText());
    }

    public UnityCollectionModel getModel() {
        return model;
    }

    /**
     * May be null, in which case neither Delete in the menu nor a delete result from the detail
     * screen does anything.
     */
    public void setOnDeleteMenuClickListener(Method.Action onDeleteMenuClickListener) {
        this.onDeleteMenuClickListener = onDeleteMenuClickListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }

    public void setOnLongClickListener(View.OnLongClickListener  listener) {
        this.itemView.setOnLongClickListener(listener);
    }
}
