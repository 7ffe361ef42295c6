/*
 * Renders a chat bubble whose body is a JSON array of mixed items: text items become styled
 * TextViews and picture items become image cells, stacked in one container with spacers between
 * them. initialize inflates that container once, and setMessageEntityCore empties and rebuilds it
 * on every bind. Pictures load asynchronously. addPic records the list's scroll position before
 * each load and compares it when the bitmap arrives, so the visible rows can be held in place as
 * the cell grows.
 */
package com.quaviro.message.view.viewholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.MixMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CircleProgressBar;
import com.quaviro.sled.view.ViewUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MixMessageViewHolder extends MessageOrientationBubbleViewHolder {

    /**
     * Smallest size in pixels, read once from a dimension resource when the class loads; a picture
     * whose width and height are both below it is upscaled in addPic.
     */
    public static final int MIN_IMAGE_SIZE;

    static {
        MIN_IMAGE_SIZE = BaseApplication.Instance.getResources().getDimensionPixelSize(R.dimen.chat_msg_cell_image_min_size);
    }

    /**
     * Holds every text, picture and spacer child of the bound message; it is emptied and refilled
     * on each bind.
     */
    protected ViewGroup mixContentLayout;
    protected MixMessageContent messageContent;

    /**
     * Converted source of each picture added during the current bind, in display order; it is
     * cleared at the start of setMessageEntityCore.
     */
    protected List<String> imageSourceList = new ArrayList<>();

    public MixMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Inflated without a parent, since setContentView places it into the bubble; the
        // long-click listener gives the whole container the inherited context menu.
        mixContentLayout = (ViewGroup) layoutInflater.inflate(R.layout.chat_msg_content_mix, null);
        setContentView(mixContentLayout);
        mixContentLayout.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
    }

    @Override
    protected void setMessageEntityOnOther() {
        super.setMessageEntityOnOther();
        // Reserves a 40 dp right margin, converted to pixels for the current density, on the
        // content layout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.rightMargin = UnitConverter.dip2px(40);
        contentLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (MixMessageContent) msgEntity.getMessageContent();
        // A recycled holder still holds the previous message's children and sources, so both are
        // reset before the new array is read.
        mixContentLayout.removeAllViews();

        imageSourceList.clear();

        JsonArray contentJson = messageContent.getContentJson();
        try {
            // Items are handled in array order: msg_type 1 is text, 2 is a picture, and any other
            // value adds nothing. A spacer is added only when a child already exists, so none
            // comes before the first item. Any failure, such as a missing field or picture JSON
            // that cannot be parsed, jumps to the catch: the items added so far stay and the rest
            // are dropped.
            for (int i = 0, len = contentJson.size(); i < len; i++) {
                JsonObject jsonObject = contentJson.get(i).getAsJsonObject();
                int msgTypeValue = jsonObject.get("msg_type").getAsInt();
                switch (msgTypeValue) {
                    case 1: {
                        String text = jsonObject.get("content").getAsString()
                                                .replaceAll("^\n*|\n*$", ""); //去除开头和结尾的换行
                        // Text made only of line breaks is empty after trimming, so it is skipped
                        // along with its spacer.
                        if (!TextUtils.isEmpty(text)) {
                            if (mixContentLayout.getChildCount() > 0) addSpace();
                            addText(text);
                        }
                        break;
                    }
                    case 2: {
                        String content = jsonObject.get("content").getAsString();
                        // A picture item's content is itself a JSON string, and only its
                        // download_url is read.
                        JSONObject json = new JSONObject(content);
                        String pictureSource = json.getString("download_url");
                        if (mixContentLayout.getChildCount() > 0) addSpace();
                        addPic(pictureSource);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mixContentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mixContentLayout.removeOnLayoutChangeListener(this);
            }
        });

    }

    /**
     * Wraps the TextView in its own FrameLayout. The layout's text size is multiplied by the
     * user's setting, so 30 px with a multiple of 1.2 gives 36 px. Colour depends on isReceiver,
     * and lines are spaced at 1.5 times the font height.
     */
    protected TextView addText(String text) throws Exception {
        FrameLayout framlayout = new FrameLayout(context);
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.ui_refresh_listview_cell_mix_txt, null);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ModuleApiManager.getSettingApi().getTextSizeMultiple());
        textView.setTextColor(isReceiver ? ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR : ATCompileUtil.ATMessageCenter.CHAT_SELF_TEXT_COLOR);
        textView.setLineSpacing(0, 1.5f);
        textView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(text));
        framlayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mixContentLayout.addView(framlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }
    /**
     * Stores and loads the converted URL, while the click handler passes the unconverted tmpSource
     * to openMedia.
     */
    protected View addPic(String tmpSource) throws Exception {
        String source = ATCompileUtil.tryCompatUrlForSZGA(tmpSource);
        imageSourceList.add(source);

        final View picLayout = LayoutInflater.from(context).inflate(R.layout.ui_refresh_listview_cell_mix_picture, null);
        ImageView imageView = (ImageView)picLayout.findViewById(R.id.image_view);
        CircleProgressBar progressBar = (CircleProgressBar)picLayout.findViewById(R.id.progress_bar);
        mixContentLayout.addView(picLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LogPrint.debug("addPicBegin:" + tmpSource);
        // The scroll state is captured before the picture has a size, so the load callback can
        // tell whether the list moved in between. With no adapter these stay null and false, and
        // no correction is made later.
        int[] firstVisiblePositionAndOffsetBefore = null;
        boolean isRecycleViewTopmostInMaxHeight = false;
        if(adapter != null) {
            firstVisiblePositionAndOffsetBefore = adapter.getFirstVisiblePositionAndOffset();
            isRecycleViewTopmostInMaxHeight = adapter.isRecycleViewTopmostInMaxHeight();
        }
        final int[] finalFirstVisiblePositionAndOffsetBefore = firstVisiblePositionAndOffsetBefore;
        progressBar.setVisibility(View.VISIBLE);
        final boolean finalIsRecycleViewTopmostInMaxHeight = isRecycleViewTopmostInMaxHeight;
        // Loads without binding to a view and uses the screen size as the target with crop
        // scaling; the bitmap is applied by hand in the callback.
        NonViewAware imageViewAware = new NonViewAware(source, new com.nostra13.universalimageloader.core.assist.ImageSize(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels), ViewScaleType.CROP) {
            @Override
            public int getId() {
                return hashCode();
            }
        };
        BGImageLoader.getInstance().displayImage(source, imageViewAware,
                null,
                new EmptyImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        LogPrint.debug("addPicComplete:" + tmpSource);
                        Bitmap finalLoadedImage = loadedImage;
                        // Upscales only when both sides are under the minimum. The smaller ratio
                        // is used, so the aspect ratio holds and the longer side lands on the
                        // minimum. With a minimum of 120 px, a 60 x 40 image gives ratios 2 and 3
                        // and becomes 120 x 80; a 60 x 200 image stays as it is.
                        if(loadedImage.getWidth() < MIN_IMAGE_SIZE && loadedImage.getHeight() < MIN_IMAGE_SIZE) {
                            float scale = Math.min(MIN_IMAGE_SIZE * 1.0f / loadedImage.getWidth(),
                                    MIN_IMAGE_SIZE * 1.0f / loadedImage.getHeight());
                            Matrix m = new Matrix();
                            m.postScale(scale, scale);
                            finalLoadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), m, true);
                        }
                        int[] firstVisiblePositionAndOffsetAfter = null;
                        boolean isScrolling = false;
                        if(adapter != null) {
                            firstVisiblePositionAndOffsetAfter = adapter.getFirstVisiblePositionAndOffset();
                            // 0 is the idle scroll state
                            isScrolling = adapter.getScrollState() != 0;
                        }
                        final int[] finalFirstVisiblePositionAndOffsetAfter = firstVisiblePositionAndOffsetAfter;
                        // Height of the laid-out picture part before the loaded image is applied.
                        final int itemHeightBefore = picLayout.getHeight();
                        // Hides the spinner and lets the ImageView wrap the bitmap, then asks the
                        // enclosing ChatRecycleView, if one is found, to lay out again.
                        progressBar.setVisibility(View.INVISIBLE);
                        imageView.setImageBitmap(finalLoadedImage);
                        ViewGroup.LayoutParams vlp = imageView.getLayoutParams();
                        vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        imageView.setLayoutParams(vlp);
                        ChatRecycleView chatRecycleView = ViewUtil.findParent(contentView, ChatRecycleView.class);
                        if(chatRecycleView != null) {
                            chatRecycleView.requestLayout();
                        }
                        // If the list was at its top position when the load began, it is scrolled
                        // back to the top. Otherwise the position is restored only when the list
                        // is idle, the first visible row is not row 0, and the position and offset
                        // are unchanged since the load began. Both corrections are posted, so the
                        // requested layout can run first.
                        if(finalIsRecycleViewTopmostInMaxHeight) {
                            BaseApplication.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.scrollToTop();
                                }
                            }, 1);
                        }
                        else if(!isScrolling
                                && finalFirstVisiblePositionAndOffsetBefore != null
                                && finalFirstVisiblePositionAndOffsetAfter != null
                                && finalFirstVisiblePositionAndOffsetAfter[0] != 0
                                && finalFirstVisiblePositionAndOffsetBefore[0] == finalFirstVisiblePositionAndOffsetAfter[0]
                                && finalFirstVisiblePositionAndOffsetBefore[1] == finalFirstVisiblePositionAndOffsetAfter[1]) {
                            // The new offset adds the height before and subtracts the height read
                            // when the runnable runs: an offset of -20, 100 px before and 300 px
                            // after gives -220.
                            BaseApplication.uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // keep the visible position stable by compensating the item's height change
                                    adapter.scrollToPositionWithOffset(finalFirstVisiblePositionAndOffsetAfter[0],
                                            finalFirstVisiblePositionAndOffsetAfter[1] + itemHeightBefore - picLayout.getHeight());
                                }
                            }, 1);
                        }

                    }
                },
                new ImageLoadingProgressListener(){
                    protected int lastPercent = -1;
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Progress is turned into a whole percent capped at 100, and the bar
                        // changes only when that percent changes; 512 of 1024 bytes gives 50.
                        int newPercent = (current * 100) / total;
                        if(newPercent > 100) newPercent = 100;
                        if(newPercent != lastPercent) {
                            progressBar.setProgress(newPercent);
                            lastPercent = newPercent;
                        }
                    }
                });
        picLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The cast requires the holder's context to be an Activity.
                MessageHelper.openMedia((Activity)context, rawMsgEntity, tmpSource);
            }
        });

        picLayout.setOnLongClickListener(defaultLongClickListener);
        return picLayout;
    }

    protected void addSpace() throws Exception {
        View view = new View(context);
        // A spacer of zero width and 10 dp height, used only to separate items vertically.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, UnitConverter.dip2px(context, 10)));
        mixContentLayout.addView(view);
    }

    /**
     * Shrinks the container to its widest child plus horizontal padding, capped at the parent's
     * width. It does nothing until the container is attached and the parent has a width. Children
     * are measured without limits: padding of 12 + 12 with a widest child of 300 gives 324, which
     * a 280-wide parent cuts to 280.
     */
    protected void calcContentSize() {
        if(mixContentLayout.getParent() == null)
            return;
        ViewGroup parent = (ViewGroup) mixContentLayout.getParent();
        int parentWidth = parent.getWidth();
        if(parent.getWidth() == 0)
            return;
        int maxChildWidth = 0;
        for (int i = 0, len = mixContentLayout.getChildCount(); i < len; i++) {
            View child = mixContentLayout.getChildAt(i);
            child.measure(0, 0);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
        }
        ViewGroup.LayoutParams vlp = mixContentLayout.getLayoutParams();
        vlp.width = mixContentLayout.getPaddingLeft() + maxChildWidth + mixContentLayout.getPaddingRight();
        if(vlp.width > parentWidth)
            vlp.width = parentWidth;
        mixContentLayout.setLayoutParams(vlp);
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> items = super.getContextMenuItemList();
        items.add(getLongClickMenuReply());
        return items;
    }
}
