/*
 * Shows a warning row and a button. After the user confirms in a dialog, clearAll() runs on a
 * worker thread. It deletes every stored message row, removes each conversation, broadcasts a
 * message-center update and sends the server a clean request. Finally it toasts on the UI thread.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.link.send.CleanServerMsgSendPackage;
import com.raizlabs.android.dbflow.sql.language.Delete;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes all chat messages on this device, empties the conversation list and tells the server to drop what it keeps.
 */
public class ClearChatMsgFragemnt extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "清空聊天记录";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        createRow(context, list, "将删除本机所有聊天记录", null, null);
        createButton(context, list, "清空聊天记录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity2())
                        .setMessage("确定清空所有聊天记录吗？")
                        .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAll();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        return scroll[0];
    }

    protected void clearAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The steps run in order inside one try, so an exception skips every later step.
                // For example, a failed database delete means the server is never asked to clean,
                // while the toast below still shows.
                try {
                    // Removes all DMessageModel rows in one delete that has no condition.
                    new Delete().from(DMessageModel.class).execute();
                    // Copies the manager's conversations into a new list first, and deletes each
                    // conversation by its talkWithId while walking that copy.
                    List<DChatConversationModel> conversations = new ArrayList<DChatConversationModel>(ChatConversationManager.getInstance().copy2());
                    for (DChatConversationModel model : conversations) {
                        ChatConversationManager.getInstance().deleteMessage(model.getTalkWithId());
                    }
                    // Lets screens showing the message center refresh once the local data is gone.
                    BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));
                    // the server drops the messages it still keeps for this user
                    MessageService.getClient().sendPackage(new CleanServerMsgSendPackage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("聊天记录已清空");
                    }
                });
            }
        }).start();
    }
}
