/*
 * Models one chat message row and the DBFlow queries over the message table: lookup by id, the
 * visible messages of a conversation, keyword search globally or within a conversation, the oldest
 * unread message and bulk read marking. For logic shared with MessageModel, initTalkWith and
 * refreshByMessageContent convert the message with toAAModel, call into that model or
 * BaseMessageModel, and copy the results back; no method here saves the row. Typed content is
 * parsed lazily from content into a transient cache that refresh, clone and
 * refreshByMessageContent reset or replace. Read-receipt counts stay -1 until
 * refreshRecReceiptCount queries DReadReceiptMessage.
 */
package com.quaviro.sled.model;

import com.quaviro.sled.db.SqlUtils;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.model.message.MessageContentFactory;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/**
 * A chat message stored in the new_message table (DMessageModel_Adapter maps the columns; the
 * field names are the column names, as in the message JSON of the server).
 */
public class DMessageModel extends BaseModel implements Serializable, Cloneable, Comparable<DMessageModel> {
    /**
     * Lookup key of getById, setReaded and the IN query of getTalkWithIdListWithMsgIdList, and the
     * tie-breaker in compareTo.
     */
    protected String msg_id;

    protected String from_id;

    protected String from_name;

    protected int from_type;

    protected String to_id;

    protected String to_name;

    protected int to_type;

    protected int msg_type;

    /**
     * Sort key of every ordered query here and of compareTo; a null value counts as 0 in compareTo
     * and in toAAModel.
     */
    protected Date send_time;

    protected String content;

    /**
     * A long, unlike send_time, and copied unchanged into MessageModel.
     */
    protected long created_time;

    protected String talk_with_company;

    /**
     * Conversation key: delete, getOldestUnreadMsg and the per-conversation queries filter on it,
     * and initTalkWith fills it.
     */
    protected String talk_with_id;

    protected String talk_with_name;

    protected int talk_with_type;

    /**
     * Starts false for every new message, the user's own included.
     */
    protected boolean is_read = false;

    /**
     * New messages start as sending; initHistory moves them to MSG_SEND_STATUS_SUCCESS.
     */
    protected int send_status = BaseMessageModel.MSG_SEND_STATUS_SENDING;

    protected boolean is_received;

    /**
     * The text both search queries match with LIKE; refreshByMessageContent rebuilds it from the
     * content.
     */
    protected String keyword;

    protected String file_path;

    protected String thumbnail_path;

    protected boolean is_voice_played;

    protected int receipt_status;

    protected String from_company;

    protected String to_company;

    /**
     * Defaults to true. Hidden rows are left out of the visible and search queries, but count
     * still counts them and delete still removes them.
     */
    protected boolean is_visible = true;

    /**
     * Defaults to true; initHistory clears it.
     */
    protected boolean is_count_unread = true;

    protected boolean is_need_read_receipt;

    protected boolean is_delete_after_read;

    protected String at_user_ids;

    protected String to_device_types;

    /**
     * An int state rather than a boolean, read through getReadOnScreen or getIsReadOnScreen.
     */
    protected int is_readed_on_screen;

    protected String reply_msg_id;

    protected boolean is_hint_4_old_client = true;

    /**
     * Held as a JSONObject; toAAModel passes it on as its toString text, or null.
     */
    protected JSONObject local_extra_info;

    protected String encrypted_content;

    /**
     * Transient, so Java serialization drops it, but toAAModel still copies it, and isResend, into
     * the MessageModel.
     */
    protected transient boolean isOffLineMsg;

    protected transient boolean isResend;

    /**
     * -1 means not counted yet; refreshRecReceiptCount sets the real number and refresh puts it
     * back to -1.
     */
    protected transient int recReceiptReadedCount = -1;

    protected transient int recReceiptUnreadedCount = -1;


    /**
     * Cache of the parsed content. Being transient, it is null after deserialization, so that copy
     * parses again on first use.
     */
    private transient MessageContent messageContent;

