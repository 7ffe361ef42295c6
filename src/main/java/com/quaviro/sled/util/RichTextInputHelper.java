/*
 * Wires a BGEditText so that a freshly typed "#" opens a topic picker and a freshly typed "@"
 * opens a contact selector, then splices the picked item back in at the cursor. Whenever content
 * changes (an insertion, a face key, cut, copy, paste or multi-character input), the whole plain
 * string is rebuilt by generateRichTextSsb, which layers expression, file-image, link, at and
 * topic spans. The text is then reset and the cursor restored. Options are chained through
 * builder-style setters, and only setEditText installs the listeners. BlogEditCallback is told
 * when a picker opens and when it returns.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.fragment.BlogTopicSelectFragment;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.BGEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class RichTextInputHelper{
    private BaseActivity mContext;
    private BGEditText mEditText;

    /**
     * Both pickers are on by default; each start method returns at once while its flag is false.
     */
    private boolean enableTopic = true;
    private boolean enableAt = true;
    /**
     * Only forwarded to the contact selector's parameters in startSelectUsers.
     */
    private boolean ignoreFileTransfer = false;
    private BlogEditCallback mBlogEditCallback;

    private RichTextInputHelper(BaseActivity context){
        this.mContext =  context;
    }

    /**
     * The constructor is private, so instances come only from this factory; the activity passed
     * here hosts both pickers.
     */
    public static RichTextInputHelper crateInstance(BaseActivity context){
        return new RichTextInputHelper(context);
    }

    public RichTextInputHelper enableTopic(boolean enable){
        this.enableTopic = enable;
        return this;
    }

    public RichTextInputHelper enableAt(boolean enable){
        this.enableAt = enable;
        return this;
    }

    public boolean isIgnoreFileTransfer() {
        return ignoreFileTransfer;
    }

    public RichTextInputHelper setIgnoreFileTransfer(boolean ignoreFileTransfer) {
        this.ignoreFileTransfer = ignoreFileTransfer;
        return this;
    }

    /**
     * A null argument installs no listeners, so typing then triggers nothing and methods needing
     * the view return early, except updateViewSsb, which reads it directly.
     */
    public RichTextInputHelper setEditText(BGEditText editText){
        this.mEditText  = editText;

        if(mEditText != null){
            // Cut, copy and paste all rebuild the spans from the plain text.
            mEditText.setBGEditTextListener(new BGEditText.BGEditTextListener() {
                @Override
                public void onTextCut() {
                    updateViewSsb();
                }

                @Override
                public void onTextPaste() {
                    updateViewSsb();
                }

                @Override
                public void onTextCopy() {
                    updateViewSsb();
                }
            });
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The inserted characters are s[start, start+count). For example, typing "#"
                    // after "hi " gives start 3 and count 1, so changedText is "#".
                    String changedText = s.toString().substring(start, start + count);
                    // before <= 0 means nothing was replaced, so only a single newly typed "#"
                    // opens the picker. A pasted "#tag" has count 4 and falls through to the last
                    // branch instead.
                    if (changedText.equals("#") && before <= 0) {
                        if(mBlogEditCallback != null) mBlogEditCallback.onSelectStart();
                        startSelectTopic();
                    }else if(changedText.equals("@") && before <= 0){
                        if(mBlogEditCallback != null) mBlogEditCallback.onSelectStart();
                        startSelectUsers();
                    }else if(before == 0 && count > 1){
                        updateViewSsb();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        return this;
    }

    /**
     * Every selected user, then every selected account, becomes at-markup through insertAt.
     */
    protected void startSelectUsers(){
        if(!enableAt) return;

        if(mContext == null)
            return;
        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        paramContext.setDataType(9);
        paramContext.setIgnoreFileTransfer(ignoreFileTransfer);
        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(mContext,
                paramContext, new IContactApi.OnMulitSelectedListener() {
                    @Override
                    public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
                        if(mEditText == null)
                            return true;

                        // Remove the "@" that opened the selector
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        // This deletes the character before the cursor, which is the "@" only
                        // while the cursor still sits right after it.
                        mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);

                        // Each insertAt rebuilds the text and moves the cursor past its own
                        // insert, so several picks end up one after another in selection order.
                        for(SelectorModel selectorModel : resultContext.getUserList()){
                            insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                        }
                        for(SelectorModel selectorModel : resultContext.getAccountList()){
                            insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                        }

                        selectorActivity.finish();
                        if(mBlogEditCallback != null) mBlogEditCallback.onSelectEnd();

                        return true;
                    }
                });
        intent.putExtra("title", UITools.getLocaleTextResource(com.quaviro.sled.microblog.R.string.choose_at_object));
        mContext.startActivity(intent);
    }

    protected void startSelectTopic(){
        if(!enableTopic) return;

        if(mContext == null)
            return;
        Intent intent = NormalFragmentActivity.makeIntent(
                mContext, BlogTopicSelectFragment.class);
        intent.putExtra("from_type_flag", 0);
        // The action runs when the topic picker returns, whether the result is OK or cancelled.
        mContext.startActivityForResult(intent, mContext.new ActivityResultAction() {
            @Override
            public void run(Integer requestId, Integer resultCode, Intent data) {
                // This is sent before any null check, so every onSelectStart from "#" gets a
                // matching onSelectEnd.
                if(mBlogEditCallback != null) mBlogEditCallback.onSelectEnd();

                if(mEditText == null)
                    return;
                // selctStart is taken before any edit. The typed "#" is expected at selctStart-1.
                int selctStart = mEditText.getSelectionStart();
                StringBuilder sb = new StringBuilder(mEditText.getText());
                boolean isBlogTopicManager = false;
                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                // Being a topic manager matters only on the cancel branch below. It is true when
                // topics are uncontrolled, or when the user may manage or create topics.
                if(SystemConfigModel.isBlogTopicUnControl()){
                    isBlogTopicManager = true;
                }else if(loginInfo != null && loginInfo.getPermissionInfo() != null) {
                    isBlogTopicManager = loginInfo.getPermissionInfo().isBlogTopicManager()
                            || loginInfo.getPermissionInfo().isCreateBlogTopic();
                }
                String topic;
                if(resultCode == Activity.RESULT_OK){
                    topic = data.getStringExtra("topic");
                    // "##" asks for an empty topic pair. from_type_flag defaults to 1 when absent.
                    if("##".equals(topic)){
                        Integer type = data.getIntExtra("from_type_flag", 1);
                        if(data != null && 1 == type){
                            // With "a#|" (selctStart 2), inserting gives "a###" and the cursor
                            // moves to 3, between the last two signs.
                            sb.insert(selctStart, "##");
                            ++selctStart;
                            mEditText.setText(generateRichTextSsb(sb.toString()));
                            mEditText.setSelection(selctStart);
                        }else{
                            // With "a#|" (selctStart 2), the typed "#" becomes "##", giving "a##"
                            // with the cursor at 2, between the pair.
                            sb = sb.replace(selctStart - 1, selctStart, "##");
                            mEditText.setText(generateRichTextSsb(sb.toString()));
                            mEditText.setSelection(selctStart);
                        }

                        // After 100 ms the view takes focus again and the soft keyboard is shown.
                        mEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mEditText.requestFocus();
                                InputMethodManager.showSoftInput(mEditText);
                            }
                        }, 100);
                        return;
                    }else if(topic != null){
                        String s = mEditText.getText().toString();
                        int selectionStart = mEditText.getSelectionStart();

                        // When the cursor is at 0 there is no "#" to drop, so the cut point stays
                        // at 0 rather than -1.
                        String prevTxt = s.substring(0, selectionStart > 0 ? selectionStart-1 : 0);
                        String nextTxt = s.substring(selectionStart);
                        mEditText.setText(prevTxt + nextTxt);
                        mEditText.setSelection(selectionStart > 0 ? selectionStart-1 : 0);

                        if(!topic.startsWith("#")){
                            topic = " #"  + topic;
                        }
                        if(!topic.endsWith("#")){
                            topic += "# ";
                        }
                    }
                }else{
                    // On cancel, non-managers see the typed "#" swapped for the full-width "＃",
                    // which is not the ASCII "#" the TextWatcher reacts to. Managers keep the "#"
                    // as typed.
                    if(!isBlogTopicManager) {
                        sb = sb.replace(selctStart - 1, selctStart, "＃");
                        mEditText.setText(generateRichTextSsb(sb.toString()));
                        mEditText.setSelection(selctStart);
                    }
                    return;
                }

                // Reached only after RESULT_OK with a topic other than "##". The extra space
                // follows the wrapped topic, and insertContent moves the cursor past it.
                insertContent(topic + " ");
            }
        });
    }

    /**
     * Returns each topic string once, in order of first appearance, using the same BlogHelper scan
     * as findTopic.
     */
    public List<String> findTopicInText(String text){
        final List<String> topics = new ArrayList<String>();
        BlogHelper.findTopic(text, new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer p1, Integer p2, String s) {
                if(!topics.contains(s))
                    topics.add(s);
            }
        });
        return topics;
    }

    public RichTextInputHelper setBlogEditCallback(BlogEditCallback blogEditCallback) {
        this.mBlogEditCallback = blogEditCallback;
        return this;
    }

    /**
     * Returns null for empty content. insertContent and updateViewSsb then keep the current text,
     * while addFace passes the null to setText.
     */
    public SpannableStringBuilder generateRichTextSsb(String content){
        if(TextUtils.isEmpty(content) || content == null){
            return null;
        }

        // If the expression parser yields nothing, a plain builder over the content is used
        // instead.
        SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(content);
        if(spannableString == null){
            spannableString = new SpannableStringBuilder(content);
        }

        // File links become image spans first. Link, at and topic spans are then added over the
        // same builder, since none of these steps changes the text length.
        spannableString = parseLink(spannableString);
        findLink(spannableString);
        findAt(spannableString);
        findTopic(spannableString);

        return spannableString;
    }

    protected void findAt(SpannableStringBuilder ssb){
        // AtSpan needs the view's text size, so no at spans are added until an edit text is bound.
        if(mEditText != null)
            AtSpan.fillSpannableStringBuilder(mContext, ssb, mEditText.getTextSize());
    }

    /**
     * Topic ranges [p1, p2) come from BlogHelper.findTopic. A setSpan failure, such as an
     * out-of-range index, is printed and that topic is skipped.
     */
    protected void findTopic(SpannableStringBuilder ssb){
        BlogHelper.findTopic(ssb.toString(), new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer p1, Integer p2, String text) {
                try{
                    ClickableSpan clickableSpan = new MyClickableSpan(){
                        @Override
                        public void onClick(View widget) {
                        }
                    };
                    // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the topic span.
                    ssb.setSpan(clickableSpan, p1, p2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every LINK_PATTERN match gets a clickable span; the clicks do nothing.
     */
    protected void findLink(SpannableStringBuilder ssb){
        Matcher matcher = PatternUtil.LINK_PATTERN.matcher(ssb);
        while(matcher.find()){
            MatchResult result = matcher.toMatchResult();
            int matchStart = result.start();
            int end = result.end();
            String id = result.group(1);

            ClickableSpan clickableSpan = new MyClickableSpan(){
                @Override
                public void onClick(View widget) {
                }
            };
            // INCLUSIVE_INCLUSIVE lets text typed at either edge join the link span.
            ssb.setSpan(clickableSpan, matchStart, end, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * 解析链接
     */
    @Deprecated
    private SpannableStringBuilder parseLink(SpannableStringBuilder spannableString){
        if(spannableString == null){
            return spannableString;
        }

        // The matcher runs over a String snapshot. This is safe because only spans are added, so
        // offsets stay valid.
        Matcher matcher = PatternUtil.LINK_FILE_PATTERN.matcher(spannableString.toString());
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();
            final MatchResult result = matcher.toMatchResult();
            try {
                // The matched text stays in the builder, and the image span covers it on screen.
                Drawable drawable = createDiskDrawable(result.group(1));
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan span=new ImageSpan(drawable);
                spannableString.setSpan(span, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }catch(Exception e){
                e.printStackTrace();
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
            // The next find resumes right after this match and runs to the end of the unchanged
            // string.
            matcher.region(end, spannableString.toString().length());
        }
        return spannableString;
    }

    /**
     * group(1) is either an existing file path or a JSON object carrying "name". The label is
     * drawn by an inflated TextView into a bitmap that backs the returned drawable.
     */
    protected Drawable createDiskDrawable(String s){
        s = MicroblogTweetManager.fileNameInvalidate(s);
        if((new File(s)).exists()){
            // For example, "/sdcard/docs/report.pdf" gives "report.pdf".
            s = s.substring(s.lastIndexOf("/") + 1);
        }else{
            try{
                JSONObject jsonObject = new JSONObject(s);
                s = jsonObject.getString("name");
            } catch (JSONException e) {
                // If the string is neither an existing file nor valid JSON, the raw string becomes
                // the label.
                e.printStackTrace();
            }
        }

        View view = LayoutInflater.from(mContext).inflate(com.quaviro.sled.microblog.R.layout.blog_disk_span_drawable, null);
        // This assumes the layout root is a TextView. A ClassCastException here is caught in
        // parseLink.
        TextView text = (TextView)view;

        text.setText(parseEllipsize(s));

        // UNSPECIFIED lets the view size itself to its label.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view
                .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // The returned bitmap is a mutable copy, so it stays usable after destroyDrawingCache.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();

        return new BitmapDrawable(CMBaseApplication.Instance.getResources(), viewBmp);
    }

    /**
     * Strings longer than 25 characters keep their first 11 and last 12 characters around "...". A
     * 30-character name becomes 11 + 3 + 12 = 26 characters.
     */
    protected String parseEllipsize(String s){
        if(s.length() > 25){
            return s.substring(0, 11) + "..." + s.substring(s.length() - 12);
        }
        return s;
    }

    /**
     * The "delete" key sends a backspace; any other key is inserted at the selection end. The
     * cursor shifts by the change in length. For a 4-character key at index 2, the cursor ends at
     * 6.
     */
    public void addFace(String faceKey) {
        if (faceKey == null || faceKey.equals("") || mEditText == null) {
            return;
        }
        int index = mEditText.getSelectionEnd();
        String insertContent = mEditText.getText().toString();
        int oldLength = insertContent.length();
        if (faceKey.equals("delete")) {
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL);
            mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
            insertContent = mEditText.getText().toString();
        } else {
            insertContent = insertContent.substring(0,
                    mEditText.getSelectionEnd())
                    + faceKey
                    + insertContent.substring(mEditText.getSelectionEnd(),
                            insertContent.length());
        }
        int newLength = insertContent.length();
        index += newLength - oldLength;
        SpannableStringBuilder ssb = generateRichTextSsb(insertContent);
        mEditText.setText(ssb);
        mEditText.setSelection(index);
    }

    /**
     * Braces in the name become the full-width "｛" and "｝", so the name holds no ASCII braces. The
     * text "@" is then inserted, followed by the JSON of an object with id, name and type.
     */
    public void insertAt(String userID, String userName, int atType) {
        try {
            if(!TextUtils.isEmpty(userName))
                userName = userName.replace("{","\uff5b").replace("}", "\uff5d");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", userID);
            jsonObject.put("name", userName);
            jsonObject.put("type", atType);
            insertContent("@" + jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splices content in at the selection end, rebuilds spans, and puts the cursor right after the
     * insert. For example, "ab|c" with "xyz" gives "abxyz|c", with the index going from 2 to 5.
     */
    public void insertContent(String content) {
        if (content == null || content.equals("") || mEditText == null) {
            return;
        }
        int index = mEditText.getSelectionEnd();
        String insertContent = mEditText.getText().toString();
        int oldLength = insertContent.length();
        insertContent = insertContent.substring(0, mEditText.getSelectionEnd())
                + content
                + insertContent.substring(mEditText.getSelectionEnd(),
                        insertContent.length());

        SpannableStringBuilder ssb = generateRichTextSsb(insertContent);
        if(ssb != null) {
            int newLength = insertContent.length();
            index += newLength - oldLength;
            mEditText.setText(ssb);
            mEditText.setSelection(index);
        }
    }

    /**
     * Rebuilding from toString drops all existing spans and recreates them. The length is
     * unchanged, so the old selection end is still a valid position.
     */
    public RichTextInputHelper updateViewSsb(){
        int index = mEditText.getSelectionEnd();
        SpannableStringBuilder ssb = generateRichTextSsb(mEditText.getText().toString());
        if(ssb != null) {
            mEditText.setText(ssb);
            mEditText.setSelection(index);
        }

        return this;
    }

    /**
     * Link and topic text is drawn in 0xFF5691BD with no underline. The background follows
     * clickStatus.
     */
    class MyClickableSpan extends ClickableSpan{
        Integer orginalColor;

        boolean clickStatus = false;

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xFF5691BD);
            // The first background colour seen is kept so it can be restored when clickStatus is
            // false.
            if(orginalColor == null)
                orginalColor = ds.bgColor;
            ds.setUnderlineText(false);
            if(clickStatus){
                ds.bgColor = 0xEDEDED;
            }else{
                ds.bgColor = orginalColor;
            }
        }

        @Override
        public void onClick(View widget) {
            LogPrint.debug("");
        }
    };

    /**
     * onSelectStart fires just before a picker opens. onSelectEnd fires when the user selector
     * reports a choice, or when the topic picker returns.
     */
    public static interface BlogEditCallback{
        void onSelectStart();
        void onSelectEnd();
    }
}
