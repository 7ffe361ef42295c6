/*
 * Represents one chat message in three forms: an ActiveAndroid row in the new_message table, a
 * Parcelable passed between Android components, and a JSON wire form. Incoming JSON goes through
 * parseJsonToMessage, which checks the required keys, fills the fields, Base64-decodes the content
 * and then calls initVisible. Outgoing messages are serialized by getSendJson. initWithCurrUser
 * then works out the direction and the conversation partner relative to the logged-in user, and
 * generateKeyword builds the preview text from the type and from JSON held in the content string.
 * Most content accessors re-parse that string on every call and return a default when it does not
 * parse.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.quaviro.sdk.message.R;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields annotated with Column are stored by ActiveAndroid under the given column names. Fields
 * without it (isAt, isOffLineMsg, isResend, load progress, sync flag, show-time flag, file status)
 * live only in memory, although some of them still travel through the Parcel.
 */
@Table(name = "new_message")
public class BaseMessageModel extends Model implements Parcelable {

    public static final String LOCAL_SYS_MSG_ID = "MSG_CTR_LOCAL_SYS_MSG"; //本地提示消息
    public static final String GRADE_MSG_ID_KEY = "GRADE_MSG_ID_KEY"; //打分系统消息

    /**
     * Codes for msg_type, read from the JSON key msg_type and kept in the msg_type column. They
     * drive visibility in initVisible and preview text in generateKeyword. The values are not
     * contiguous: there is no 9, and 66 and 95 to 99 sit apart from the 0 to 23 range.
     */
    public static final int MSG_TYPE_UNKONW = -1;
    public static final int MSG_TYPE_CTRL = 0; // 控制消息
    public static final int MSG_TYPE_TEXT = 1; // 文本消息
    public static final int MSG_TYPE_IMAGE = 2; // 图片消息
    public static final int MSG_TYPE_FILE = 3; //文件消息
    public static final int MSG_TYPE_AUDIO = 4; // 音频消息
    public static final int MSG_TYPE_VIDEO = 5; //视频消息
    public static final int MSG_TYPE_VOICE = 6; // 语音消息
    public static final int MSG_TYPE_LOCATION = 7; // 定位消息
    public static final int MSG_TYPE_EVENT = 8; // 事件消息
    public static final int MSG_TYPE_SHARED = 10; // 生活秀消息
    public static final int MSG_TYPE_COMMON_1 = 11; // 应用的通用消息类型(不包括外链类型)
    public static final int MSG_TYPE_BULLETIN = 12; //公告
    public static final int MSG_TYPE_EVENT_WITH_UI = 13; // 含ui的事件消息
    public static final int MSG_TYPE_NEW_DISK_SHARE = 14; // 新版个人微盘文件共享消息
    public static final int MSG_TYPE_VIDEO_CALL = 15; // 视频通话消息
    public static final int MSG_TYPE_SHAKE = 16; // 摇一摇
    public static final int MSG_TYPE_CAMOF = 17; // 摄像头开关消息
    public static final int MSG_TYPE_RED_PACKET = 18; //红包
    public static final int MSG_TYPE_CARD = 19; //名片
    public static final int MSG_TYPE_SHARED_LOCATION = 20; //共享位置
    public static final int MSG_TYPE_SCHEDULE = 21; //日程
    public static final int MSG_TYPE_VOICE_CALL = 22; //语音通话
    public static final int MSG_TYPE_REMOTE_VIDEO = 23; //实时视频

    /**
     * Not listed in generateKeyword, so its preview comes from the default branch (the content's
     * brief). initVisible hides it.
     */
    public static final int MSG_TYPE_CANCEL = 66; //撤回消息

    /**
     * Content of this type is a JSON array of parts, and its preview is assembled by
     * getMixMsgKeyword.
     */
    public static final int MSG_TYPE_MIX=96;   //混合消息
    public static final int MSG_TYPE_READED = 95; // 已读消息
    /**
     * When a message of this type also has app type DISK_SHARED, the file accessors read from the
     * first entry of the content's contents array instead of the top level.
     */
    public static final int MSG_TYPE_COMPLEX = 99; // 复杂消息
    /**
     * Reports are hidden by initVisible, and generateKeyword returns null for them before any
     * other processing.
     */
    public static final int MSG_TYPE_RPT = 97; // 报告消息
    public static final int MSG_TYPE_ERROR = 98; // 错误消息

    public static final int MSG_TYPE_PULL_LOAD_DATA = 501; //反馈加载数据
    public static final int MSG_TYPE_PULL_LOAD_DATA_END = 502; //反馈加载数据完成

    //APP 应用消息
    public static final int MSG_TYPE_APP_TXT = 0; //app应用文本消息
    public static final int MSG_TYPE_APP_HTML = 1; //app应用网页消息
    public static final int MSG_TYPE_APP_FORMAT = 2; //app应用纯文本格式化消息
    public static final int MSG_TYPE_APP_LINEAR = 3; //app 应用纯图预览消息
    /**
     * Belongs to a second numbering that getAppMsgType reads from the content's type key, not from
     * msg_type. Its values 0 to 6 overlap the message-type codes, so the two sets must not be
     * compared with each other. Only DISK_SHARED is checked in this class.
     */
    public static final int MSG_TYPE_APP_DISK_SHARED = 4; //app 应用网盘共享消息
    public static final int MSG_TYPE_APP_RICHTTXT = 5; //富文本消息
    public static final int MSG_TYPE_APP_AUTO_ANSWER = 6; //自动应答消息


    /**
     * Integer flags for columns such as is_read, is_received and is_voice_played, which hold 0 or
     * 1 instead of booleans.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    /**
     * UNKONW is sticky when set through setReadOnScreenWithoutUnkonw, so initVisible cannot mark
     * such a message as read. New messages start at UNREAD.
     */
    public static final int IS_READ_ON_SCREEN_UNKONW = -1;  // 未知，不能被修改
    public static final int IS_READ_ON_SCREEN_UNREAD = 0;  // 未读，
    public static final int IS_READ_ON_SCREEN_READED = 1;  // 已读，

    /**
     * parseJsonToMessage maps a true rec_receipt to 1 and anything else to 0. A fresh object
     * starts at 0 because neither constructor sets this field.
     */
    public static final int RECEIPT_STATUS_NORMAL = 0;  // 不做已读提示
    public static final int RECEIPT_STATUS_REQUIRE = 1;  // 需要对方回执
    public static final int RECEIPT_STATUS_SENDING = 2;  // 已读回执发送中。用于群更好的显示发送进度
    public static final int RECEIPT_STATUS_SENDED = 3;  // 已经发送成功(全部)

