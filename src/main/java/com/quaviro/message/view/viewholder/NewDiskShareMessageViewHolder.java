/*
 * Shows a shared-disk link as a bubble with a name, an optional size and an icon chosen by item
 * type, and opens the share's file list when tapped. The tap and the forward menu entry both check
 * shareHasExpired first, which refuses shares sent more than 30 days ago. Forward is also refused
 * for private shares. The long-click menu adds collection and reply, and drops forward when there
 * is no base URL.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.NewDiskShareMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NewDiskShareMessageViewHolder extends MessageOrientationBubbleViewHolder implements View.OnClickListener {
    protected NewDiskShareMessageContent messageContent;
    protected TextView nameView;
    protected TextView sizeView;
    protected ImageView iconView;

    public NewDiskShareMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_new_disk_share, null);
        nameView = contentView.findViewById(R.id.name_view);
        sizeView = contentView.findViewById(R.id.size_view);
        iconView = contentView.findViewById(R.id.icon_view);
        setContentView(contentView);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_inversion_white_content_selector);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (NewDiskShareMessageContent) msgEntity.getMessageContent();
        nameView.setText(messageContent.getShareName());
        // An empty type gets the generic shared-disk icon, "F" picks an icon from the share name,
        // and any other type gets the icon for the name ".dir".
        if(TextUtils.isEmpty(messageContent.getType())) {
            iconView.setImageResource(R.drawable.ic_disk_shared);
        }
        else {
            if("F".equals(messageContent.getType())) {
                iconView.setImageResource(FileUtil.getFileIconByName(messageContent.getShareName()));
            }
            else {
                iconView.setImageResource(FileUtil.getFileIconByName(".dir"));
            }
        }

        // The size row is hidden when the size is missing, zero or negative.
        if(messageContent.getSize() == null || messageContent.getSize() <= 0) {
            sizeView.setVisibility(View.GONE);
        }
        else {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(FileUtil.getFileSize(messageContent.getSize()));
        }
    }

    @Override
    public void onClick(View v) {
        // An expired share shows a toast and opens nothing, so no read state is sent either.
        if(shareHasExpired(msgEntity, true))
            return;

        DiskShareModel shareModel = new DiskShareModel();
        // The share id fills the link, id and shareId fields alike.
        shareModel.setLink(messageContent.getShareId());
        shareModel.setBaseUrl(messageContent.getBaseUrl());
        shareModel.setPassword(messageContent.getPassword());
        shareModel.setShareHref(messageContent.getShareHref());
        shareModel.setId(messageContent.getShareId());
        shareModel.setShareId(messageContent.getShareId());
        Intent intent = ModuleApiManager.getDisk2Api().makeSharedFileListIntent(context, shareModel, true);
        context.startActivity(intent);
        // Read state is sent only after the file list has been started.
        sendReadedWhenReceiver();
    }



    /**
     * 分享是否已经过期
     */
    public static boolean shareHasExpired(DMessageModel msgEntity, boolean hasToast) {
        // The difference is absolute, so a send time in the future counts the same way, and
        // partial days are dropped. A message 30 days and 23 hours old gives 30 and is still
        // valid; one 31 days old gives 31 and has expired. A null message never expires.
        if(msgEntity != null) {
            Calendar sendCalendar = Calendar.getInstance();
            sendCalendar.setTime(msgEntity.getSendTime());
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(new Date());
            // elapsed whole days, also correct across a year boundary
            boolean shareHasExpired = Math.abs(nowCalendar.getTimeInMillis() - sendCalendar.getTimeInMillis()) / (24L * 60 * 60 * 1000) > 30;
            if (shareHasExpired) {
                if (hasToast) {
                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.the_share_has_expired), Toast.LENGTH_SHORT);
                }
                return true;
            }

        }
        return false;
    }

    /**
     * 分享是否为私有
     */
    public static boolean shareByPrivate(DMessageModel msgEntity) {
        // A missing message, empty content, an absent isPrivate key or a parse failure all give
        // false.
        if(msgEntity != null) {
            try {
                String content = msgEntity.getContent();
                if (TextUtils.isEmpty(content))
                    return false;
                JSONObject contentObj = new JSONObject(content);
                return contentObj.has("isPrivate") && contentObj.getBoolean("isPrivate");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // Without a base URL, the forward entry is removed from the menu.
        if (TextUtils.isEmpty(messageContent.getBaseUrl()))
            result.remove(getLongClickMenuForward());
        result.add(getLongClickMenuCollection());
        result.add(getLongClickMenuReply());
        return result;
    }



    @Override
    protected void onContextMenuItemClick(String text) {

        // A refused forward returns before the inherited handling. An allowed forward skips the
        // collection branch and reaches super.
        if (getLongClickMenuForward().equals(text)) {
            if(shareHasExpired(msgEntity, true))
                return;

            if(shareByPrivate(msgEntity)) {
                BaseApplication.Instance.postToast(UITools.getLocaleTextResource(com.quaviro.sled.messagecenter.R.string.private_not_allowed_to_forwarded), Toast.LENGTH_SHORT);
                return;
            }

        }

        if(text.equals(getLongClickMenuCollection())) {
            // Saves the message to the collection service with its sender details and its raw
            // content unchanged.
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            collectionModel.setContentType(7);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        } else {
            super.onContextMenuItemClick(text);
        }
    }

    /**
     * These four overrides change the inherited read-status text to wording about received files.
     */
    @Override
    protected String getReadedString() {
        return UITools.getString(R.string.received_file);
    }

    @Override
    protected String getUnreadedString() {
        return UITools.getString(R.string.not_received_file);
    }

    @Override
    protected String getAllReadedString() {
        return UITools.getString(R.string.all_received_file);
    }

    @Override
    protected String getUnreadedPersonCountString() {
        return UITools.getString(R.string.not_received_person_count);
    }
}