    /**
     * A null id returns null without a query.
     */
    public static DMessageModel getById(String msgId) {
        if (msgId == null)
            return null;
        return new Select().from(DMessageModel.class).where(DMessageModel_Table.msg_id.eq(msgId)).querySingle();
    }

    /** The number of stored messages. */
    public static long count() {
        // Counts every row, hidden ones included.
        return new Select(Method.count()).from(DMessageModel.class).count();
    }

    /** Deletes every message of a conversation. */
    public static void delete(String talkWithId) {
        // Removes the rows with that talk_with_id across every talk_with_type and visibility.
        new Delete().from(DMessageModel.class).where(DMessageModel_Table.talk_with_id.eq(talkWithId)).execute();
    }

    /** The newest message by send time, or null. */
    public static DMessageModel getLastMsg() {
        // Descending send_time makes the first row the newest. An empty table gives null, and rows
        // with a NULL send_time sort last in SQLite's descending order.
        return new Select().from(DMessageModel.class).orderBy(DMessageModel_Table.send_time, false).querySingle();
    }

    /** The oldest received message of a conversation that is still unread, or null. */
    public static DMessageModel getOldestUnreadMsg(String talkWithId) {
        // Ascending send_time makes querySingle return the oldest match. Without the is_received
        // filter, the user's own messages, whose is_read starts false, would qualify.
        return new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_read.eq(false))
                .and(DMessageModel_Table.is_received.eq(true))
                .orderBy(DMessageModel_Table.send_time, true)
                .querySingle();
    }

    /**
     * One row per conversation with visible messages whose keyword holds the search text, the
     * conversation with the newest match first: talk_with_id, count (matching messages) and
     * send_time (of the newest match), as the global message search reads them.
     */
    public static Where<DMessageModel> getSearchQuery(String searchValue) {
        // Example: conversation A matches at 10:00 and 12:00 and B at 11:00, giving A with count 2
        // and send_time 12:00 ahead of B with count 1 and 11:00. The alias reuses the name
        // send_time, and SQLite resolves an ORDER BY name to a result alias first, so the ordering
        // uses the MAX value.
        return new Select(DMessageModel_Table.talk_with_id, selected("COUNT(*)", "count"), selected("MAX(`send_time`)", "send_time"))
                .from(DMessageModel.class)
                .where(DMessageModel_Table.is_visible.eq(true))
                .and(DMessageModel_Table.keyword.like(SqlUtils.formatFuzzySearch(searchValue)))
                .groupBy(DMessageModel_Table.talk_with_id)
                .orderBy(DMessageModel_Table.send_time, false);
    }

    /** An SQL expression selected under a column name of its own. */
    private static Property<Object> selected(final String sql, final String name) {
        // Overrides getQuery so the raw SQL goes into the select list under a backquoted alias,
        // for example "COUNT(*) AS `count`". The text is inserted verbatim, so only fixed SQL
        // fragments belong here.
        return new Property<Object>(DMessageModel.class, name) {
            @Override
            public String getQuery() {
                return sql + " AS `" + name + "`";
            }
        };
    }

    /** Visible messages of one conversation whose keyword holds the search text, newest first. */
    public static Where<DMessageModel> getSearchQuery(int talkWithType, String talkWithId, String searchValue) {
        // Reuses the conversation and visibility filters and the newest-first order, adding only
        // the keyword match.
        return getVisibleQueryOrderBy(talkWithType, talkWithId)
                .and(DMessageModel_Table.keyword.like(SqlUtils.formatFuzzySearch(searchValue)));
    }

    /** The conversations (talk_with_id) the given messages belong to, each once. */
    public static List<String> getTalkWithIdListWithMsgIdList(List<String> msgIds) {
        List<String> result = new ArrayList<>();
        // Null or empty input returns an empty list without a query.
        if (msgIds == null || msgIds.isEmpty())
            return result;
        // Only talk_with_id is selected, so the other fields of these loaded models stay at their
        // defaults; groupBy already makes the ids distinct.
        List<DMessageModel> list = new Select(DMessageModel_Table.talk_with_id).from(DMessageModel.class)
                .where(DMessageModel_Table.msg_id.in(msgIds))
                .groupBy(DMessageModel_Table.talk_with_id)
                .queryList();
        for (DMessageModel msg : list) {
            // Skips null ids and any repeat. Example: m1 and m2 in c1 and m3 in c2 give [c1, c2].
            if (msg.getTalkWithId() != null && !result.contains(msg.getTalkWithId()))
                result.add(msg.getTalkWithId());
        }
        return result;
    }

    /** The visible messages of a conversation. */
    public static Where<DMessageModel> getVisibleQuery(int talkWithType, String talkWithId) {
        // Applies no order; getVisibleQueryOrderBy adds one.
        return new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.talk_with_type.eq(talkWithType))
                .and(DMessageModel_Table.is_visible.eq(true));
    }

    /** The visible messages of a conversation, newest first. */
    public static Where<DMessageModel> getVisibleQueryOrderBy(int talkWithType, String talkWithId) {
        return getVisibleQuery(talkWithType, talkWithId).orderBy(DMessageModel_Table.send_time, false);
    }

    /** The visible messages of a conversation of any type, newest first. */
    public static Where<DMessageModel> getVisibleQueryOrderBy(String talkWithId) {
        // Unlike the two-argument overload, it does not filter on talk_with_type, so one id under
        // different types is mixed.
        return new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_visible.eq(true))
                .orderBy(DMessageModel_Table.send_time, false);
    }

    /** Marks the given messages read. */
    public static void setReaded(List<String> msgIds) {
        // Null or empty input returns at once, with no UPDATE issued.
        if (msgIds == null || msgIds.isEmpty())
            return;
        // Changes only is_read in the table; DMessageModel objects already in memory keep their
        // old value until refresh.
        new Update<>(DMessageModel.class).set(DMessageModel_Table.is_read.eq(true))
                .where(DMessageModel_Table.msg_id.in(msgIds)).execute();
    }

    /**
     * Sets the conversation fields for the current user: the message is received unless the user
     * sent it, and the conversation is the other party (or the group/unit it was sent to).
     */
    public void initTalkWith(String currUserId) {
        // Works on a converted copy so that MessageModel.initWithCurrUser decides the direction
        // and the conversation. Only the five fields below are copied back, and nothing is saved
        // here.
        MessageModel aaModel = toAAModel();
        aaModel.initWithCurrUser(currUserId);
        // MessageModel keeps booleans as BaseMessageModel.TRUE or FALSE ints, so the comparison
        // turns the value back into a boolean.
        setReceived(aaModel.getIsReceived() == BaseMessageModel.TRUE);
        setTalkWithType(aaModel.getTalkWithType());
        setTalkWithCompany(aaModel.getTalkWithCompany());
        setTalkWithId(aaModel.getTalkWithId());
        setTalkWithName(aaModel.getTalkWithName());
    }

    /**
     * Makes this a message of the history: already read, sent, read on screen and not counted as
     * unread.
     */
    public void initHistory() {
        setRead(true);
        setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
        setCountUnread(false);
        // A value of IS_READ_ON_SCREEN_UNKONW stays as it is; any other value becomes
        // IS_READ_ON_SCREEN_READED.
        if (getReadOnScreen() != BaseMessageModel.IS_READ_ON_SCREEN_UNKONW)
            setReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);
    }

    /** Reads this message's row again (and parses its content again, and counts its read receipts again when shown). */
    public void refresh() {
        // load re-reads the stored columns into this object. The cached content is dropped after
        // that, so the next getMessageContent parses the new content string.
        load();
        messageContent = null;
        recReceiptReadedCount = -1;
    }

    /** The typed content (parsed once from the content string by its message type). */
    public MessageContent getMessageContent() {
        // If parse returns null, nothing is cached and the next call parses again.
        if (messageContent == null)
            messageContent = MessageContentFactory.parse(this);
        return messageContent;
    }

    /** Writes the (changed) typed content back to the content string and the keyword (in a group "Me: " or "name: " before it). */
    public void refreshByMessageContent() {
        // A message whose content cannot be parsed is left unchanged.
        MessageContent content = getMessageContent();
        if (content == null)
            return;
        // The content string is set before toAAModel runs, so the keyword comes from the new
        // content, with the logged-in user id passed to generateKeyword. Neither change is saved
        // here.
        setContent(content.toContentString());
        setKeyword(BaseMessageModel.generateKeyword(toAAModel(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
    }

    public void refreshByMessageContent(MessageContent content) {
        // Replaces the cache first, so the given content, not a fresh parse, is written back.
        messageContent = content;
        refreshByMessageContent();
    }

    public void refreshByMessageContent(FileMessageContent content) {
        // The cast selects the MessageContent overload; without it the call would resolve to this
        // same method and recurse. The three overloads below use the same cast.
        refreshByMessageContent((MessageContent) content);
    }

    public void refreshByMessageContent(FileStorageMessageContent content) {
        refreshByMessageContent((MessageContent) content);
    }

    public void refreshByMessageContent(RemoteVideoMessageContent content) {
        refreshByMessageContent((MessageContent) content);
    }

    public void refreshByMessageContent(VideoMessageContent content) {
        refreshByMessageContent((MessageContent) content);
    }

    /** Counts the read receipts of this message: who has read it and who has not yet. */
    public void refreshRecReceiptCount() {
        // Two COUNT queries through DReadReceiptMessage, narrowed from long to int; each call
        // reads the database again.
        recReceiptReadedCount = (int) DReadReceiptMessage.getReadQuery(getMsgId()).count();
        recReceiptUnreadedCount = (int) DReadReceiptMessage.getUnreadQuery(getMsgId()).count();
    }

    /** The message this one replies to, or null. */
    public DMessageModel getReplyMsg() {
        // A null reply id makes getById return null without a query, and a replied-to message that
        // is not stored locally also gives null.
        return getById(getReplyMsgId());
    }

    /** The name shown as the source of this message when it is collected: the sender's. */
    public String getSourceDisplayName() {
        return getFromName();
    }

    /** Messages sort newest first (the order of the chat list), by send time, then by id. */
    @Override
    public int compareTo(DMessageModel other) {
        // A null send_time counts as 0, so such messages sort after every timed one.
        long a = send_time == null ? 0 : send_time.getTime();
        long b = other.send_time == null ? 0 : other.send_time.getTime();
        // Example: this at 2000 ms and other at 1000 ms returns -1, so this message comes first.
        if (a != b)
            return a > b ? -1 : 1;
        String x = msg_id == null ? "" : msg_id;
        String y = other.msg_id == null ? "" : other.msg_id;
        // Equal times fall back to the ids in reverse, so "m2" sorts before "m1"; a null id counts
        // as the empty string.
        return y.compareTo(x);
    }

    /** A copy of the message (its fields; the parsed content is parsed again). */
    @Override
    public DMessageModel clone() {
        try {
            // Object.clone makes a shallow copy: the Date and JSONObject fields are shared with
            // the original, so changing local_extra_info in place on one shows on both.
            DMessageModel copy = (DMessageModel) super.clone();
            // Clears the cached content so the copy parses its own, and edits to it stay off the
            // original.
            copy.messageContent = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw this; the exception
            // is wrapped unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** This message as an ActiveAndroid MessageModel (the same row values). */
    public MessageModel toAAModel() {
        // Builds a new object on each call, so changes made to it do not reach this message;
        // initTalkWith copies back the fields it needs.
        MessageModel m = new MessageModel();
        m.setMsgId(getMsgId());
        m.setFromId(getFromId());
        m.setFromName(getFromName());
        m.setFromType(getFromType());
        m.setToId(getToId());
        m.setToName(getToName());
        m.setToType(getToType());
        m.setMsgType(getMsgType());
        // The Date becomes epoch milliseconds, and a null Date becomes 0.
        m.setSendTime(getSendTime() == null ? 0 : getSendTime().getTime());
        m.setContent(getContent());
        m.setCreatedTime(getCreatedTime());
        m.setTalkWithCompany(getTalkWithCompany());
        m.setTalkWithId(getTalkWithId());
        m.setTalkWithName(getTalkWithName());
        m.setTalkWithType(getTalkWithType());
        // Booleans become BaseMessageModel.TRUE or FALSE ints.
        m.setIsRead(isRead() ? BaseMessageModel.TRUE : BaseMessageModel.FALSE);
        m.setSendStatus(getSendStatus());
        m.setIsReceived(isReceived() ? BaseMessageModel.TRUE : BaseMessageModel.FALSE);
        m.setKeyword(getKeyword());
        m.setFilePath(getFilePath());
        m.setThumbnailPath(getThumbnailPath());
        m.setIsVoicePlayed(isPlayed() ? BaseMessageModel.TRUE : BaseMessageModel.FALSE);
        m.setReceiptStatus(getReceiptStatus());
        m.setFromCompany(getFromCompany());
        m.setToCompany(getToCompany());
        m.setIsVisible(isVisible());
        m.setCountUnread(isCountUnread());
        m.setNeedReadReceipt(isNeedReadReceipt());
        m.setDeleteAfterRead(isDeleteAfterRead());
        m.setAtUserIds(getAtUserIds());
        m.setToDeviceTypes(getToDeviceTypes());
        m.setIsReadOnScreen(getReadOnScreen());
        m.setReplyMsgId(getReplyMsgId());
        m.setHint4OldClient(isHint4OldClient());
        // The JSON object is passed on as its text.
        m.setLocalExtraInfo(getLocalExtraInfo() == null ? null : getLocalExtraInfo().toString());
        m.setEncryptedContent(getEncryptedContent());
        m.setOffLineMsg(isOffLineMsg());
        m.setResend(isResend());
        return m;
    }

    public String getMsgId() {
        return msg_id;
    }

    public void setMsgId(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getFromId() {
        return from_id;
    }

    public void setFromId(String from_id) {
        this.from_id = from_id;
    }

    public String getFromName() {
        return from_name;
    }

    public void setFromName(String from_name) {
        this.from_name = from_name;
    }

    public int getFromType() {
        return from_type;
    }

    public void setFromType(int from_type) {
        this.from_type = from_type;
    }

    public String getToId() {
        return to_id;
    }

    public void setToId(String to_id) {
        this.to_id = to_id;
    }

    public String getToName() {
        return to_name;
    }

    public void setToName(String to_name) {
        this.to_name = to_name;
    }

    public int getToType() {
        return to_type;
    }

    public void setToType(int to_type) {
        this.to_type = to_type;
    }

    public int getMsgType() {
        return msg_type;
    }

    public void setMsgType(int msg_type) {
        this.msg_type = msg_type;
    }

    public Date getSendTime() {
        return send_time;
    }

    public void setSendTime(Date send_time) {
        this.send_time = send_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreatedTime() {
        return created_time;
    }

    public void setCreatedTime(long created_time) {
        this.created_time = created_time;
    }

    public String getTalkWithCompany() {
        return talk_with_company;
    }

    public void setTalkWithCompany(String talk_with_company) {
        this.talk_with_company = talk_with_company;
    }

    public String getTalkWithId() {
        return talk_with_id;
    }

    public void setTalkWithId(String talk_with_id) {
        this.talk_with_id = talk_with_id;
    }

    public String getTalkWithName() {
        return talk_with_name;
    }

    public void setTalkWithName(String talk_with_name) {
        this.talk_with_name = talk_with_name;
    }

    public int getTalkWithType() {
        return talk_with_type;
    }

    public void setTalkWithType(int talk_with_type) {
        this.talk_with_type = talk_with_type;
    }

    public boolean isRead() {
        return is_read;
    }

    public void setRead(boolean is_read) {
        this.is_read = is_read;
    }

    public int getSendStatus() {
        return send_status;
    }

    public void setSendStatus(int send_status) {
        this.send_status = send_status;
    }

    public boolean isReceived() {
        return is_received;
    }

    public void setReceived(boolean is_received) {
        this.is_received = is_received;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getFilePath() {
        return file_path;
    }

    public void setFilePath(String file_path) {
        this.file_path = file_path;
    }

    public String getThumbnailPath() {
        return thumbnail_path;
    }

    public void setThumbnailPath(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public boolean isPlayed() {
        return is_voice_played;
    }

    public void setPlayed(boolean is_voice_played) {
        this.is_voice_played = is_voice_played;
    }

    public int getReceiptStatus() {
        return receipt_status;
    }

    public void setReceiptStatus(int receipt_status) {
        this.receipt_status = receipt_status;
    }

    public String getFromCompany() {
        return from_company;
    }

    public void setFromCompany(String from_company) {
        this.from_company = from_company;
    }

    public String getToCompany() {
        return to_company;
    }

    public void setToCompany(String to_company) {
        this.to_company = to_company;
    }

    public boolean isVisible() {
        return is_visible;
    }

    public void setVisible(boolean is_visible) {
        this.is_visible = is_visible;
    }

    public boolean isCountUnread() {
        return is_count_unread;
    }

    public void setCountUnread(boolean is_count_unread) {
        this.is_count_unread = is_count_unread;
    }

    public boolean isNeedReadReceipt() {
        return is_need_read_receipt;
    }

    public void setNeedReadReceipt(boolean is_need_read_receipt) {
        this.is_need_read_receipt = is_need_read_receipt;
    }

    public boolean isDeleteAfterRead() {
        return is_delete_after_read;
    }

    public void setDeleteAfterRead(boolean is_delete_after_read) {
        this.is_delete_after_read = is_delete_after_read;
    }

    public String getAtUserIds() {
        return at_user_ids;
    }

    public void setAtUserIds(String at_user_ids) {
        this.at_user_ids = at_user_ids;
    }

    public String getToDeviceTypes() {
        return to_device_types;
    }

    public void setToDeviceTypes(String to_device_types) {
        this.to_device_types = to_device_types;
    }

    public int getReadOnScreen() {
        return is_readed_on_screen;
    }

    /**
     * Reads the same field as getReadOnScreen.
     */
    public int getIsReadOnScreen() {
        return is_readed_on_screen;
    }

    public void setReadOnScreen(int is_readed_on_screen) {
        this.is_readed_on_screen = is_readed_on_screen;
    }

    public String getReplyMsgId() {
        return reply_msg_id;
    }

    public void setReplyMsgId(String reply_msg_id) {
        this.reply_msg_id = reply_msg_id;
    }

    public boolean isHint4OldClient() {
        return is_hint_4_old_client;
    }

    public void setHint4OldClient(boolean is_hint_4_old_client) {
        this.is_hint_4_old_client = is_hint_4_old_client;
    }

    public JSONObject getLocalExtraInfo() {
        return local_extra_info;
    }

    public void setLocalExtraInfo(JSONObject local_extra_info) {
        this.local_extra_info = local_extra_info;
    }

    public String getEncryptedContent() {
        return encrypted_content;
    }

    public void setEncryptedContent(String encrypted_content) {
        this.encrypted_content = encrypted_content;
    }

    public boolean isOffLineMsg() {
        return isOffLineMsg;
    }

    public void setOffLineMsg(boolean isOffLineMsg) {
        this.isOffLineMsg = isOffLineMsg;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean isResend) {
        this.isResend = isResend;
    }

    /**
     * -1 until refreshRecReceiptCount runs after a load or refresh.
     */
    public int getRecReceiptReadedCount() {
        return recReceiptReadedCount;
    }

    /**
     * -1 until refreshRecReceiptCount first runs.
     */
    public int getRecReceiptUnreadedCount() {
        return recReceiptUnreadedCount;
    }

}