    /**
     * Both constructors start a message at SENDING; the Parcel constructor then overwrites it with
     * the parcelled value.
     */
    public static final int MSG_SEND_STATUS_SENDING = 1; //  正在发送消息
    public static final int MSG_SEND_STATUS_FAIL = 2; //  消息发送失败
    public static final int MSG_SEND_STATUS_SUCCESS = 3;  // 消息发送成功

    /**
     * These codes also serve as from_type and to_type values in getTalkWithTypeByFromAndToType and
     * as card_type values in generateKeyword. No code 3 is defined.
     */
    public static final int TALK_WITH_TYPE_SYS = 0; //持久化时用  发送给系统的消息
    public static final int TALK_WITH_TYPE_PRIVATE = 1; //持久化时用  发送给个人 的消息
    public static final int TALK_WITH_TYPE_GROUP = 2; //持久化时用  发送给群的消息
    public static final int TALK_WITH_TYPE_ORG = 4; //持久化时用  发送给单位和部门的消息
    public static final int TALK_WITH_TYPE_ACCOUNT = 5;  //  发送给园区的消息


    //文件消息发送状态
    public static final int FILE_STATUS_NULL = 1; //null
    /**
     * File status is kept only in memory. It is neither a column nor written to the Parcel, so it
     * is FILE_STATUS_NULL after every load from the database or from a Parcel.
     */
    public static final int FILE_STATUS_DESTROY = 2;//destroy 文件消息 文件被移除了
    public static final int FILE_STATUS_COMPLETED = 3;//completed 文件传输成功
    public static final int FILE_STATUS_DOWNLOADING = 4;// downloading 下载中
    public static final int FILE_STATUS_UPLOADING = 5;// uploading 上传中
    public static final int FILE_STATUS_DOWNLOAD_FAILED = 6;// download_failed 下载失败
    public static final int FILE_STATUS_UPLOAD_FAILED = 7;// upload_failed 上传失败


    /**
     * Concatenated with mIsReceived, this id forms the identity used by equals and getMsgLoadId.
     */
    @Column(name = "msg_id")
    @Key
    private String mMsgId; // 消息主ID
    @Column(name = "from_id")
    private String mFromId; // 发送人ID
    @Column(name = "from_name")
    private String mFromName; // 发送人名称
    @Column(name = "from_type")
    private int mFromType; //发送人类型
    @Column(name = "to_id")
    private String mToId; // 接收人ID
    @Column(name = "to_name")
    private String mToName; // 接收人名称
    @Column(name = "to_type")
    private int mToType; // 接收人类型
    @Column(name = "msg_type")
    private int mMsgType; // 消息类型
    @Column(name = "send_time", defalut = "0")
    private long mSendTime; // 发送时间
    /**
     * After parseJsonToMessage this holds the Base64-decoded text. For most non-text types that
     * text is a JSON object (or an array for mixed messages), which the accessors further down
     * parse again on every call.
     */
    @Column(name = "content")
    private String mContent; // 消息内容
    @Column(name = "created_time", defalut = "0")
    private long mCreatedTime; // 该条消息入库时间，系统默认
    @Column(name = "talk_with_company")
    private String mTalkWithCompany; //所在单位
    @Column(name = "talk_with_id")
    private String mTalkWithId; // 会话对象ID
    @Column(name = "talk_with_name")
    private String mTalkWithName; // 会话对象名称
    /**
     * Filled by getTalkWithTypeByFromAndToType, which can also overwrite it as a side effect of
     * being called.
     */
    @Column(name = "talk_with_type")
    private int mTalkWithType; //  会话类型
    @Column(defalut = "0", name = "is_read")
    private int mIsRead; //  是否已读
    @Column(name = "send_status")
    private int mSendStatus; //消息发送状态
    @Column(name = "file_path")
    private String mFilePath; //  文件在本地的路径
    /**
     * TRUE when the sender is not the current user, as set by initWithCurrUser. getIsVoicePlayed,
     * the shake preview and the equality key all depend on it.
     */
    @Column(defalut = "0", name = "is_received")
    private int mIsReceived; // 是否是接收方消息
    /**
     * Set through setKeyword, which also hides the message when the keyword is empty.
     */
    @Column(name = "keyword")
    private String mKeyword; //关键字
    @Column(name = "thumbnail_path")
    private String mThumbnailPath; //预览图在本地的路径
    @Column(defalut = "0", name = "is_voice_played")
    private int mIsVoicePlayed; //是否已播放,针对语音消息
    @Column(defalut = "0", name = "receipt_status")
    private int mReceiptStatus; //消息阅读回执状态：默认0不做回执；1需要回执；2正在回执中；3回执成功'

    @Column(name = "from_company")
    private String mFromCompany; //发送方所属单位
    @Column(name = "to_company")
    private String mToCompany; //接收住所属单位

    /**
     * Starts true and is narrowed per message type by initVisible. setKeyword can also clear it.
     */
    @Column(defalut = "1", name = "is_visible")
    private boolean mIsVisible; //消息是否可见

    @Column(defalut = "1", name = "is_count_unread")
    private boolean mIsCountUnread; //是否计数未读;

    @Column(defalut = "0", name = "is_need_read_receipt")
    private boolean isNeedReadReceipt; //是否需要已读回执,false不需要

    @Column(defalut = "0", name = "is_delete_after_read")
    private boolean isDeleteAfterRead; //是否阅后即焚

    @Column(name = "at_user_ids")
    private String atUserIds;  //@的人员id集合
    /**
     * Has no Column annotation, so it is not stored; it only travels through the Parcel.
     */
    private boolean isAt;  //自己是否被@

    @Column(name = "to_device_types")
    private String toDeviceTypes; //接收设备类型集合

    private boolean isOffLineMsg;  //是否是离线消息，用于处理消息定位到首条未读逻辑

    /**
     * When non-empty, getSendJson sends this under the content key in place of mContent.
     */
    @Column(name = "encrypted_content")
    private String encryptedContent;  //消息内容密文进行保存

    /**
     * Holds one of the IS_READ_ON_SCREEN values. setReadOnScreenWithoutUnkonw never moves it away
     * from UNKONW; setIsReadOnScreen can.
     */
    @Column(name = "is_readed_on_screen")
    private int isReadOnScreen;  //是否在屏幕中被阅读过，防止一条消息被切换会话时多次阅读

    @Column(name = "reply_msg_id")
    private String replyMsgId;  //回复消息id

    @Column(name = "is_hint_4_old_client")
    private boolean isHint4OldClient; //是否提示旧版本（含action消息）

    /**
     * Sent as is_resend by getSendJson, but neither stored nor parcelled, so an unparcelled copy
     * reports false.
     */
    private boolean isResend; //是否重发

