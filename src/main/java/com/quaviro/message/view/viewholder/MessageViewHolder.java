/*
 * Builds and drives the per-message rows of a chat list. A reflective factory picks a holder
 * subclass by message type, and the base class wires the long-press menu, touch handling and a
 * selection checkbox that subclasses fill in. Binding goes through setMessageEntity, which keeps
 * the raw message, resolves it with MessageHelper.getRealMsg and hands the result to
 * setMessageEntityCore, the hook subclasses override; refresh replays that hook on the main
 * thread. A long press builds the menu from getContextMenuItemList and
 * getContextMenuItemListAfter, orders it with sortMenuItems, shows it in a popup and routes the
 * chosen label back to onContextMenuItemClick, where actions are matched by their localized text.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonPopupWindow;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Message types whose holder class is built with the three-argument constructor (View,
     * Adapter, boolean), the boolean receiving the isReceiver flag.
     */
    static protected HashMap<Integer, Class<? extends MessageViewHolder>> orientationViewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();
    /**
     * Message types whose holder class is built with only (View, Adapter), so the isReceiver flag
     * is not passed.
     */
    static protected HashMap<Integer, Class<? extends MessageViewHolder>> viewHolderTypeMap = new HashMap<Integer, Class<? extends MessageViewHolder>>();

    static {
        // Several types may share one class, as 1 and 98 both map to TextMessageViewHolder.
        orientationViewHolderTypeMap.put(1, TextMessageViewHolder.class);
        orientationViewHolderTypeMap.put(98, TextMessageViewHolder.class);
        orientationViewHolderTypeMap.put(2, ImageMessageViewHolder.class);
        orientationViewHolderTypeMap.put(6, VoiceMessageViewHolder.class);
        orientationViewHolderTypeMap.put(5, VideoMessageViewHolder.class);
        orientationViewHolderTypeMap.put(3, FileMessageViewHolder.class);
        orientationViewHolderTypeMap.put(7, LocationMessageViewHolder.class);
        orientationViewHolderTypeMap.put(11, Common1MessageViewHolder.class);
        orientationViewHolderTypeMap.put(96, MixMessageViewHolder.class);
        orientationViewHolderTypeMap.put(10, ShareMessageViewHolder.class);
        orientationViewHolderTypeMap.put(14, NewDiskShareMessageViewHolder.class);
        orientationViewHolderTypeMap.put(13, EventMessageViewHolder.class);
        orientationViewHolderTypeMap.put(16, ShakeMessageViewHolder.class);
        orientationViewHolderTypeMap.put(19, CardMessageViewHolder.class);
        orientationViewHolderTypeMap.put(18, RedPacketMessageViewHolder.class);

        orientationViewHolderTypeMap.put(20, SharedLocationMessageViewHolder.class);
        orientationViewHolderTypeMap.put(15, VideoCallMessageViewHolder.class);
        orientationViewHolderTypeMap.put(22, VoiceCallMessageViewHolder.class);
        orientationViewHolderTypeMap.put(23, RemoteVideoMessageViewHolder.class);

        // These entries sit in the two-argument map, so these holders are constructed without the
        // isReceiver flag.
        viewHolderTypeMap.put(0, ControlMessageViewHolder.class);
        viewHolderTypeMap.put(66, CancelMessageViewHolder.class);
        viewHolderTypeMap.put(-1, UnkonwMessageViewHolder.class);
    }

    /**
     * Resolves the message with getRealMsg first, so the check uses the resolved message's type.
     * Type 99 casts the content to ComplexMessageContent and defers to
     * ComplexMessageViewHolderFactory with the content's own type; any other type returns true
     * only when neither map has an entry, e.g. type 2 finds ImageMessageViewHolder and gives
     * false.
     */
    public static boolean isNoImplementViewHolder(DMessageModel message){
        message = MessageHelper.getRealMsg(message);
        int msgType = message.getMsgType();
        if (msgType == 99) {
            ComplexMessageContent content = (ComplexMessageContent) message.getMessageContent();
            return ComplexMessageViewHolderFactory.isNoImplementViewHolder(content.getType());
        } else {
            return orientationViewHolderTypeMap.get(msgType) == null && viewHolderTypeMap.get(msgType) == null;
        }
    }

    /**
     * The three-argument map is checked first, so a type registered in both maps gets the
     * three-argument constructor. getConstructor finds only public constructors, so each
     * registered class needs a public one with exactly these parameter types. Any Throwable from
     * lookup or construction is printed and swallowed, and that case, like an unregistered type,
     * falls back to NoImplementViewHolder, so the result is never null.
     */
    public static MessageViewHolder buildMessageViewHolder(int msgType, View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        Class<? extends MessageViewHolder> cls;
        MessageViewHolder viewHolder = null;
        try {
            Constructor<? extends MessageViewHolder> constructor;
            if ((cls = orientationViewHolderTypeMap.get(msgType)) != null) {
                // boolean.class, not Boolean.class, so the lookup matches a primitive boolean
                // parameter.
                constructor = cls.getConstructor(new Class[]{View.class, ChatRecycleView.Adapter.class, boolean.class});
                viewHolder = constructor.newInstance(new Object[]{itemView, adapter, isReceiver});
            } else if ((cls = viewHolderTypeMap.get(msgType)) != null) {
                constructor = cls.getConstructor(new Class[]{View.class, ChatRecycleView.Adapter.class});
                viewHolder = constructor.newInstance(new Object[]{itemView, adapter});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (viewHolder == null) {
            viewHolder = new NoImplementViewHolder(itemView, adapter, isReceiver);
        }
        return viewHolder;
    }

    /**
     * Stays null until a subclass calls addContentViewToLayout; while null, the select-mode
     * methods have no effect.
     */
    protected CheckedTextView checkedView;

    /**
     * The resolved message from getRealMsg; menus, refresh, deletion and resend all act on this
     * one.
     */
    protected DMessageModel msgEntity;
    /**
     * The message exactly as passed to setMessageEntity, before resolution.
     */
    protected DMessageModel rawMsgEntity;

    protected ChatRecycleView.Adapter adapter;
    protected ViewGroup layout;
    protected LayoutInflater layoutInflater;
    protected DefaultLongClickListener defaultLongClickListener;
    protected int positionOnRecyclerView;
    protected Context context;

    /**
     * Installs the long-click and touch listeners on layout, so a long press anywhere on the row
     * opens the menu; the long-click listener is also kept in the protected
     * defaultLongClickListener field.
     */
    public MessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
        super(itemView);
        this.adapter = adapter;
        layoutInflater = LayoutInflater.from(itemView.getContext());
        if (itemView instanceof ViewGroup)
            layout = (ViewGroup) itemView;
        context = itemView.getContext();
        layout.setOnLongClickListener(defaultLongClickListener = new DefaultLongClickListener());
        layout.setOnTouchListener(new DefaultTouchListener());
    }

    public void initialize() {
    }

    /**
     * The content view fills the row's width and wraps its height. R.id.checked_view is then
     * searched in the whole row and cast, so a view with that id must be a CheckedTextView;
     * without one, checkedView stays null and selection is off for this holder.
     */
    protected void addContentViewToLayout(View contentView) {
        layout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkedView = (CheckedTextView) layout.findViewById(R.id.checked_view);
    }

    /**
     * Subclasses render from setMessageEntityCore, which always receives the resolved message
     * rather than the raw one.
     */
    public void setMessageEntity(DMessageModel msg) {
        this.rawMsgEntity = msg;
        this.msgEntity = MessageHelper.getRealMsg(msg);
        setMessageEntityCore(msgEntity);
    }

    protected void setMessageEntityCore(DMessageModel msg) {
    }

    public DMessageModel getMsgEntity() {
        return msgEntity;
    }

    /**
     * setMessageEntityCore touches views, so a call from another thread is posted to layout's
     * queue. The posted runnable reads msgEntity when it runs, so it draws whatever message is
     * bound at that moment.
     */
    protected void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setMessageEntityCore(msgEntity);
        } else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setMessageEntityCore(msgEntity);
                }
            });
        }
    }

    protected void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onBindViewHolder() {
    }

    /**
     * Matches the chosen label against the same getters used to build the menu; the delete label
     * comes from the overridable getMenuDeleteText. A label matching none of these branches does
     * nothing here.
     */
    protected void onContextMenuItemClick(String selected) {
        if (selected.equals(getMenuDeleteText())) {
            deleteMessage();
            // After deletion, a message whose send status is not success is also passed to
            // cancelMessage with null arguments.
            if (msgEntity.getSendStatus() != BaseMessageModel.MSG_SEND_STATUS_SUCCESS) {
                MessageHelper.cancelMessage(msgEntity, null, null);
            }
        }else if (selected.equals(getLongClickMenuCopy())) {
            MessageHelper.copyMessage(context, msgEntity);
        }else if (selected.equals(getLongClickMenuForward())) {
            MessageHelper.forwardMessage(context, msgEntity);
        } else if (selected.equals(getLongClickMenuResend())) {
            // The status is set and the row redrawn before save and send, so the row shows the
            // sending state at once and the stored copy carries it before sendMessage runs.
            msgEntity.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
            refresh();
            msgEntity.save();
            MessageHelper.sendMessage(msgEntity);
        } else if (selected.equals(getLongClickMenuMore())) {
            // More and Reply need chatRecycleView from setChatRecycleView; without it they do
            // nothing.
            if (chatRecycleView != null)
                chatRecycleView.onMoreMenuClick(this);
        }else if(selected.equals(getLongClickMenuCancel())){
            MessageHelper.cancelMessageWithProgress(context, msgEntity);
        }else if (selected.equals(getLongClickMenuReply()) && chatRecycleView != null){
            chatRecycleView.onReplyMenuClick(this);
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when menu mode is off or the item list is
     * null or empty. Otherwise it sorts, vibrates, and opens a popup anchored on the pressed view,
     * titled with the talk-with name and built with the application instance.
     */
    public class DefaultLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            if (!canOpenMenuMode()) {
                return false;
            }
            List<String> selectedItemList = getContextMenuItemListAfter();
            if (selectedItemList == null || selectedItemList.size() == 0) return false;
            sortMenuItems(selectedItemList);
            longPressVibrate();
            // The labels are frozen into a final array so the popup callback maps a clicked index
            // back to the same label text.
            final String[] items = selectedItemList.toArray(new String[0]);
            new CommonPopupWindow(CMBaseApplication.Instance).showPopupWindow(view, msgEntity.getTalkWithName(), items, new CommonPopupWindow.PopupWindowItemClickListener() {
                @Override
                public void itemClick(int index) {
                    String selected = items[index];
                    onContextMenuItemClick(selected);
                }
            });
            // Set after the popup opens so the coming ACTION_UP is swallowed by
            // DefaultTouchListener.
            isLongPress = true;
            return true;
        }

    }

    /**
     * Shared by both listeners: the long-click listener sets it, and the touch listener clears it
     * on the next down or when it swallows the up.
     */
    boolean isLongPress = false;
    class DefaultTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true on the up that ends a long press keeps that release from reaching the
            // view as a click. Clearing the flag on ACTION_DOWN keeps a stale flag from swallowing
            // a later tap's release.
            if(event.getAction() == MotionEvent.ACTION_UP && isLongPress){
                isLongPress = false;
                return true;
            }
            else if(event.getAction() == MotionEvent.ACTION_DOWN)
                isLongPress = false;
            // Every other event is handed to the view's own onTouchEvent, so normal click and
            // long-press detection keep working.
            return v.onTouchEvent(event);
        }
    }

    /**
     * Optional link to the list; the More and Reply actions need it.
     */
    protected ChatRecycleView chatRecycleView;

    public void setChatRecycleView(ChatRecycleView chatRecycleView) {
        this.chatRecycleView = chatRecycleView;
    }

    /**
     * A 10 ms pulse as feedback for the long press; Android requires the VIBRATE permission for
     * this call.
     */
    public void longPressVibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(10);
    }

    /**
     * Removes the message through MessageHelper, then drops it from the adapter by message id when
     * an adapter is set.
     */
    public void deleteMessage() {
        MessageHelper.deleteMsg(msgEntity);
        if (adapter != null) {
            adapter.removeItem(msgEntity.getMsgId());
        }
    }

    public void setPositionOnRecyclerView(int positionOnRecyclerView) {
        this.positionOnRecyclerView = positionOnRecyclerView;
    }

    /**
     * Hook returning true; when it returns false the long-click listener opens no menu.
     */
    protected boolean canOpenMenuMode(){
        return true;
    }

    /**
     * Hook returning true; when it returns false, setSelected, setSelectMode and hasSelectMode are
     * disabled and More is left out of the menu.
     */
    protected boolean canOpenSelectMode(){
        return true;
    }

    public void setSelected(boolean selected){
        if(!canOpenSelectMode())
            return;
        if(checkedView != null)
            checkedView.setChecked(selected);
    }

    public void setSelectMode(boolean isSelectMode){
        if(!canOpenSelectMode())
            return;

        if(checkedView != null){
            checkedView.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        }
    }

    public boolean hasSelectMode(){
        return canOpenSelectMode() && checkedView != null;
    }

    /**
     * Each click computes the toggled state and asks the listener first. A result of Boolean.TRUE
     * vetoes the change and the box keeps its old state; false or null applies it. Takes effect
     * only when checkedView is set, so it must follow addContentViewToLayout.
     */
    public void setOnSelectedChangedListener(final Method.Func2<MessageViewHolder, Boolean, Boolean> selectedChangedListener){
        if(checkedView != null){
            checkedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean newChecked = !checkedView.isChecked();
                    Boolean result = selectedChangedListener.invoke(MessageViewHolder.this, newChecked);
                    if(Boolean.TRUE.equals(result))
                        return;

                    checkedView.setChecked(newChecked);
                }
            });
        }
    }

    /**
     * Base menu: Delete always, Forward unless the conversation is of account type. Returns a new
     * mutable list, which getContextMenuItemListAfter appends to.
     */
    protected List<String> getContextMenuItemList(){
        List<String> selectedItemList = new ArrayList<>();
        selectedItemList.add(getMenuDeleteText());
        if(msgEntity != null && msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
            selectedItemList.add(getLongClickMenuForward());
        return selectedItemList;
    }

    /**
     * A null list from an override is replaced by an empty one. Then Resend is added for failed
     * messages, Withdraw for successfully sent messages of your own in private, group or org chats
     * while logged in, and More when select mode is allowed. Example: your failed private message
     * gives Delete, Forward, Resend, More, without Withdraw because its status is not success.
     */
    protected List<String> getContextMenuItemListAfter(){
        List<String> selectedItemList = getContextMenuItemList();
        if(selectedItemList == null)
            selectedItemList = new ArrayList<>();
        IAuthApi authApi = ModuleApiManager.getAuthApi();
        if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_FAIL) {
            selectedItemList.add(getLongClickMenuResend());
        }
        // The && order checks isLogin before getLoginInfo is called.
        if ((msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE
                || msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP
                || msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG)
                && authApi.isLogin() && msgEntity.getFromId().equals(authApi.getLoginInfo().getUserId())
                && msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS
            ){
            selectedItemList.add(getLongClickMenuCancel());
        }
        if(canOpenSelectMode()){
            selectedItemList.add(getLongClickMenuMore());
        }
        return selectedItemList;
    }

    /**
     * Ranks the thirteen listed labels 0 to 12 in listed order, More 99 and any other label 50, so
     * unknown labels land after known ones but before More. Example: Delete, Forward, Resend, More
     * become Resend (1), Forward (4), Delete (11), More (99). Keys are localized strings, so two
     * actions with identical text share one entry and the later rank wins.
     */
    protected void sortMenuItems(List<String> selectedItemList){
        final Map<String, Integer> sortMap = new HashMap<>();
        int index = 0;
        sortMap.put(getLongClickMenuSilentPlay(), index ++);
        sortMap.put(getLongClickMenuResend(), index ++);
        sortMap.put(getLongClickMenuCopy(), index ++);
        sortMap.put(getLongClickMenuForwardApp(), index ++);
        sortMap.put(getLongClickMenuForward(), index ++);
        sortMap.put(getLongClickMenuReply(), index ++);
        sortMap.put(getLongClickMenuCollection(), index ++);
        sortMap.put(getLongClickMenuCancel(), index ++);
        sortMap.put(getLongClickMenuTurnText(), index ++);
        sortMap.put(getLongClickMenuPackUpText(), index ++);
        sortMap.put(getLongClickMenuSetAsNotice(), index ++);
        sortMap.put(getLongClickMenuDelete(), index ++);
        sortMap.put(getLongClickMenuIdentifyQrCode(), index ++);
        sortMap.put(getLongClickMenuMore(), 99);

        //按照menu的指定位置进行排序
        Collections.sort(selectedItemList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                Integer index1 = sortMap.get(s1);
                Integer index2 = sortMap.get(s2);
                index1 = index1 == null ? 50 : index1;
                index2 = index2 == null ? 50 : index2;
                return index1 < index2 ? -1 : 1;
            }
        });
    }

    /**
     * Overridable hook; its result is both added by getContextMenuItemList and matched in
     * onContextMenuItemClick, so the two stay in step.
     */
    protected String getMenuDeleteText(){
        return getLongClickMenuDelete();
    }

    /**
     * Each label getter resolves its string resource on every call, so it follows the current
     * locale, and menu building and click matching get equal strings.
     */
    public static String getLongClickMenuDelete(){
        return UITools.getLocaleTextResource(R.string.delete);
    }
    public static String getLongClickMenuCopy(){
        return UITools.getLocaleTextResource(R.string.copy);
    }

    public static String getLongClickMenuForward(){
        return UITools.getLocaleTextResource(R.string.forward);
    }

    public static String getLongClickMenuResend(){
        return UITools.getLocaleTextResource(R.string.rewire);
    }

    public static String getLongClickMenuCancel(){
        return UITools.getLocaleTextResource(R.string.withdrawn);
    }

    public static String getLongClickMenuMore(){
        return UITools.getLocaleTextResource(R.string.more);
    }

    public static String getLongClickMenuCollection(){
        return UITools.getLocaleTextResource(R.string.blog_menu_favorite);
    }

    public static String getLongClickMenuTurnText(){
        return UITools.getLocaleTextResource(R.string.turn_the_text);
    }

    public static String getLongClickMenuPackUpText(){
        return UITools.getLocaleTextResource(R.string.pack_up_the_text);
    }

    public static String getLongClickMenuSetAsNotice(){
        return UITools.getLocaleTextResource(R.string.set_as_notice);
    }

    public static String getLongClickMenuIdentifyQrCode(){
        return UITools.getLocaleTextResource(R.string.try_identify_qr_code);
    }

    public static String getLongClickMenuSilentPlay(){
        return UITools.getLocaleTextResource(R.string.silent_play);
    }

    public static String getLongClickMenuReply() {
        return UITools.getLocaleTextResource(R.string.reply);
    }

    /**
     * Resolved through UITools.getString instead of getLocaleTextResource like the other labels.
     */
    public static String getLongClickMenuForwardApp(){
        return UITools.getString(R.string.forword_app);
    }
}
