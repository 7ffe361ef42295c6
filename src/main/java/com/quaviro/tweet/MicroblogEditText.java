/*
 * A vertical layout pairs a plain EditText with an ImageFieldView strip, so a TweetInfo's text and
 * pictures are edited together. Its text watcher checks each change: one freshly typed '#' or '@',
 * ASCII or full-width, calls onTopicInput or onAtInput. After every change the whole text goes
 * into the bound TweetInfo and then to the callback. setData binds the post and thumbnail size,
 * and insertContent and addFace splice text in at the cursor. The nested strip keeps chosen local
 * pictures and the post's uploaded ones in two lists and rebuilds all cells from both on each
 * change.
 */
package com.quaviro.tweet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.ImageSelectorFragment;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Text field of the blog editor with the picture strip below it. Typing '#' or '@' tells the
 * callback (which opens the topic or contact chooser); every change reports the new text.
 */
public class MicroblogEditText extends LinearLayout {

    /**
     * Each method is called only while a callback is set; onEditInput receives the full text after
     * every change.
     */
    public interface MicroblogEditCallback {
        void onTopicInput();

        void onLinkInput();

        void onEditTextClick();

        void onAtInput();

        void onEditInput(String text);
    }

    protected EditText editText;
    protected ImageFieldView fieldView;
    protected MicroblogEditCallback callback;
    /**
     * The post being edited, or null; when set, each text change overwrites its content.
     */
    protected TweetInfo tweetInfo;

    public MicroblogEditText(Context context) {
        super(context);
        init(context);
    }