    @Column(name = "local_extra_info")
    private String localExtraInfo; //扩展字段,本地消息有效

    /**
     * mLoadProg and mIsSyncMsg travel through the Parcel but are not stored. mNeedShowTime and
     * mFileStatus are neither stored nor parcelled.
     */
    private int mLoadProg;// 已上传或下载的文件进度 不做持久存储
    private int mIsSyncMsg; // 是否同步消息
    private boolean mNeedShowTime;//判断该消息之前是否需要显示时间 不做持久存储
    private int mFileStatus; //文件消息发送状态,不做持久存储

    /**
     * Sets defaults: unread, sending, sent by this side, voice not played, visible, counted as
     * unread, old-client hint on, read-on-screen UNREAD, time shown, file status NULL. The Parcel
     * constructor repeats the same list, so a change here should be made there too.
     */
    public BaseMessageModel() {
        mIsRead = FALSE;
        mSendStatus = MSG_SEND_STATUS_SENDING;
        mIsReceived = FALSE;
        mFilePath = null;
        mIsSyncMsg = FALSE;
        mIsVoicePlayed = FALSE;
        mLoadProg = 0;
        mIsVisible = true;
        mIsCountUnread = true;
        isNeedReadReceipt = false;
        isDeleteAfterRead = false;
        isReadOnScreen = IS_READ_ON_SCREEN_UNREAD;
        isHint4OldClient = true;
        mNeedShowTime = true;
        mFileStatus = FILE_STATUS_NULL;
        isAt=false;
        isOffLineMsg = false;
    }

    /**
     * Applies the same defaults, then reads every field in exactly the order writeToParcel writes
     * it. A mismatch in type or order shifts every later read. isResend, mNeedShowTime and
     * mFileStatus are not in the stream and keep their defaults.
     */
    public BaseMessageModel(Parcel in) {
        mIsRead = FALSE;
        mSendStatus = MSG_SEND_STATUS_SENDING;
        mIsReceived = FALSE;
        mFilePath = null;
        mIsSyncMsg = FALSE;
        mIsVoicePlayed = FALSE;
        mLoadProg = 0;
        mIsVisible = true;
        mIsCountUnread = true;
        isNeedReadReceipt = false;
        isDeleteAfterRead = false;
        isReadOnScreen = IS_READ_ON_SCREEN_UNREAD;
        isHint4OldClient = true;
        mNeedShowTime = true;
        mFileStatus = FILE_STATUS_NULL;
        isAt=false;
        isOffLineMsg = false;

        mMsgId = in.readString();
        mFromId = in.readString();
        mFromName = in.readString();
        mFromType = in.readInt();
        mToId = in.readString();
        mToName = in.readString();
        mToType = in.readInt();
        mMsgType = in.readInt();
        mSendTime = in.readLong();
        mContent = in.readString();
        mCreatedTime = in.readLong();
        mTalkWithCompany = in.readString();
        mTalkWithId = in.readString();
        mTalkWithName = in.readString();
        mTalkWithType = in.readInt();
        mIsRead = in.readInt();
        mSendStatus = in.readInt();
        mFilePath = in.readString();
        mIsReceived = in.readInt();
        mKeyword = in.readString();
        mThumbnailPath = in.readString();
        mIsSyncMsg = in.readInt();
        mIsVoicePlayed = in.readInt();
        mLoadProg = in.readInt();
        mReceiptStatus = in.readInt();
        mFromCompany = in.readString();
        mToCompany = in.readString();
        // Each boolean travels as one byte: 1 reads as true and any other value as false.
        mIsVisible = (in.readByte() == (byte) 1);
        mIsCountUnread = (in.readByte() == (byte) 1);
        isAt = (in.readByte() == (byte) 1);
        isNeedReadReceipt = (in.readByte() == (byte) 1);
        isDeleteAfterRead = (in.readByte() == (byte) 1);
        atUserIds = in.readString();
        isOffLineMsg = (in.readByte() == (byte) 1);
        toDeviceTypes = in.readString();
        isReadOnScreen = in.readInt();

        // These last four values come after isReadOnScreen in the stream; new fields must be
        // appended at the same position in writeToParcel.
        replyMsgId = in.readString();
        isHint4OldClient = (in.readByte() == (byte) 1);
        localExtraInfo = in.readString();
        encryptedContent = in.readString();
    }

    @Override
    public String toString() {

        // Only id, content, type and the two names are included. Content is the full decoded body,
        // so the string can be long.
        String retStr = "MsgId: " + mMsgId + "; "
            + "Content: " + mContent + ";"
            + " MsgType: " + mMsgType + ";"
            + " FromName: " + mFromName + "; "
            + "ToName: " + mToName;
        return retStr;
    }

