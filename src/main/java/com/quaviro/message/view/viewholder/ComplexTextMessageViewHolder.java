/*
 * Renders a message whose content is JSON holding a list of items, and shows the first item's text
 * in a bubble that can be tapped and long-pressed. initialize() builds one scaled, link-aware
 * TextView. setMessageEntityCore() then fills it for each message: it parses expressions, passes
 * the result through SpannableStringHelper, and attaches a click listener built from the same
 * message. The long-press menu and its handler both use getContentText(). Copy takes the rendered
 * text, while collecting stores the trimmed raw text.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.quaviro.sled.view.SpannableStringHelper;

import java.util.ArrayList;
import java.util.List;

public class ComplexTextMessageViewHolder extends MessageOrientationBubbleViewHolder
{
    protected TextView textView;
    protected ComplexMessageContent messageContent;
    protected SpannableStringHelper spannableStringHelper;

    public ComplexTextMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean receiver) {
        super(itemView, adapter, receiver);
    }

    @Override
    public void initialize() {
        super.initialize();


        textView = (TextView) layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        // getTextSize() returns pixels, so the scaled size is set back in COMPLEX_UNIT_PX to keep
        // the units matched; for example, 42 px with a multiple of 1.2 becomes 50.4 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ModuleApiManager.getSettingApi().getTextSizeMultiple());
        // LinkMovementMethod lets ClickableSpans in the bound text receive taps; without it they
        // display but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        setContentView(textView);
        textView.setOnLongClickListener(new DefaultLongClickListener());

        spannableStringHelper = new SpannableStringHelper(context);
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
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);

        // The cast throws ClassCastException for any other content type, and messageContent must
        // be set before getContentText() runs just below.
        messageContent = (ComplexMessageContent) msgEntity.getMessageContent();

        // The span helper works on the output of expression parsing, not on the raw string.
        CharSequence text = ExpressionsFactory.getInstance().parseExpressionsOfContent(getContentText());
        text = spannableStringHelper.parse(text);
        textView.setText(text);
        textView.requestLayout();

        ComplexMessageContentItemModel complexMessageContentItemModel = ComplexMessageContentItemModel.getFromMsg(msgEntity);
        // A new listener is created on every bind, so its double-click timer starts fresh for each
        // message shown.
        textView.setOnClickListener(new OnComplexMessageContentItemClickListener(complexMessageContentItemModel));
    }

    protected String getContentText(){
        // Takes contents[0].content from the content JSON and trims it. An empty contents array
        // makes get(0) throw, and a missing content key leaves getAsString called on null.
        String content = messageContent.getContentJson().getAsJsonArray("contents").get(0).getAsJsonObject().get("content").getAsString();
        return content.trim();
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> itemList = new ArrayList<String>();
        // Copy, Forward and Collect are offered unless the global flag is on and the conversation
        // is with an account. For example, flag on with an account conversation leaves only
        // Delete.
        if(!ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE || msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
            itemList.add(getLongClickMenuCopy());
            itemList.add(getLongClickMenuForward());
        }
        itemList.add(getLongClickMenuDelete());
        if(!ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE || msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
            itemList.add(getLongClickMenuCollection());

        return itemList;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        // Copy takes the displayed text, which already carries the expression and span parsing,
        // not the raw content string.
        if(text.equals(getLongClickMenuCopy())){
            ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(textView.getText());
            Toast.makeText(context, R.string.copied_to_the_clipboard, Toast.LENGTH_SHORT).show();
        } else if(text.equals(getLongClickMenuCollection())){
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            // Content type 1 is paired with the trimmed raw text from getContentText(), not the
            // rendered spans.
            collectionModel.setContentType(1);
            collectionModel.setContent(getContentText());
            UamApiService.addUnityCollection(collectionModel);
        } else {
            super.onContextMenuItemClick(text);
        }
    }

    protected class OnComplexMessageContentItemClickListener implements View.OnClickListener{

        protected ComplexMessageContentItemModel itemModel;

        /**
         * Starting at -1 makes the first click's interval huge, so a single click never opens the
         * full text.
         */
        protected long lastClickTime = -1;
        public OnComplexMessageContentItemClickListener(ComplexMessageContentItemModel itemModel) {
            this.itemModel = itemModel;
        }

        @Override
        public void onClick(View v) {

            MessageContentItemModel item = itemModel.convertToMessageContentItemModel();

            // A non-blank action parameter hands the click to ChatActionInvoker and skips
            // double-click detection entirely.
            if(!StringUtil.isNullOrWhiteSpace(item.getActionParam())){
                ChatActionInvoker.invoke(context, msgEntity.toAAModel(), item);
            } else {

                // A second click within 400 ms shows the full text
                if(System.currentTimeMillis() - lastClickTime < 400){
                    if(adapter != null)
                        adapter.showFullTxt(textView, textView.getText());
                }
                // This is updated on every plain click, so a third quick click within 400 ms of
                // the second also opens the full text; clicks at 1000, 1300 and 1600 ms trigger it
                // twice.
                lastClickTime = System.currentTimeMillis();
            }
        }
    }
}
