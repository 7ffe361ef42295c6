/*
 * Renders a share message as a card with a title, a brief text and a rounded icon, and picks one
 * of two layouts each time a message is bound. setMessageEntityCore casts the content to
 * ShareMessageContent and sends it to handleNewMsg or handleOldMsg. Both paths set the card's
 * click handler and pass an icon path to showIcon. showIcon chooses a loader by whether the path
 * names a drawable resource or a file already in the disk cache. The collectionAction field, set
 * or cleared by those paths, decides whether the long-press menu offers the collection item and
 * what that item does.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AtSpan;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ThumbObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareMessageViewHolder extends MessageOrientationBubbleViewHolder {

    protected TextView briefView;
    protected TextView titleView;
    protected ImageView iconView;
    protected ShareMessageContent shareMessageContent;
    /**
     * Read by getContextMenuItemList and onContextMenuItemClick, so it must be set by the bind
     * path before the menu opens.
     */
    protected Method.Action collectionAction;
    protected SpannableStringBuilder ssb;

    public ShareMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Inflated without a parent because setContentView places it inside the bubble layout.
        View contentView = this.layoutInflater.inflate(R.layout.chat_msg_content_share, null);
        briefView = contentView.findViewById(R.id.brief_view);
        titleView = contentView.findViewById(R.id.tv_title_shared);
        iconView = contentView.findViewById(R.id.iv_icon_shared);
        this.setContentView(contentView);
        // Long press on the card body opens the same context menu as the rest of the bubble.
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        // Messages sent by the current user get the inverted bubble background selector.
        contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_inversion_selector);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        this.shareMessageContent = (ShareMessageContent) msgEntity.getMessageContent();
        // 兼容旧的“分享”消息显示
        if (TextUtils.isEmpty(shareMessageContent.getUrl()) ||!TextUtils.isEmpty(shareMessageContent.getActionParam())) {
            // Example: an empty url takes this branch, and so does a url with a non-empty action
            // parameter. Only a url with no action parameter reaches handleOldMsg.
            handleNewMsg();
        }else {
            handleOldMsg();
        }
    }

    protected void handleNewMsg() {
        final String iconPath = shareMessageContent.getIconPath();
        final String shareTitle = shareMessageContent.getMsgName();
        final String msg_content = shareMessageContent.getMsgContent();
        final String actionParams = shareMessageContent.getActionParam();
        // Cleared on every new-style bind so a recycled holder does not keep the collection action
        // from an earlier handleOldMsg bind.
        collectionAction = null;
        titleView.setText(shareTitle);
        if (!TextUtils.isEmpty(msg_content)) {
            // Parses the content into a spannable at scale 0.8f, then AtSpan fills it using the
            // brief view's text size so inline spans match the surrounding text.
            this.ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(msg_content,0.8f);
            AtSpan.fillSpannableStringBuilder(context,ssb, briefView.getTextSize());
            briefView.setText(ssb);
        } else {
            // Cleared so a recycled holder does not show the previous message's brief.
            briefView.setText(null);
        }
        final Map<String, String> defaultParams = new HashMap<>();
        defaultParams.put("iconPath", iconPath);
        // Appending "" turns a null title into the string "null" rather than a null map value.
        defaultParams.put("shareTitle", shareTitle + "");

        String tmpIconPath = iconPath;
        if(!TextUtils.isEmpty(tmpIconPath) && tmpIconPath.startsWith("local://")) {
            int resId = context.getResources().getIdentifier(tmpIconPath.replace("local://", ""), "drawable", context.getPackageName());
            tmpIconPath = "drawable://" + resId;
        }
        showIcon(tmpIconPath);
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The discovery API runs the action with the original parameters. The message
                    // is marked read only if the call does not throw, and any exception is printed
                    // and swallowed.
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, defaultParams);
                    sendReadedWhenReceiver();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Legacy layout uses a fixed title and a link icon, and opens the url in the web view. This is
     * the only place that assigns a non-null collectionAction.
     */
    protected void handleOldMsg() {
        final String url = shareMessageContent.getUrl();
        String brief = shareMessageContent.getBrief();
        String msgContent = shareMessageContent.getMsgContent();
        // Non-empty message content wins over the brief. The collection action later copies
        // whatever this view shows.
        briefView.setText(TextUtils.isEmpty(msgContent) ? brief : msgContent);
        titleView.setText(UITools.getLocaleTextResource(R.string.share_articles));
        int resId = context.getResources().getIdentifier("chat_ic_share_link", "drawable", context.getPackageName());
        showIcon("drawable://" + resId);
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the url in the in-app web view and passes the sender fields as extras so
                // the page knows where the link came from.
                Intent intent = LinkWebviewActivity.createIntent(context, null, url, true);
                intent.putExtra("sourceType", msgEntity.getFromType());
                intent.putExtra("sourceId", msgEntity.getFromId());
                intent.putExtra("sourceName", msgEntity.getFromName());
                intent.putExtra("sourceDisplayName", msgEntity.getSourceDisplayName());
                context.startActivity(intent);
                sendReadedWhenReceiver();
            }
        });
        collectionAction = new Method.Action() {
            public void invoke() {
                UnityCollectionModel collectionModel = new UnityCollectionModel();
                collectionModel.setSourceType(msgEntity.getFromType());
                collectionModel.setSourceId(msgEntity.getFromId());
                collectionModel.setSourceName(msgEntity.getFromName());
                collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
                collectionModel.setContentType(5);
                // The content object is read only after the content type is set to 5, then cast to
                // the href content type and filled with the shown brief and the url.
                HrefCollectionContent collectionContent = (HrefCollectionContent) collectionModel.getCollectionContent();
                collectionContent.setBrief(briefView.getText().toString());
                collectionContent.setUrl(url);
                UamApiService.addUnityCollection(collectionModel);
            }
        };
    }

    private void showIcon(String iconPath){
        // Settings for resource icons: corner radius 8, the default blog image while loading and
        // on failure, memory and disk caching, and RGB_565 bitmaps.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(8))
                .showImageOnLoading(R.drawable.chat_ic_share_default_blog)
                .showImageOnFail(R.drawable.chat_ic_share_default_blog)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        iconView.setAdjustViewBounds(true);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Paths built from resource ids skip the cache-file check and load straight through
        // ImageLoader.
        if(!TextUtils.isEmpty(iconPath) && iconPath.startsWith("drawable://")) {
            ImageLoader.getInstance().displayImage(iconPath, iconView, options);
        }
        else {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(8))
                    .showImageOnLoading(R.drawable.chat_ic_share_default_blog)
                    .showImageOnFail(R.drawable.chat_ic_share_default_blog)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();

            // A null path skips the cache lookup and goes to the background loader branch.
            File destinationFile = iconPath == null ? null : DirectoryUtil.UNLIMITED_DISC_CACHE.get(iconPath);
            if (destinationFile != null && destinationFile.exists()) {
                // A file already in the disk cache is shown through the plain ImageLoader.
                ImageLoader.getInstance().displayImage(iconPath, iconView, displayImageOptions);
            } else {
                // Otherwise the options are cloned and given a ThumbObject(0, 140) extra for the
                // downloader, and the background loader fetches the image.
                displayImageOptions = new DisplayImageOptions.Builder().cloneFrom(displayImageOptions).extraForDownloader(new ThumbObject(0, 140)).build();
                BGImageLoader.getInstance().displayImage(iconPath, iconView, displayImageOptions, null);
            }
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // The collection item appears only after an old-style bind. Reply is always added last.
        if(this.collectionAction != null) {
            result.add(getLongClickMenuCollection());
        }
        result.add(getLongClickMenuReply());
        return result;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        if (text.equals(this.getLongClickMenuCollection())) {
            // No null check is made here, because the menu lists this item only when
            // collectionAction is non-null.
            this.collectionAction.invoke();
        }
        else {
            super.onContextMenuItemClick(text);
        }
    }
}
