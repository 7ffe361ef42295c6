package com.quaviro.sled.tcp.link;

import android.content.Intent;

import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgStickModel;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The recent-conversation list of the logged-in user: one DChatConversationModel per chat target,
 * holding its last visible message, unread count, tags (@me, new bulletin...) and pin state. It is
 * loaded from the user's database on first use, kept in memory, and every change is saved and
 * announced with ACTION_MESSAGE_CENTER_UPDATE. reset() drops it on login/logout.
 */
public class ChatConversationManager {
    protected static ChatConversationManager instance;

    protected ChatConversationMemoryList list;
    protected final Object lock = new Object();

    public static synchronized ChatConversationManager getInstance() {
        if (instance == null) instance = new ChatConversationManager();
        return instance;
    }

    /** Forgets the in-memory list; the next access loads it again from the current database. */
    public void reset() {
        synchronized (lock) {
            list = null;
        }
    }

    /** The in-memory list (loaded on first call). Callers must not change it. */
    public ChatConversationMemoryList getList() {
        synchronized (lock) {
            if (list == null) {
                ChatConversationMemoryList loaded = new ChatConversationMemoryList();
                List<DChatConversationModel> rows = new Select().from(DChatConversationModel.class).queryList();
                if (rows != null) {
                    for (DChatConversationModel row : rows) {
                        if (row != null && row.getTalkWithId() != null && loaded.find(row.getTalkWithId()) == null)
                            loaded.add(row);
                    }
                }
                list = loaded;
            }
            return list;
        }
    }

    public DChatConversationModel find(String talkWithId) {
        synchronized (lock) {
            return getList().find(talkWithId);
        }
    }

    /** A snapshot of the list, in memory order. */
    public List<DChatConversationModel> copy2() {
        synchronized (lock) {
            return new ArrayList<>(getList());
        }
    }

    /** A snapshot sorted for display: forced-top, then pinned (latest pin first), then newest message. */
    public List<DChatConversationModel> copy2ByOrder() {
        List<DChatConversationModel> result = copy2();
        Collections.sort(result, ORDER);
        return result;
    }

    public List<DChatConversationModel> getListByOrder() {
        return copy2ByOrder();
    }

    protected static long messageTime(DChatConversationModel model) {
        DMessageModel msg = model.getMessageModel();
        if (msg == null || msg.getSendTime() == null) return 0;
        return msg.getSendTime().getTime();
    }

    protected static final Comparator<DChatConversationModel> ORDER = new Comparator<DChatConversationModel>() {
        @Override
        public int compare(DChatConversationModel a, DChatConversationModel b) {
            if (a.isForcedTop() != b.isForcedTop()) return a.isForcedTop() ? -1 : 1;
            Date ta = a.getTopTime();
            Date tb = b.getTopTime();
            if ((ta == null) != (tb == null)) return ta != null ? -1 : 1;
            if (ta != null && ta.getTime() != tb.getTime()) return ta.getTime() > tb.getTime() ? -1 : 1;
            long ma = messageTime(a);
            long mb = messageTime(b);
            return ma == mb ? 0 : (ma > mb ? -1 : 1);
        }
    };

