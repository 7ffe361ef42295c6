package com.quaviro.sled.dao;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.util.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads and changes the stored chat messages (the new_message table) for the message center.
 */
public class MessageOperateApi {

    /** Told of each read notice that has to be sent (the message service saves and sends it). */
    public static Method.Action1<MessageReadedInstructModel> messageReadedInstructAddedListener;

    private static MessageModel toAAModel(DMessageModel msg) {
        return msg == null ? null : msg.toAAModel();
    }

    public static MessageModel getMessageByMsgId(String msgId) {
        return toAAModel(DMessageModel.getById(msgId));
    }

    /** The newest visible message of the conversation that is read, or null. */
    public static MessageModel getLastReadedVisibleMessage(String talkWithId) {
        return toAAModel(new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_visible.eq(true))
                .and(DMessageModel_Table.is_read.eq(true))
                .orderBy(DMessageModel_Table.send_time, false)
                .querySingle());
    }

    /** The oldest unread message the user received in the conversation, or null. */
    public static MessageModel getFirstUnreadedMessage(String talkWithId) {
        return toAAModel(new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_visible.eq(true))
                .and(DMessageModel_Table.is_read.eq(false))
                .and(DMessageModel_Table.is_received.eq(true))
                .orderBy(DMessageModel_Table.send_time, true)
                .querySingle());
    }

    /** The send time (ms) of the newest message of the conversation, 0 when it has none. */
    public static long getMaxTime(String talkWithId) {
        DMessageModel msg = new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .orderBy(DMessageModel_Table.send_time, false)
                .querySingle();
        return msg == null || msg.getSendTime() == null ? 0 : msg.getSendTime().getTime();
    }

    /** The number of unread messages of the conversation that count as unread. */
    public static int getUnreadByTalkWithId(String talkWithId) {
        return (int) new Select(com.raizlabs.android.dbflow.sql.language.Method.count()).from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_read.eq(false))
                .and(DMessageModel_Table.is_received.eq(true))
                .and(DMessageModel_Table.is_count_unread.eq(true))
                .count();
    }

    /** Marks every message read. */
    public static void setDataReaded() {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.is_read.eq(true))
                .where(DMessageModel_Table.is_read.eq(false)).execute();
    }

    /** Messages still marked as sending (when the app stopped) are marked failed. */
    public static void setInitDataStatusSendFailed() {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.send_status.eq(BaseMessageModel.MSG_SEND_STATUS_FAIL))
                .where(DMessageModel_Table.send_status.eq(BaseMessageModel.MSG_SEND_STATUS_SENDING)).execute();
    }

    public static void setTargetTalkWithIdDataReaded(String talkWithId) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.is_read.eq(true))
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_read.eq(false)).execute();
    }

    /** Marks read the messages of the conversation sent up to time (ms). */
    public static void setTargetTalkWithIdDataReadedWithTime(String talkWithId, long time) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.is_read.eq(true))
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_read.eq(false))
                .and(DMessageModel_Table.send_time.lessThanOrEq(new Date(time))).execute();
    }

    public static void updateMsgContent(MessageModel msg) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.content.eq(msg.getContent()))
                .where(DMessageModel_Table.msg_id.eq(msg.getMsgId())).execute();
    }

    public static void updateMsgKeyword(MessageModel msg) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.keyword.eq(msg.getKeyword()))
                .where(DMessageModel_Table.msg_id.eq(msg.getMsgId())).execute();
    }

    public static void updateMsgSendStatus(String msgId, int sendStatus) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.send_status.eq(sendStatus))
                .where(DMessageModel_Table.msg_id.eq(msgId)).execute();
    }

    public static void updateMsgSendTime(MessageModel msg) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.send_time.eq(new Date(msg.getSendTime())))
                .where(DMessageModel_Table.msg_id.eq(msg.getMsgId())).execute();
    }

    /** A conversation's name changed (a group was renamed): its messages take the new name. */
    public static void updateMsgTalkWithName(String talkWithId, String talkWithName) {
        new Update<>(DMessageModel.class).set(DMessageModel_Table.talk_with_name.eq(talkWithName))
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId)).execute();
    }

    /**
     * The user read these messages here: their sender is told, one read notice per conversation
     * listing the messages, through messageReadedInstructAddedListener (cmd 1 is left to
     * delete-after-read messages, whose notice makes the receiver delete them).
     */
    public static void handleMessageReadedListenerWithMsgs(List<DMessageModel> msgs) {
        if (msgs == null || msgs.isEmpty() || messageReadedInstructAddedListener == null)
            return;
        Map<String, List<DMessageModel>> byTalk = new LinkedHashMap<>();
        for (DMessageModel msg : msgs) {
            if (msg == null || msg.getTalkWithId() == null)
                continue;
            List<DMessageModel> list = byTalk.get(msg.getTalkWithId());
            if (list == null) {
                list = new ArrayList<>();
                byTalk.put(msg.getTalkWithId(), list);
            }
            list.add(msg);
        }
        for (List<DMessageModel> list : byTalk.values()) {
            StringBuilder ids = new StringBuilder();
            StringBuilder types = new StringBuilder();
            for (DMessageModel msg : list) {
                if (ids.length() > 0) {
                    ids.append(',');
                    types.append(',');
                }
                ids.append(msg.getMsgId());
                types.append(msg.getMsgType());
            }
            DMessageModel last = list.get(list.size() - 1);
            MessageReadedInstructModel instruct = new MessageReadedInstructModel();
            instruct.setMsgId(UUID.randomUUID().toString());
            instruct.setReadMsgIds(ids.toString());
            instruct.setReadMsgTypes(types.toString());
            instruct.setTalkWithId(last.getTalkWithId());
            instruct.setTalkWithType(last.getTalkWithType());
            instruct.setMsgSendToId(last.getFromId());
            instruct.setMsgSendToName(last.getFromName());
            instruct.setMsgSendToType(last.getFromType());
            instruct.setMsgSendToCompany(last.getFromCompany());
            instruct.setLastSendTime(last.getSendTime() == null ? 0 : last.getSendTime().getTime());
            messageReadedInstructAddedListener.invoke(instruct);
        }
    }
}