    /**
     * Two messages are equal when id plus received flag concatenate to the same string. For
     * example, m1 sent gives m10 and m1 received gives m11, so the two are different entries.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        String thisLoadId = mMsgId + mIsReceived;
        String otherLoadId = ((BaseMessageModel) obj).getMsgId() + ((BaseMessageModel) obj).getIsReceived();
        return thisLoadId.equals(otherLoadId);
    }

    /**
     * Creates cls through its no-argument constructor, so any class passed in needs one. Returns
     * null when msg_id, content, from_id, from_type, to_id, to_type or msg_type is missing, and
     * also when any later step throws, because the outer catch swallows the error.
     */
    public static <T extends BaseMessageModel> T parseJsonToMessage(Class<T> cls, String jsonStr) {
        try {
            T msg = cls.newInstance();
            JSONObject json = new JSONObject(jsonStr);

            if (!json.has("msg_id")) {
                LogPrint.debug("消息缺少msg_id");
                return null;
            }

            if (!json.has("content")) {
                LogPrint.debug("消息缺少content");
                return null;
            }

            if (!json.has("from_id")) {
                LogPrint.debug("消息缺少from_id");
                return null;
            }

            if (!json.has("from_type")) {
                LogPrint.debug("消息缺少from_type");
                return null;
            }

            if (!json.has("to_id")) {
                LogPrint.debug("消息缺少to_id");
                return null;
            }

            if (!json.has("to_type")) {
                LogPrint.debug("消息缺少to_type");
                return null;
            }

            if (!json.has("msg_type")) {
                LogPrint.debug("消息缺少msg_type");
                return null;
            }

            msg.setContent(json.getString("content"));
            msg.setMsgId(json.getString("msg_id"));
            msg.setFromId(json.getString("from_id"));
            // from_name, to_name, send_time and is_read are read with throwing getters and no
            // prior has check. When one of them is absent, the outer catch makes the whole parse
            // return null.
            msg.setFromName(json.getString("from_name"));
            msg.setFromType(json.getInt("from_type"));
            msg.setToId(json.getString("to_id"));
            msg.setToName(json.getString("to_name"));
            msg.setToType(json.getInt("to_type"));
            msg.setMsgType(json.getInt("msg_type"));
            msg.setSendTime(json.getLong("send_time"));
            msg.setIsSyncMsg(json.getInt("is_read"));
            msg.setIsRead(json.getInt("is_read"));
            msg.setFromCompany(JsonUtil.getString(json, "from_company"));
            msg.setToCompany(JsonUtil.getString(json, "to_company"));

            // A true rec_receipt gives RECEIPT_STATUS_REQUIRE (1); otherwise the result is
            // RECEIPT_STATUS_NORMAL (0).
            msg.setReceiptStatus((JsonUtil.getBoolean(json, "rec_receipt", false) ? 1 : 0));

            msg.setCountUnread(JsonUtil.getBoolean(json, "is_count_unread", true));
            msg.setNeedReadReceipt(JsonUtil.getBoolean(json, "is_need_read_receipt", false));
            msg.setDeleteAfterRead(JsonUtil.getBoolean(json, "is_delete_after_read", false));
            msg.setAtUserIds(JsonUtil.getString(json, "at_user_ids"));
            msg.setReplyMsgId(JsonUtil.getString(json, "reply_msg_id"));
            msg.setHint4OldClient(JsonUtil.getBoolean(json,"is_hint_4_old_client"));

            // Content arrives Base64-encoded. If decoding fails, the encoded text is kept as the
            // content and parsing still succeeds. The decoded bytes are turned into a String with
            // the platform default charset.
            try {
                byte[] contentBytes = Base64Util.de(msg.getContent());
                String content = new String(contentBytes);
                msg.setContent(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Visibility is computed last because the shared-location rule reads the decoded
            // content and msg_type, both of which are final by this point.
            msg.initVisible();
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the outgoing JSON from the fields. Android's JSONObject.put drops a key whose value
     * is null, so unset strings such as at_user_ids or reply_msg_id are omitted rather than sent
     * as null. The key set differs from parsing: rec_receipt and is_read are not written, while
     * to_device_types and is_resend are.
     */
    public String getSendJson() {
        JSONObject json = new JSONObject();
        try {
            // 发送消息的时候不做Base64编码
            json.put("msg_id", mMsgId);
            json.put("msg_type", mMsgType);
            json.put("from_company", mFromCompany);
            json.put("from_id", mFromId);
            json.put("from_name", mFromName);
            json.put("from_type", mFromType);
            json.put("to_company", mToCompany);
            json.put("to_id", mToId);
            json.put("to_name", mToName);
            json.put("to_type", mToType);
            // Encrypted text is sent whenever it is non-empty; otherwise the plain content is
            // sent.
            if(TextUtils.isEmpty(encryptedContent)) {
                json.put("content", mContent);
            } else {
                json.put("content", encryptedContent);
            }

            json.put("is_count_unread", isCountUnread());
            json.put("is_need_read_receipt", isNeedReadReceipt());
            json.put("is_delete_after_read", isDeleteAfterRead());
            json.put("at_user_ids", getAtUserIds());
            json.put("to_device_types", getToDeviceTypes());
            json.put("reply_msg_id", getReplyMsgId());
            json.put("is_hint_4_old_client", isHint4OldClient());
            json.put("is_resend", isResend());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Resets visibility to true, then hides report, cancel, read-notice, event, control, schedule,
     * shared-location and both call types; bulletins and shakes stay visible. Control, shake,
     * shared-location and both call types are also marked read on screen unless their state is
     * UNKONW. Types not listed keep the visible value set at the start.
     */
    public void initVisible() {
        setIsVisible(true);
        if (getMsgType() == MSG_TYPE_RPT) {
            setIsVisible(false);
        } else if (getMsgType() == MSG_TYPE_CANCEL) {
            setIsVisible(false);
        } else if (getMsgType() == MSG_TYPE_READED) {
            setIsVisible(false);
        } else if(getMsgType() == MSG_TYPE_BULLETIN){
            setIsVisible(true);
        } else if (getMsgType() == BaseMessageModel.MSG_TYPE_EVENT) {
            setIsVisible(false);
        } else if (getMsgType() == BaseMessageModel.MSG_TYPE_CTRL) {
            setIsVisible(false);
            setReadOnScreenWithoutUnkonw(IS_READ_ON_SCREEN_READED);
        } else if (getMsgType() == BaseMessageModel.MSG_TYPE_SCHEDULE) {
            setIsVisible(false);
        } else if(getMsgType()==BaseMessageModel.MSG_TYPE_SHAKE){
            setReadOnScreenWithoutUnkonw(IS_READ_ON_SCREEN_READED);
        }  else if(getMsgType()== BaseMessageModel.MSG_TYPE_SHARED_LOCATION){
            setReadOnScreenWithoutUnkonw(IS_READ_ON_SCREEN_READED);
            setIsVisible(false);
            try {
                int cmd = JsonUtil.getInteger(new JSONObject(getContent()), "cmd");
                if(cmd == 1){
                   setIsVisible(true);
               }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (getMsgType() == MSG_TYPE_VIDEO_CALL) {
            setIsVisible(false);
            setReadOnScreenWithoutUnkonw(IS_READ_ON_SCREEN_READED);
        } else if (getMsgType() == MSG_TYPE_VOICE_CALL) {
            setIsVisible(false);
            setReadOnScreenWithoutUnkonw(IS_READ_ON_SCREEN_READED);
        }
    }


    /**
     * Builds the preview text for conversation lists and returns null for reports. Otherwise it
     * picks a per-type string from localized resources, falls back to the upgrade hint when that
     * string is empty, and finally prefixes the sender in group and organization chats.
     */
    public static String generateKeyword(BaseMessageModel msg, String currLoginUserId) {
        String kw = "";
        if (msg.getMsgType() == MSG_TYPE_RPT) {
            return null;
        }

        switch (msg.getMsgType()) {

            // For control messages a stored keyword wins. With none stored, the localized instruct
            // text is used only when sender and receiver differ, so a control message to oneself
            // keeps its empty or null keyword. getFromId must be non-null here.
            case BaseMessageModel.MSG_TYPE_CTRL:
                if (TextUtils.isEmpty(msg.getKeyword())) {
                    if (!msg.getFromId().equals(msg.getToId())) {
                        kw = UITools.getLocaleTextResource(R.string.instruct);
                    } else {
                        kw = msg.getKeyword();
                    }
                } else {
                    kw = msg.getKeyword();
                }
                break;
            case BaseMessageModel.MSG_TYPE_AUDIO:
                kw = "[" + UITools.getLocaleTextResource(R.string.audio) + "]";
                break;
            case BaseMessageModel.MSG_TYPE_VIDEO:
                kw = "[" + UITools.getLocaleTextResource(R.string.video) + "]";
                break;
            case BaseMessageModel.MSG_TYPE_VOICE:
                kw = "[" + UITools.getLocaleTextResource(R.string.voice) + "]";
                break;
            case BaseMessageModel.MSG_TYPE_LOCATION:
                kw = "[" + UITools.getLocaleTextResource(R.string.location) + "]";
                break;
            // Event messages produce no text of their own. Once initVisible has hidden them, the
            // upgrade hint below does not apply either.
            case BaseMessageModel.MSG_TYPE_EVENT:
                break;
            case BaseMessageModel.MSG_TYPE_COMMON_1:
                kw = msg.getAppBrief();
                break;
            case MSG_TYPE_ERROR:
                kw = msg.getContent();
                break;
            case BaseMessageModel.MSG_TYPE_TEXT:
                kw = msg.getContent();
                break;
            // Reads file_name from the JSON content. optString returns an empty string when the
            // key is absent, which leaves just the bracketed file tag.
            case BaseMessageModel.MSG_TYPE_FILE:
                String fileName = null;
                try {
                    JSONObject jsonObject = new JSONObject(msg.getContent());
                    fileName = jsonObject.optString("file_name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(fileName)) {
                    kw = "[" + UITools.getLocaleTextResource(R.string.file) + "]" + fileName;
                } else {
                    kw = "[" + UITools.getLocaleTextResource(R.string.file) + "]";
                }
                break;
            case MSG_TYPE_SHARED: {
                try {
                    String content = msg.getContent();
                    JSONObject jsonObject = new JSONObject(content);
                    kw = JsonUtil.getString(jsonObject, "brief");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case BaseMessageModel.MSG_TYPE_BULLETIN://公告列表显示标题
                kw = msg.getTitle();
                break;
            case MSG_TYPE_SHAKE: {
                // The wording depends on direction: a received shake uses the other-party text and
                // an own shake uses the self text.
                kw = UITools.getLocaleTextResource(msg.getIsReceived() == 1 ? R.string.shake_once_other_msg : R.string.shake_once_slef_msg);
                break;
            }
            // The content of this type is itself a complete message JSON. It is parsed again,
            // including Base64 decoding, and its keyword is generated recursively; the keyword is
            // empty when that parse returns null.
            case MSG_TYPE_CAMOF: {
                BaseMessageModel subMsg =
                    BaseMessageModel.parseJsonToMessage(BaseMessageModel.class, msg.getContent());
                kw = subMsg == null ? "" : BaseMessageModel.generateKeyword(subMsg, currLoginUserId);
                break;
            }
            // Mixed content is a JSON array; if it fails to parse, the keyword stays empty.
            case MSG_TYPE_MIX: {
                try {
                    kw = getMixMsgKeyword(msg.getContent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_TYPE_IMAGE: {
                kw = "[" + UITools.getLocaleTextResource(R.string.image) + "]";
                break;
            }
            case BaseMessageModel.MSG_TYPE_VIDEO_CALL:
                kw = "[" + UITools.getLocaleTextResource(R.string.video_meeting) + "]";
                break;
            case BaseMessageModel.MSG_TYPE_VOICE_CALL:
                kw = "[" + UITools.getLocaleTextResource(R.string.voice_meeting) + "]";
                break;
            case BaseMessageModel.MSG_TYPE_REMOTE_VIDEO:
                kw = "[" + UITools.getLocaleTextResource(R.string.video) + "]";
                break;
            // Uses the content's brief when present, otherwise a bracketed red-packet tag.
            case MSG_TYPE_RED_PACKET:
                kw = msg.getAppBrief();
                if (TextUtils.isEmpty(kw)) {
                    kw = "[" + UITools.getLocaleTextResource(R.string.red_packet) + "]";
                }
                break;
            // Reads shareName from the content, falling back to the bare disk-file tag when it is
            // empty or unparseable.
            case MSG_TYPE_NEW_DISK_SHARE: {
                String fileDiskName = null;
                try {
                    JSONObject jsonObject = new JSONObject(msg.getContent());
                    fileDiskName = jsonObject.optString("shareName");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(fileDiskName)) {
                    kw = "[" + UITools.getLocaleTextResource(R.string.disk_file) + "]" + fileDiskName;
                } else {
                    kw = "[" + UITools.getLocaleTextResource(R.string.disk_file) + "]";
                }
                break;
            }
            // card_type 2, 4 and 5 match the group, organization and account talk codes; anything
            // else counts as a personal card. For card_type 2 and card_name Team the result is the
            // bracketed group-card label, a space, then Team. A parse failure leaves the keyword
            // empty.
            case MSG_TYPE_CARD: {
                try {
                    String content = msg.getContent();
                    JSONObject jsonObject = new JSONObject(content);
                    int cardType = JsonUtil.getInteger(jsonObject, "card_type");
                    String cardName = JsonUtil.getString(jsonObject, "card_name");
                    if (cardType == 2) {
                        kw = UITools.getLocaleTextResource(R.string.group_card);
                    } else if (cardType == 4) {
                        kw = UITools.getLocaleTextResource(R.string.organization_card);
                    } else if (cardType == 5) {
                        kw = UITools.getLocaleTextResource(R.string.account_card);
                    } else {
                        kw = UITools.getLocaleTextResource(R.string.personal_card);
                    }
                    kw = "[" + kw + "] " + cardName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Only cmd 1 and cmd 5 produce text, using the start and end texts respectively; other
            // values leave the keyword empty.
            case MSG_TYPE_SHARED_LOCATION: {
                try {
                    int cmd = JsonUtil.getInteger(new JSONObject(msg.getContent()), "cmd");
                    if (cmd == 1) {
                        kw = UITools.getLocaleTextResource(R.string.who_start_location_sharing);
                    } else if (cmd == 5) {
                        kw = UITools.getLocaleTextResource(R.string.location_sharing_is_over);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_TYPE_SCHEDULE: {
                kw = msg.getAppBrief();
                break;
            }
            // Types without their own case, such as cancel, read notices and complex messages, use
            // the content's brief. It is null when the key is missing or the content is not a JSON
            // object.
            default:
                kw = msg.getAppBrief();
                break;
        }

        // The upgrade hint applies only to messages that are both visible and still flagged for
        // old clients. Hidden messages keep an empty or null keyword.
        if (TextUtils.isEmpty(kw) && msg.isHint4OldClient() && msg.getIsVisible()) {
            kw = UITools.getLocaleTextResource(R.string.action_unsupport_update_to_open);
        }

        // 对于群聊消息，关键字形如“发送人名称：消息关键字”
        if (!TextUtils.isEmpty(kw)) {
            // Bulletins are never prefixed. In group or organization chats, a message from the
            // current user gets the localized me text placed directly in front. Other senders get
            // their name and a colon: for a sender named Support and text hi, the result is
            // Support: hi.
            if (msg.getMsgType() != BaseMessageModel.MSG_TYPE_BULLETIN
                && (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP
                || msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG)) {
                if (msg.getFromId().equals(currLoginUserId)) {
                    kw = UITools.getLocaleTextResource(R.string.me_) + kw;
                } else {
                    kw = msg.getFromName() + ": " + kw;
                }
            }
        }
        return kw;
    }

    /**
     * Walks the array in order, appending text parts verbatim and a bracketed image tag for image
     * parts; other part types add nothing. A text part hi followed by an image part gives hi then
     * the image tag. Throws JSONException when the string is not an array, an element lacks
     * msg_type, or a text part lacks content.
     */
    protected static String getMixMsgKeyword(String msgContent) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray jsonArray = new JSONArray(msgContent);
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int msgType = jsonObject.getInt("msg_type");
            switch (msgType) {
                case MSG_TYPE_TEXT: {
                    String content = jsonObject.getString("content");
                    sb.append(content);
                    break;
                }
                case MSG_TYPE_IMAGE: {
                    sb.append("[" + UITools.getLocaleTextResource(R.string.image) + "]");
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same key as equals: the id followed by 0 or 1. For example, id abc received gives
     * abc1.
     */
    public String getMsgLoadId() {
        return mMsgId + mIsReceived;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgId(String mMsgId) {
        this.mMsgId = mMsgId;
    }

    public String getFromId() {
        return mFromId;
    }

    public void setFromId(String mFromId) {
        this.mFromId = mFromId;
    }

    public String getFromName() {
        return mFromName;
    }

    public void setFromName(String mFromName) {
        this.mFromName = mFromName;
    }

    public int getFromType() {
        return mFromType;
    }

    public void setFromType(int mFromType) {
        this.mFromType = mFromType;
    }

    public String getToId() {
        return mToId;
    }

    public void setToId(String mToId) {
        this.mToId = mToId;
    }

    public String getToName() {
        return mToName;
    }

    public void setToName(String mToName) {
        this.mToName = mToName;
    }

    public int getToType() {
        return mToType;
    }

    public void setToType(int mToType) {
        this.mToType = mToType;
    }

    public int getMsgType() {
        return mMsgType;
    }

    /**
     * Reads the type key of the JSON content, for comparison with the MSG_TYPE_APP codes. Returns
     * -1 when the content is not a JSON object or has no integer type.
     */
    public int getAppMsgType() {
        try {
            JSONObject jsonObject = new JSONObject(mContent);
            return jsonObject.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setMsgType(int mMsgType) {
        this.mMsgType = mMsgType;
    }

    public long getSendTime() {
        return this.mSendTime;
    }

    public void setSendTime(long mSendTime) {
        this.mSendTime = mSendTime;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long mCreatedTime) {
        this.mCreatedTime = mCreatedTime;
    }

    public String getTalkWithCompany() {
        return mTalkWithCompany;
    }

    public void setTalkWithCompany(String mTalkWithCompany) {
        this.mTalkWithCompany = mTalkWithCompany;
    }

    public String getTalkWithId() {
        return mTalkWithId;
    }

    public void setTalkWithId(String mTalkWithId) {
        this.mTalkWithId = mTalkWithId;
    }

    public String getTalkWithName() {
        return mTalkWithName;
    }

    public void setTalkWithName(String mTalkWithName) {
        this.mTalkWithName = mTalkWithName;
    }

    public int getTalkWithType() {
        return mTalkWithType;
    }

    public void setTalkWithType(int mTalkWithType) {
        this.mTalkWithType = mTalkWithType;
    }

    /**
     * 会话列表跟MessageFragmen不同的消息针对性对待 group站在群的角度来考虑
     */
    public int getTalkWithTypeByFromAndToType() {
        // Derives the conversation type and writes it into mTalkWithType as a side effect. A
        // group, account or org receiver decides the type directly. A private receiver yields
        // private or account depending on the sender type. Any other combination, such as a
        // private receiver with a group sender, keeps and returns the previous value.
        if (mToType == TALK_WITH_TYPE_GROUP) {
            mTalkWithType = TALK_WITH_TYPE_GROUP;
        } else if (mToType == TALK_WITH_TYPE_PRIVATE) {
            if (mFromType == TALK_WITH_TYPE_PRIVATE) {
                mTalkWithType = TALK_WITH_TYPE_PRIVATE;
            } else if (mFromType == TALK_WITH_TYPE_ACCOUNT) {
                mTalkWithType = TALK_WITH_TYPE_ACCOUNT;
            }
        } else if (mToType == TALK_WITH_TYPE_ACCOUNT) {
            mTalkWithType = TALK_WITH_TYPE_ACCOUNT;
        } else if (mToType == TALK_WITH_TYPE_ORG) {
            mTalkWithType = TALK_WITH_TYPE_ORG;
        }
        return mTalkWithType;
    }

    /**
     * Run after the from and to fields are filled. It marks the message received unless the
     * current user sent it, fixes the talk type, and names the partner. From u1 to u2 with current
     * user u1: received FALSE, partner u2. With current user u2: received TRUE, partner u1.
     */
    public void initWithCurrUser(String currUserId) {
        String talkWithCompany = null;
        String talkWithId = null;
        String talkWithName = null;

        setIsReceived(getFromId().equals(currUserId) ? FALSE : TRUE);
        int talkWithType = getTalkWithTypeByFromAndToType();
        setTalkWithType(talkWithType);

        talkWithCompany = getFromCompany();
        talkWithId = getFromId();
        talkWithName = getFromName();
        // When the sender is the current user, the partner is the receiver. This comparison needs
        // a non-null from id.
        if (talkWithId.equals(currUserId)) {
            talkWithCompany = getToCompany();
            talkWithId = getToId();
            talkWithName = getToName();
        }
        setTalkWithCompany(talkWithCompany);
        setTalkWithId(talkWithId);
        setTalkWithName(talkWithName);
        // Group and organization chats are keyed by the receiving group or org, overriding the
        // partner chosen above. Messages from every member therefore share one conversation id.
        switch (getTalkWithType()) {
            case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                setTalkWithCompany(getToCompany());
                setTalkWithId(getToId());
                setTalkWithName(getToName());
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ORG:
                setTalkWithCompany(getToCompany());
                setTalkWithId(getToId());
                setTalkWithName(getToName());
                break;
        }


    }

    public int getIsRead() {
        return mIsRead;
    }

    public void setIsRead(int isRead) {
        mIsRead = isRead;
    }

    public int getSendStatus() {
        return mSendStatus;
    }

    public void setSendStatus(int sendStatus) {
        mSendStatus = sendStatus;
    }

    public int getIsReceived() {
        return mIsReceived;
    }


    public void setIsReceived(int isReceived) {
        mIsReceived = isReceived;
    }

    public String getKeyword() {
        return mKeyword;
    }

    /**
     * An empty or null keyword hides the message; a non-empty one does not make it visible again.
     * Because initVisible resets visibility to true, the order of these two calls decides the
     * final value.
     */
    public void setKeyword(String keyword) {
        mKeyword = keyword;
        if (TextUtils.isEmpty(keyword)) {
            setIsVisible(false);
        }
    }


    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbNailPath) {
        mThumbnailPath = thumbNailPath;
    }

    public long getTopOrder() {
        // Read on every call from the shared-preference store, keyed by mTalkWithId, so the
        // conversation id must already be set.
        return SharedPrefManager.getInstance(BaseApplication.Instance).getTalkWithIdTopOrder(mTalkWithId);
    }

    public int getIsVoicePlayed() {
        // Messages this user sent always count as played; only received messages report the stored
        // flag.
        return mIsReceived == FALSE ? TRUE : mIsVoicePlayed;
    }

    public void setIsVoicePlayed(int isVoicePlayed) {
        mIsVoicePlayed = isVoicePlayed;
    }

    public int getReceiptStatus() {
        return mReceiptStatus;
    }

    public void setReceiptStatus(int receiptStatus) {
        mReceiptStatus = receiptStatus;
    }

    public String getFromCompany() {
        return mFromCompany;
    }

    public void setFromCompany(String fromCompany) {
        mFromCompany = fromCompany;
    }

    public String getToCompany() {
        return mToCompany;
    }

    public void setToCompany(String toCompany) {
        mToCompany = toCompany;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public boolean isCountUnread() {
        return mIsCountUnread;
    }

    public void setCountUnread(boolean countUnread) {
        mIsCountUnread = countUnread;
    }

    public boolean isNeedReadReceipt() {
        return isNeedReadReceipt;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        isNeedReadReceipt = needReadReceipt;
    }

    public boolean isDeleteAfterRead() {
        return isDeleteAfterRead;
    }

    public void setDeleteAfterRead(boolean deleteAfterRead) {
        isDeleteAfterRead = deleteAfterRead;
    }

    public String getAtUserIds() {
        return atUserIds;
    }

    public void setAtUserIds(String atUserIds) {
        this.atUserIds = atUserIds;
    }

    public String getToDeviceTypes() {
        return toDeviceTypes;
    }

    public void setToDeviceTypes(String toDeviceTypes) {
        this.toDeviceTypes = toDeviceTypes;
    }

    public String getEncryptedContent() {
        return encryptedContent;
    }

    public void setEncryptedContent(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public int getIsReadOnScreen() {
        return isReadOnScreen;
    }

    public void setIsReadOnScreen(int readOnScreen) {
        isReadOnScreen = readOnScreen;
    }

    public String getReplyMsgId() {
        return replyMsgId;
    }

    public void setReplyMsgId(String replyMsgId) {
        this.replyMsgId = replyMsgId;
    }

    public boolean isHint4OldClient() {
        return isHint4OldClient;
    }

    public void setHint4OldClient(boolean hint4OldClient) {
        isHint4OldClient = hint4OldClient;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean resend) {
        isResend = resend;
    }

    public String getLocalExtraInfo() {
        return localExtraInfo;
    }

    public void setLocalExtraInfo(String localExtraInfo) {
        this.localExtraInfo = localExtraInfo;
    }

    public int getIsSyncMsg() {
        return mIsSyncMsg;
    }

    public void setIsSyncMsg(int isSyncMsg) {
        mIsSyncMsg = isSyncMsg;
    }

    public int getLoadProg() {
        return mLoadProg;
    }

    public void setLoadProg(int prog) {
        mLoadProg = prog;
    }

    public boolean isNeedShowTime() {
        return mNeedShowTime;
    }

    public void setNeedShowTime(boolean needShowTime) {
        mNeedShowTime = needShowTime;
    }

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int status) {
        mFileStatus = status;
    }

    public boolean isAt() {
        return isAt;
    }

    public void setAt(boolean at) {
        isAt = at;
    }

    public boolean isOffLineMsg() {
        return isOffLineMsg;
    }

    public void setOffLineMsg(boolean offLineMsg) {
        isOffLineMsg = offLineMsg;
    }

    /**
     * Returns the content's msgTitle, or an empty string when the key is absent or the content is
     * not a JSON object.
     */
    public String getMsgTitle(){
        try {
            JSONObject object =new JSONObject(getContent());
            if(object.has("msgTitle")){
               LogPrint.debug(object.getString("msgTitle"));
               return object.getString("msgTitle");
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * For complex messages whose app type is disk share, reads file_name from contents[0].content;
     * otherwise reads it from the top level of the content. Returns null when any step fails.
     */
    public String getFileName() {
        String fileName = null;
        try {
            if (mMsgType == MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
                fileName = new JSONObject(mContent)
                        .getJSONArray("contents").getJSONObject(0).getJSONObject("content").getString("file_name");
            } else {
                fileName = new JSONObject(mContent)
                        .getString("file_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Follows the same two layouts as getFileName to read size; -1 means the size could not be
     * read.
     */
    public long getFileLength() {
        long size = -1;
        try {
            if (mMsgType == MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
                size = new JSONObject(mContent)
                        .getJSONArray("contents").getJSONObject(0).getJSONObject("content").getLong("size");
            } else {
                size = new JSONObject(mContent)
                        .getLong("size");
            }
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Reads the thumbnail key through the same two layouts as getFileName, returning null on
     * failure.
     */
    public String getThumbDiskId() {
        String diskId = null;
        try {
            if (mMsgType == MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
                diskId = new JSONObject(mContent)
                        .getJSONArray("contents").getJSONObject(0).getJSONObject("content").getString("thumbnail");
            } else {
                diskId = new JSONObject(mContent)
                        .getString("thumbnail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskId;
    }

    /**
     * Returns the download_url value through the same two layouts, or null on failure.
     */
    public String getDiskId() {
        String diskId = null;
        try {
            if (mMsgType == MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
                diskId = new JSONObject(mContent)
                        .getJSONArray("contents").getJSONObject(0).getJSONObject("content").getString("download_url");
            } else {
                diskId = new JSONObject(mContent)
                        .getString("download_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskId;
    }

    /**
     * Writes thumbnail at the top level of the content and stores the re-serialized JSON. Content
     * that does not parse is left unchanged.
     */
    public void setThumbDiskId(String id) {
        try {
            JSONObject json = new JSONObject(mContent);
            json.put("thumbnail", id);
            mContent = json.toString();
        } catch (JSONException e) {
        }
    }

    /**
     * Writes download_url at the top level and stores the re-serialized content. Unparseable
     * content is left as it was.
     */
    public void setDiskId(String id) {
        try {
            JSONObject json = new JSONObject(mContent);
            json.put("download_url", id);
            mContent = json.toString();
        } catch (JSONException e) {
        }
    }

    /**
     * Writes size at the top level and stores the re-serialized content. Unparseable content is
     * left as it was.
     */
    public void setFileLength(long size) {
        try {
            JSONObject json = new JSONObject(mContent);
            json.put("size", size);
            mContent = json.toString();
        } catch (JSONException e) {
        }
    }

    /**
     * Trims addr and treats a blank or missing value as null; for example, an addr of two spaces
     * returns null.
     */
    public String getLocAddr() {
        try {
            JSONObject json = new JSONObject(mContent);
            String addr = null;
            if (json.has("addr")) {
                addr = json.getString("addr").trim();
            }
            if (addr == null || addr.equals("")) {
                addr = null;
            }
            return addr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the content JSON with addr replaced but does not assign it to mContent, so the
     * result must be passed to setContent to take effect. Returns null when the content is not a
     * JSON object.
     */
    public String setLocAddr(String addr) {
        try {
            JSONObject json = new JSONObject(mContent);
            json.put("addr", addr);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns -1 when latitude is missing or the content is not a JSON object.
     */
    public double getLocLatitude() {
        try {
            return new JSONObject(mContent).getDouble("latitude");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns -1 when longitude is missing or the content is not a JSON object.
     */
    public double getLocLongitude() {
        try {
            return new JSONObject(mContent).getDouble("longitude");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getLocFrom() {
        // The string location is passed to JsonUtil as the default and is also returned when the
        // content does not parse.
        String devalutValue = "location";
        try {
            return JsonUtil.getString(new JSONObject(mContent), "from", devalutValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devalutValue;
    }

    /**
     * Reads action_type from contents[0]; returns 0 when any step fails.
     */
    public int getActionType() {
        try {
            JSONArray items = new JSONObject(mContent).getJSONArray("contents");
            return items.getJSONObject(0).getInt("action_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A top-level action_param wins; otherwise contents[0].action_param is used. Returns null on
     * failure.
     */
    public String getActionParam() {
        try {
            JSONObject contentJson = new JSONObject(mContent);
            if(contentJson.has("action_param")){
                return contentJson.getString("action_param");
            }
            return contentJson.getJSONArray("contents").getJSONObject(0).getString("action_param");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * invokeType is stored as a string and parsed after trimming. A missing key, a non-numeric
     * value or unparseable content all give -1.
     */
    public int getAppInvokeType() {
        try {
            JSONObject contentJson = new JSONObject(mContent);
            if (contentJson.has("invokeType")) {
                return Integer.valueOf(contentJson.getString("invokeType").trim());
            } else {
                LogPrint.debug("没有invokeType这个字段");
                return -1;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * generateKeyword uses this for common app, schedule, red packet and unlisted types. It is
     * null when brief is missing or the content is not a JSON object.
     */
    public String getAppBrief() {
        try {
            return new JSONObject(mContent).getString("brief");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Bulletin previews come from here; returns null when title is missing.
     */
    public String getTitle() {
        try {
            return new JSONObject(mContent).getString("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 除UNKONW状态的其他状态可被修改
     */
    public void setReadOnScreenWithoutUnkonw(int readOnScreen) {
        // This method never changes a message that holds UNKONW, while setIsReadOnScreen can.
        if (isReadOnScreen == IS_READ_ON_SCREEN_UNKONW) {
            return;
        }
        setIsReadOnScreen(readOnScreen);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly; add new fields at the same
        // position in both.
        dest.writeString(mMsgId);
        dest.writeString(mFromId);
        dest.writeString(mFromName);
        dest.writeInt(mFromType);
        dest.writeString(mToId);
        dest.writeString(mToName);
        dest.writeInt(mToType);
        dest.writeInt(mMsgType);
        dest.writeLong(mSendTime);
        dest.writeString(mContent);
        dest.writeLong(mCreatedTime);
        dest.writeString(mTalkWithCompany);
        dest.writeString(mTalkWithId);
        dest.writeString(mTalkWithName);
        dest.writeInt(mTalkWithType);
        dest.writeInt(mIsRead);
        dest.writeInt(mSendStatus);
        dest.writeString(mFilePath);
        dest.writeInt(mIsReceived);
        dest.writeString(mKeyword);
        dest.writeString(mThumbnailPath);
        dest.writeInt(mIsSyncMsg);
        dest.writeInt(mIsVoicePlayed);
        dest.writeInt(mLoadProg);
        dest.writeInt(mReceiptStatus);
        dest.writeString(mFromCompany);
        dest.writeString(mToCompany);
        dest.writeByte((byte)(mIsVisible ? 1 : 0));
        dest.writeByte((byte)(mIsCountUnread ? 1 : 0));
        dest.writeByte((byte)(isAt ? 1 : 0));
        dest.writeByte((byte)(isNeedReadReceipt ? 1 : 0));
        dest.writeByte((byte)(isDeleteAfterRead ? 1 : 0));
        dest.writeString(atUserIds);
        dest.writeByte((byte)(isOffLineMsg ? 1 : 0));
        dest.writeString(toDeviceTypes);
        dest.writeInt(isReadOnScreen);
        dest.writeString(replyMsgId);
        dest.writeByte((byte)(isHint4OldClient ? 1 : 0));
        dest.writeString(localExtraInfo);
        dest.writeString(encryptedContent);
    }

    /**
     * Each instance rebuilt here is a plain BaseMessageModel, created through the Parcel
     * constructor.
     */
    public static final Creator<BaseMessageModel> CREATOR = new Creator<BaseMessageModel>() {
        @Override
        public BaseMessageModel createFromParcel(Parcel in) {
            return new BaseMessageModel(in);
        }

        @Override
        public BaseMessageModel[] newArray(int size) {
            return new BaseMessageModel[size];
        }
    };
}