    /**
     * A message was saved or sent: its conversation is created if needed, takes the message as
     * its last one unless it already shows a newer one, and recounts its unread messages.
     */
    public void receiveMessage(DMessageModel msg) {
        if (msg == null || msg.getTalkWithId() == null) return;
        synchronized (lock) {
            ChatConversationMemoryList conversations = getList();
            DChatConversationModel model = conversations.find(msg.getTalkWithId());
            if (model == null) {
                if (!msg.isVisible()) return;
                model = new DChatConversationModel();
                model.setTalkWithId(msg.getTalkWithId());
                model.setTalkWithType(msg.getTalkWithType());
                model.setTalkWithCompany(msg.getTalkWithCompany());
                // the flags of its stored group or service account and the pin the stick sync saved (ContactGroupSync, ContactAccountSync, MessageCenterApi.syncData)
                DGroupModel group = DGroupModel.getById(msg.getTalkWithId());
                DAccountModel account = group == null ? DAccountModel.getById(msg.getTalkWithId()) : null;
                model.setNoNotify(group != null ? group.isNoDisturbing() : account != null && account.isNoDisturbing());
                model.setForcedTop(group != null ? group.isSticky() : account != null && account.isSticky());
                DMsgStickModel stick = new Select().from(DMsgStickModel.class).where(new Property<String>(DMsgStickModel.class, "stickId").eq(msg.getTalkWithId())).querySingle();
                model.setTopTime(stick == null ? null : stick.getStickTime());
                conversations.add(model);
            }
            if (msg.isVisible()) {
                DMessageModel current = model.getMessageModel();
                boolean sameMsg = current != null && msg.getMsgId() != null && msg.getMsgId().equals(current.getMsgId());
                long msgTime = msg.getSendTime() == null ? 0 : msg.getSendTime().getTime();
                if (current == null || sameMsg || msgTime >= messageTime(model)) {
                    model.setMessageModel(msg);
                }
            }
            model.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(msg.getTalkWithId()));
            model.save();
        }
        notifyChanged();
    }

    /** Reloads the last visible message of a conversation from the database (after a delete, revoke or hide). */
    public void reloadMsg(int talkWithType, String talkWithId) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null) {
                DMessageModel last = DMessageModel.getVisibleQueryOrderBy(talkWithType, talkWithId).limit(1).querySingle();
                if (last == null) { // a row on screen may be drawing the model: it keeps its message, the list takes a copy
                    int index = getList().indexOf(model);
                    model = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(model), DChatConversationModel.class);
                    getList().set(index, model);
                }
                model.setMessageModel(last);
                model.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    /** Re-reads the conversation's last message (its state changed, e.g. a receipt arrived). */
    public void refreshLastMessage(String talkWithId) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null && model.getMessageModel() != null) {
                DMessageModel fresh = DMessageModel.getById(model.getMessageModel().getMsgId());
                if (fresh != null) {
                    model.setMessageModel(fresh);
                    changed = true;
                }
            }
        }
        if (changed) notifyChanged();
    }

    public void reloadUnreadCount(String talkWithId) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null) {
                model.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    /** Removes the conversation from the list (its messages stay). */
    public void deleteMessage(String talkWithId) {
        DChatConversationModel removed;
        synchronized (lock) {
            ChatConversationMemoryList conversations = getList();
            removed = conversations.find(talkWithId);
            if (removed != null) {
                conversations.remove(removed);
                removed.delete();
            }
        }
        if (removed != null) notifyChanged();
    }

    public void setTargetTalkWithIdMessageReaded(String talkWithId) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null) {
                model.setUnreadCount(0);
                model.removeAutoReadTags();
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    /** Every conversation read. */
    public void setMessageReaded() {
        synchronized (lock) {
            for (DChatConversationModel model : getList()) {
                if (model.getUnreadCount() != 0) {
                    model.setUnreadCount(0);
                    model.removeAutoReadTags();
                    model.save();
                }
            }
        }
        notifyChanged();
    }

    /** Unread messages of conversations that notify (no-notify conversations do not count). */
    public int getUnreadCount() {
        int count = 0;
        synchronized (lock) {
            for (DChatConversationModel model : getList()) {
                if (!model.isNoNotify()) count += Math.max(0, model.getUnreadCount());
            }
        }
        return count;
    }

    /**
     * [0]: the conversations with unread messages (List of DChatConversationModel), [1]: their
     * unread total (Integer), no-notify conversations included.
     */
    public Object[] getUnreadInfo() {
        List<DChatConversationModel> unread = new ArrayList<>();
        int total = 0;
        synchronized (lock) {
            for (DChatConversationModel model : getList()) {
                if (model.getUnreadCount() > 0) {
                    unread.add(model);
                    total += model.getUnreadCount();
                }
            }
        }
        return new Object[]{unread, total};
    }

    public void addTag(String talkWithId, DChatConversationTagModel tagModel) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null && tagModel != null) {
                model.addTag(tagModel);
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    public void removeTag(String talkWithId, String key) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null) {
                model.removeTag(key);
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    /** Drops the tags that go away once the chat is read (@me, @all...). */
    public void removeAutoReadTags(String talkWithId) {
        boolean changed = false;
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model != null) {
                model.removeAutoReadTags();
                model.save();
                changed = true;
            }
        }
        if (changed) notifyChanged();
    }

    /** The oldest @me/@all tag of the conversation, or null. */
    public DChatConversationTagModel getFirstAtTag(String talkWithId) {
        synchronized (lock) {
            DChatConversationModel model = getList().find(talkWithId);
            if (model == null || model.getTagList() == null) return null;
            DChatConversationTagModel first = null;
            for (DChatConversationTagModel tag : model.getTagList()) {
                if (!"AT_ME".equals(tag.getKey()) && !"AT_ALL".equals(tag.getKey())) continue;
                if (first == null || tag.getSendTime() < first.getSendTime()) first = tag;
            }
            return first;
        }
    }

    protected void notifyChanged() {
        try {
            BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