    public MicroblogEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        setOrientation(VERTICAL);
        editText = new EditText(context);
        // Text sits top-left, with no background and at least five lines of height.
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setBackgroundColor(0);
        editText.setMinLines(5);
        int padding = UnitConverter.dip2px(10);
        editText.setPadding(padding, padding, padding, padding);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fieldView = new ImageFieldView(context);
        addView(fieldView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (callback == null) return;
                // Only a freshly typed single character opens a chooser.
                if (count == 1 && before == 0) {
                    // For example, typing '#' after "hi " gives start 3, before 0 and count 1, so
                    // charAt(3) is '#'; pasting "#tag" has count 4 and opens nothing.
                    char c = s.charAt(start);
                    if (c == '#' || c == '\uff03') {
                        callback.onTopicInput();
                    } else if (c == '@' || c == '\uff20') {
                        callback.onAtInput();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tweetInfo != null) {
                    // The post is updated before the callback runs, so the callback already finds
                    // the new content in tweetInfo.
                    tweetInfo.setContent(s.toString());
                }
                if (callback != null) {
                    callback.onEditInput(s.toString());
                }
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onEditTextClick();
                }
            }
        });
    }

    /**
     * Binds the post being edited (its text is shown when the field is still empty, e.g. a draft);
     * picSize is the side of a picture thumbnail in pixels. Typing writes the text into the post.
     */
    public void setData(TweetInfo tweetInfo, int picSize) {
        this.tweetInfo = tweetInfo;
        fieldView.setItemSize(picSize);
        if (tweetInfo != null)
            fieldView.setResources(tweetInfo.getResource());
        // Only an empty field takes the post's text, so a second setData does not overwrite what
        // was typed; this setText also fires the watcher, which reports the text to the callback.
        if (tweetInfo != null && tweetInfo.getContent() != null && editText.getText().length() == 0)
            editText.setText(tweetInfo.getContent());
    }

    public void setOnMicroblogEditCallback(MicroblogEditCallback callback) {
        this.callback = callback;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageFieldView getFieldView() {
        return fieldView;
    }

    /**
     * Inserts text at the cursor (replacing a selection).
     */
    public void insertContent(String content) {
        if (content == null) return;
        // A selection index of -1, when there is no cursor yet, is treated as 0, so the text goes
        // at the start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // min and max handle a selection made backwards: start 5 and end 2 replace the range 2 to
        // 5.
        editText.getText().replace(Math.min(start, end), Math.max(start, end), content);
    }

    /**
     * Inserts an expression's code at the cursor.
     */
    public void addFace(String faceName) {
        insertContent(faceName);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    public void setSelection(int index) {
        int length = editText.getText().length();
        // Clamped into 0..length: with 12 characters, 20 becomes 12 and -3 becomes 0.
        editText.setSelection(Math.max(0, Math.min(index, length)));
    }

    @Override
    public IBinder getWindowToken() {
        // Returns the EditText's token, not this layout's.
        return editText.getWindowToken();
    }

    /**
     * Strip of the pictures added to the post (local files or picked FileModels), with an add cell
     * that opens the picture chooser while fewer than MAX_PIC_TWEET are chosen.
     */
    public static class ImageFieldView extends HorizontalScrollView {
        protected LinearLayout itemsLayout;
        /**
         * Chosen pictures, each a File or a FileModel, in the order added.
         */
        protected List<Object> files = new ArrayList<Object>();
        /**
         * Sent to the chooser and replaced by the value it returns.
         */
        protected int imageDefinition = 1;
        protected int itemSize;
        /**
         * Post resources from setResources; refresh shows only the image ones that have no local
         * file.
         */
        protected List<BlogResourceModel> resources = new ArrayList<BlogResourceModel>();

        public ImageFieldView(Context context) {
            super(context);
            // 80 dip until setData gives another size.
            itemSize = UnitConverter.dip2px(80);
            itemsLayout = new LinearLayout(context);
            itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(itemsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // With nothing chosen, this first build leaves the strip GONE.
            refresh();
        }

        public void setItemSize(int itemSize) {
            // Non-positive or unchanged sizes are ignored, so they cause no rebuild.
            if (itemSize > 0 && itemSize != this.itemSize) {
                this.itemSize = itemSize;
                refresh();
            }
        }

        public int getImageDefinition() {
            return imageDefinition;
        }

        public void setImageDefinition(int imageDefinition) {
            this.imageDefinition = imageDefinition;
        }

        /**
         * Replaces the pictures (File or FileModel items).
         */
        public void setValue(List<Object> value) {
            files.clear();
            if (value != null) {
                for (Object o : value) {
                    // Any item that is neither a File nor a FileModel is dropped.
                    if (o instanceof File || o instanceof FileModel)
                        files.add(o);
                }
            }
            refresh();
        }

        /**
         * The post's resources: its uploaded pictures (a share's, with no local file) show after the chosen ones.
         */
        public void setResources(List<BlogResourceModel> resources) {
            this.resources = resources;
            refresh();
        }

        public void addImage(File file) {
            // Once MAX_PIC_TWEET pictures are chosen, further files are ignored without notice.
            if (file != null && files.size() < MicroblogCommom.MAX_PIC_TWEET) {
                files.add(file);
                refresh();
            }
        }

        /**
         * The chosen pictures of the given kind (File.class or FileModel.class).
         */
        public <T> List<T> getFiles(Class<T> type) {
            List<T> result = new ArrayList<T>();
            for (Object o : files) {
                if (type.isInstance(o))
                    result.add(type.cast(o));
            }
            return result;
        }

        /**
         * Opens the picture chooser for the pictures still allowed.
         */
        public void tryAdd() {
            // Only chosen files count here; uploaded pictures shown from resources do not lower
            // remain.
            int remain = MicroblogCommom.MAX_PIC_TWEET - files.size();
            if (remain <= 0) return;
            Context context = getContext();
            Intent intent = NormalFragmentActivity.makeIntent(context, ImageSelectorFragment.class);
            intent.putExtra("max", remain);
            intent.putExtra("isMulit", true);
            intent.putExtra("imageDefinition", imageDefinition);
            // Only a BaseActivity delivers the result back here; from any other context the
            // chooser opens, but its pictures never reach this strip.
            if (context instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) context;
                baseActivity.startActivityForResult(intent, new BaseActivity.ActivityResultActionStatic(baseActivity) {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK || data == null) return;
                        // The chooser's definition is kept for the next call; without that extra,
                        // the old value stays.
                        imageDefinition = data.getIntExtra("imageDefinition", imageDefinition);
                        ArrayList<FileModel> fileData = (ArrayList<FileModel>) data.getSerializableExtra("fileData");
                        if (fileData != null) {
                            for (FileModel fileModel : fileData) {
                                // Stops at MAX_PIC_TWEET even if the chooser returned more.
                                if (files.size() >= MicroblogCommom.MAX_PIC_TWEET) break;
                                files.add(fileModel);
                            }
                        }
                        refresh();
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }

        protected String pathOf(Object o) {
            if (o instanceof File) return ((File) o).getAbsolutePath();
            // Uploaded BlogResourceModel pictures have no path and get null.
            if (o instanceof FileModel) return ((FileModel) o).getFilePath();
            return null;
        }

        protected void refresh() {
            itemsLayout.removeAllViews();
            int margin = UnitConverter.dip2px(4);
            // A copy, so adding resources to the shown list leaves files unchanged.
            List<Object> shown = new ArrayList<Object>(files);
            // For example, two chosen files and one uploaded image resource give three cells, in
            // that order.
            for (BlogResourceModel resource : resources)
                if (resource.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG && resource.getResourceLocal() == null)
                    shown.add(resource);
            for (int i = 0; i < shown.size(); i++) {
                final Object file = shown.get(i);
                FrameLayout cell = new FrameLayout(getContext());
                final MicroblogImageView imageView = new MicroblogImageView(getContext(), itemSize, pathOf(file));
                cell.addView(imageView, new FrameLayout.LayoutParams(itemSize, itemSize));
                TextView removeView = new TextView(getContext());
                removeView.setText("\u00d7");
                removeView.setTextColor(0xFFFFFFFF);
                removeView.setBackgroundColor(0x88000000);
                removeView.setGravity(Gravity.CENTER);
                int removeSize = UnitConverter.dip2px(20);
                cell.addView(removeView, new FrameLayout.LayoutParams(removeSize, removeSize, Gravity.TOP | Gravity.RIGHT));
                removeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each item sits in only one of the two lists, so one remove does the work
                        // and the other finds nothing; List.remove drops the first equal element.
                        files.remove(file);
                        resources.remove(file);
                        refresh();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
                lp.setMargins(margin, margin, margin, margin);
                itemsLayout.addView(cell, lp);
                final String path = pathOf(file);
                // The tag records which path this cell shows; the async load below sets its bitmap
                // only while the tag still equals that path.
                imageView.setTag(path);
                // Uploaded pictures load from their URL; their path is null, so the local load
                // below is skipped.
                if (file instanceof BlogResourceModel)
                    BGImageLoader.getInstance().displayImage(((BlogResourceModel) file).getResourceUrl(), imageView);
                if (path != null) {
                    MicroblogCommom.getInstance().getBitmapAsync(path, itemSize, new MicroblogCommom.BitmapLoaderListener() {
                        @Override
                        public void loadSuccess(Bitmap bm, String loadedPath) {
                            if (path.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bm);
                            }
                        }

                        @Override
                        public void loadFailed() {
                        }
                    });
                }
            }
            // The add cell appears only beside at least one picture and while the shown count is
            // below MAX_PIC_TWEET.
            if (shown.size() < MicroblogCommom.MAX_PIC_TWEET && !shown.isEmpty()) {
                ImageView addView = new ImageView(getContext());
                addView.setImageResource(com.quaviro.sled.microblog.R.drawable.mb_btn_add_pic_selector);
                addView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryAdd();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
                lp.setMargins(margin, margin, margin, margin);
                itemsLayout.addView(addView, lp);
            }
            // An empty strip takes no space at all.
            setVisibility(shown.isEmpty() ? GONE : VISIBLE);
        }
    }
}
