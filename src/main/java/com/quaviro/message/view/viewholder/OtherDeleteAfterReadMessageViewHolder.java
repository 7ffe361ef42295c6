/*
 * Shows a delete-after-read message as a bubble that must be tapped to read. A tap records the
 * message as read locally, sends a read receipt and opens it in DeleteAfterReadMessageFragment.
 * When that screen returns, the message is deleted after one second. Menu and select modes are
 * off, and forward is removed from the context menu.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.view.View;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.message.view.fragment.DeleteAfterReadMessageFragment;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DeleteAfterReadMessageModel;
import com.quaviro.sled.msgctr.MessageHelper;

import java.util.List;
import java.util.Objects;

public class OtherDeleteAfterReadMessageViewHolder extends MessageOrientationViewHolder {
    public OtherDeleteAfterReadMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = layoutInflater.inflate(R.layout.chat_msg_other_delete_after_read, null);
        setContentView(view);
        view.setOnLongClickListener(new DefaultLongClickListener());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                read();
            }
        });
    }

    @Override
    protected boolean canOpenMenuMode() {
        return false;
    }

    @Override
    protected boolean canOpenSelectMode() {
        return false;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> menuItemList = super.getContextMenuItemList();
        // Forward is removed from whatever items the parent menu offers.
        menuItemList.remove(getLongClickMenuForward());
        return menuItemList;
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
    }

    /**
     * The local read record is saved and the receipt is sent before the viewer opens. The context
     * must be a BaseActivity for both the cast and the result callback.
     */
    protected void read() {
        DeleteAfterReadMessageModel deleteAfterReadMessageModel = new DeleteAfterReadMessageModel();
        deleteAfterReadMessageModel.setMsgId(msgEntity.getMsgId());
        deleteAfterReadMessageModel.save();
        MessageHelper.sendRecReceiptReadedInstruct(msgEntity);
        BaseActivity baseActivity = (BaseActivity) context;
        Intent intent = NormalFragmentActivity.makeIntent(context, DeleteAfterReadMessageFragment.class);
        intent.putExtra("msg", msgEntity);
        // The callback ignores the result code, so the message is deleted however the viewer was
        // closed.
        baseActivity.startActivityForResult(intent, Objects.requireNonNull(baseActivity).new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                BaseApplication.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        deleteMessage();
                    }
                }, 1000);
            }
        });
    }
}
