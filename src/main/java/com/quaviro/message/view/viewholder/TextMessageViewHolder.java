/*
 * Shows a plain text message with clickable links and phone numbers, and builds the long-press
 * menu for copy, forward to app, set as notice, collection and reply. initialize creates the text
 * view and a SpannableStringHelper whose handlers open the web view or a dial sheet. Those
 * handlers skip the tap that ends a long press by checking the shared isLongPress flag.
 * setMessageEntityCore takes text from TextMessageContent, or from the raw content otherwise,
 * parses it with the helper, and shows the read-receipt tip on received messages that ask for one.
 * forwardBulletin is static and needs only a context and a message.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.SpannableStringHelper;

import java.util.HashMap;
import java.util.List;

public class TextMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected TextView textView;
    protected SpannableStringHelper spannableStringHelper;

    public TextMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        textView = (TextView) this.layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        // getTextSize returns pixels, so the size is scaled by the user's text multiple and set in
        // pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textView.getTextSize()* ModuleApiManager.getSettingApi().getTextSizeMultiple());
        this.setContentView(textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnClickListener(new TxtClickListener());
        textView.setOnLongClickListener(this.defaultLongClickListener);
        spannableStringHelper = new SpannableStringHelper(context);
        spannableStringHelper.setOnHrefClickListener(new Method.Action1<String>() {
            public void invoke(String p) {
                // The release of a long press also fires the link click. The first such click is
                // swallowed and the flag is reset so the next tap works.
                if(isLongPress) {
                    isLongPress = false;
                    return;
                }
                // Besides the sender extras, the message id is passed as inlineMsgId.
                Intent intent = LinkWebviewActivity.createIntent(context, null, p, true);
                intent.putExtra("sourceType", msgEntity.getFromType());
                intent.putExtra("sourceId", msgEntity.getFromId());
                intent.putExtra("sourceName", msgEntity.getFromName());
                intent.putExtra("sourceDisplayName", msgEntity.getSourceDisplayName());
                intent.putExtra("inlineMsgId", msgEntity.getMsgId());
                context.startActivity(intent);
            }
        });
        spannableStringHelper.setOnTelClickListener(new Method.Action1<String>() {
            public void invoke(final String tel) {
                if(isLongPress) {
                    isLongPress = false;
                    return;
                }
                LogPrint.mark();

                final ActionSheet actionSheet = new ActionSheet(context);

                // The sheet has a single dial entry, so any selection calls the number and then
                // hides the sheet.
                actionSheet.show(new String[] {
                        UITools.getLocaleTextResource(R.string.dial)}, new Method.Action1<Integer>() {

                    public void invoke(Integer p) {
                        Util.callPhone(context, tel);
                        actionSheet.hide();
                    }
                }, true);
            }
        });
    }

    // Shows the full text on a double click
    class TxtClickListener implements View.OnClickListener{

        /**
         * Starting at -1 makes the gap on the first click so large that it never counts as a
         * double click.
         */
        long lastClickTime = -1;

        @Override
        public void onClick(View v) {
            // Example: clicks at 1000 ms and 1300 ms differ by 300, which is under 400, so the
            // full text is shown. lastClickTime updates on every click, so each later quick click
            // triggers again.
            if(System.currentTimeMillis() - lastClickTime < 400){
                if(adapter != null){
                    adapter.showFullTxt(textView, textView.getText());
                }
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
        // Own messages draw links in the same colour as the text.
        textView.setLinkTextColor(ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        CharSequence text = "";
        if(msgEntity.getMessageContent() instanceof TextMessageContent){
            TextMessageContent textMessageContent = (TextMessageContent)msgEntity.getMessageContent();
            text = textMessageContent.getText();
        }
        else {
            text = msgEntity.getContent();
        }
        // A null text becomes empty so the helper always gets a non-null input.
        if(text == null)
            text = "";
        SpannableString ss = spannableStringHelper.parse(text);
        textView.setText(ss);
        textView.requestLayout();
        if(this.isReceiver){
            // Hidden first so a recycled holder does not keep the tip from an earlier message.
            this.recReceiptTipView.setVisibility(View.GONE);
            if (msgEntity.isNeedReadReceipt()){
                this.recReceiptTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void onForwordAppClick() {
        ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(this.context, UITools
                .getLocaleTextResource(R.string.select_server), new Method.Action2<BaseActivity, ServiceModel>() {
            public void invoke(BaseActivity activity,ServiceModel model) {
                HashMap<String, String> params = new HashMap<String, String>();
                // The selected service receives the displayed text under the "__text" key.
                params.put("__text", textView.getText().toString());
                ModuleApiManager.getDiscoveryApi().startService(activity, model, params);
            }
        }, new Method.Func1<ServiceModel, Boolean>() {

            public Boolean invoke(ServiceModel serviceModel) {
                // Only services that accept parameters are offered in the selector.
                return serviceModel.isSupportParams();
            }
        });
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> items = super.getContextMenuItemList();
        // Inserting at index 1 requires the inherited list to hold at least one item. The forward
        // item then goes right after copy at index 2.
        items.add(1, this.getLongClickMenuCopy());
        if(ServiceModel.isAnySupportParams()) {
            items.add(2, this.getLongClickMenuForwardApp());
        }
        if(this.msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            String groupId = this.msgEntity.getTalkWithId();
            DGroupModel groupModel = DGroupModel.getById(groupId);
            // Set as notice appears only for the group owner or an admin. An unknown group adds
            // nothing.
            if (groupModel != null && (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(groupModel.getOwnerId())
                    || groupModel.isAdmin(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))) {
                items.add(this.getLongClickMenuSetAsNotice());
            }
        }
        // Collection is hidden only when the global flag is on and the chat is with an account.
        if(!ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE || msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
            items.add(this.getLongClickMenuCollection());
        }
        items.add(getLongClickMenuReply());

        return items;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        if (text.equals(this.getLongClickMenuSetAsNotice())) {
            TextMessageViewHolder.forwardBulletin(this.context, this.msgEntity);
        }
        else if (text.equals(this.getLongClickMenuCollection())) {
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            // From-types 1 and 2 are both saved as source type 1. Other types are kept as they
            // are.
            if (msgEntity.getFromType() == 2 || msgEntity.getFromType() == 1) {
                collectionModel.setSourceType(1);
            }else{
                collectionModel.setSourceType(msgEntity.getFromType());
            }
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            collectionModel.setContentType(1);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        }
        else if(text.equals(getLongClickMenuForwardApp())) {
            this.onForwordAppClick();
        }
        else {
            super.onContextMenuItemClick(text);
        }
    }

    public static void forwardBulletin(Context context, DMessageModel msg) {
        if(msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {//如果是群聊则
            // Non-group messages do nothing. Example: user name "Ann" and a 30-character message
            // give "Ann：" plus the first 16 characters, which is 20 characters. The content is cut
            // to 500 characters.
            String title = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName() + "：" + msg.getContent();
            String content = msg.getContent();
            if(title.length() > 20) {
                title = title.substring(0, 20);
            }
            if(content.length() > 500) {
                content = content.substring(0, 500);
            }
            BulletinModel model = new BulletinModel();
            model.setTitle(title);
            model.setContent(content);
            ModuleApiManager.getContactApi().startBulletinSendActivity(context, msg.getTalkWithId(), model);
        }
    }
}
