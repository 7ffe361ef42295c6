/*
 * Shows a message that asks for a read receipt and keeps its text hidden until the user taps it. A
 * tap runs read(), which marks the message played and saves it, then schedules an adapter refresh.
 * It also moves a last-message refresh and a read instruction onto a computation thread and shows
 * the full text through the adapter. The long-press menu is the inherited one without Forward, and
 * the holder opts out of menu and select modes.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.ChatConversationManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class OtherRecReceiptMessageViewHolder extends MessageOrientationViewHolder {

    public OtherRecReceiptMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView,adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View view = layoutInflater.inflate(R.layout.chat_msg_other_rec_receipt, null);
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
    protected List<String> getContextMenuItemList() {
        List<String> menuItemList = super.getContextMenuItemList();
        // List.remove(Object) leaves the list unchanged if the superclass did not add a Forward
        // item.
        menuItemList.remove(getLongClickMenuForward());
        return menuItemList;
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
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
    }

    /**
     * The played flag is saved before the refresh is posted, so the rebind 500 ms later reads the
     * updated state.
     */
    protected void read() {
        msgEntity.setPlayed(true);
        msgEntity.save();
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        }, 500);

        // just(true) with observeOn(computation) runs the conversation refresh and the read
        // instruction off the main thread. The returned Disposable is not kept, so the task runs
        // once per tap.
        Observable.just(true)
                .observeOn(Schedulers.computation())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        ChatConversationManager.getInstance().refreshLastMessage(msgEntity.getTalkWithId());
                        MessageHelper.sendRecReceiptReadedInstruct(msgEntity);
                    }
                });
        // A text content gives its own text; any other content type falls back to the raw content
        // string of the message.
        CharSequence text = null;
        if(msgEntity.getMessageContent() instanceof TextMessageContent){
            TextMessageContent messageContent = (TextMessageContent)msgEntity.getMessageContent();
            text = messageContent.getText();
        }
        else {
            text = msgEntity.getContent();
        }

        adapter.showFullTxt(contentView, text);
    }
}
