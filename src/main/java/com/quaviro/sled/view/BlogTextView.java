/*
 * Turns raw blog content into styled, tappable text in two passes. parse first walks the content,
 * replacing each mention or file token with a display name and recording a Piece with its offsets
 * in the resulting text. It then finds links in that text and records them too. Faces, topic
 * colouring and one ClickableSpan per Piece are laid over that same text, and onPieceClick routes
 * a tap by the Piece's kind. setBlogText keeps the raw content while showing the parsed form, and
 * getTextViewLineCount measures with the same parse.
 */
package com.quaviro.sled.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.R;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Shows blog text: mentions (@{json}) as "@name", file references ([file]json[/file]) as the file
 * name, links and #topics# highlighted, faces as images. Taps on a file go to the disk listener,
 * on a video link to the video listener, on other links to the in-app browser, on a mention to
 * the person's blog card. A long press can copy the text.
 */
public class BlogTextView extends TextView {

    public static final int LINK_COLOR = 0xFF3B8BEF;
    /**
     * isVideoUrl compares these lowercase endings against the address with its query removed.
     */
    protected static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mov", ".avi", ".m3u8", ".flv", ".mkv"};

    protected Method.Action2<BlogTextView, String> onDiskListener;
    protected Method.Action2<BlogTextView, String> onVideoListener;
    /**
     * Each span reads this flag when it is tapped, so switching it off later also silences text
     * that is already shown.
     */
    protected boolean hasRichTextClickEvent = true;
    protected boolean hasDefaultLongClick = true;
    /**
     * The raw, unparsed content given to setBlogText; clear resets it.
     */
    protected String blogText;

    public BlogTextView(Context context) {
        super(context);
        initialize();
    }

    public BlogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // Every new view copies on long press until setHasDfaultLongClick(false) is called.
        setHasDfaultLongClick(true);
    }

    public void setOnDiskListener(Method.Action2<BlogTextView, String> listener) {
        this.onDiskListener = listener;
    }

    public void setOnVideoListener(Method.Action2<BlogTextView, String> listener) {
        this.onVideoListener = listener;
    }

    /** Whether links, mentions and files react to taps. */
    public void setHasRichTextClickEvent(boolean has) {
        this.hasRichTextClickEvent = has;
        // The movement method is what routes taps to ClickableSpans, so null leaves the spans
        // inert.
        setMovementMethod(has ? LinkMovementMethod.getInstance() : null);
    }

    /** Whether a long press offers copying the text. */
    public void setHasDfaultLongClick(boolean has) {
        this.hasDefaultLongClick = has;
        if(has) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText();
                    return true;
                }
            });
        } else {
            setOnLongClickListener(null);
        }
    }

    protected void copyText() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(cm != null) {
            // Copies the shown text, so mentions come out as "@name" and file tokens as their
            // names, not as the raw content.
            cm.setPrimaryClip(ClipData.newPlainText("blog", getText().toString()));
            Toast.makeText(getContext(), getContext().getString(R.string.copy), Toast.LENGTH_SHORT).show();
        }
    }

    public void clear() {
        blogText = null;
        setText("");
    }

    public String getBlogText() {
        return blogText;
    }

    public void setBlogText(String content) {
        blogText = content;
        setText(parse(content));
        // This only turns the movement method on; it never clears it.
        if(hasRichTextClickEvent)
            setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** One piece of rich text: its place in the shown text and what a tap does. */
    protected static class Piece {
        int start, end;
        int kind; // 0 mention, 1 file, 2 link
        String value;
    }

    /** The shown text of blog content, with its links, mentions, files, topics and faces. */
    public SpannableStringBuilder initSpannableStringBuilder(String content) {
        return parse(content);
    }

    protected SpannableStringBuilder parse(String content) {
        // Null content gives empty text.
        if(content == null)
            return new SpannableStringBuilder();
        StringBuilder shown = new StringBuilder();
        List<Piece> pieces = new ArrayList<Piece>();
        // mentions and files are replaced by their names
        Matcher at = PatternUtil.LINK_AT_PATTERN.matcher(content);
        Matcher file = PatternUtil.LINK_FILE_PATTERN.matcher(content);
        int pos = 0;
        while(pos < content.length()) {
            // Both matchers search from pos in each round and the earlier match wins; when both
            // start at the same place, the mention wins.
            boolean a = at.find(pos), f = file.find(pos);
            if(!a && !f) {
                shown.append(content.substring(pos));
                break;
            }
            Matcher m = a && (!f || at.start() <= file.start()) ? at : file;
            // Plain text between tokens is copied unchanged.
            shown.append(content, pos, m.start());
            Piece p = new Piece();
            p.kind = m == at ? 0 : 1;
            p.value = m.group(1);
            // The whole matched token is the default display text.
            String name = m.group();
            try {
                JSONObject json = new JSONObject(p.value);
                // A "name" in the JSON replaces the default. For a mention it gets "@" and the
                // value becomes the JSON "id", or null when absent. Example: name "Ann" and id "7"
                // show "@Ann" with value "7".
                name = json.optString("name", name);
                if(p.kind == 0) {
                    name = "@" + name;
                    p.value = json.optString("id", null);
                }
            } catch (Exception e) {
                // When the JSON does not parse, a file shows its raw group 1 text, and a mention
                // keeps the whole token as text and group 1 as its value.
                if(p.kind == 1)
                    name = p.value;
            }
            // Offsets are taken in the shown text, not the content, because every span is later
            // set on the shown text.
            p.start = shown.length();
            shown.append(name);
            p.end = shown.length();
            pieces.add(p);
            // The next search resumes after the consumed token.
            pos = m.end();
        }
        String text = shown.toString();
        // Links are searched after substitution, so their offsets already refer to the shown text.
        Matcher link = PatternUtil.LINK_PATTERN.matcher(text);
        while(link.find()) {
            Piece p = new Piece();
            p.kind = 2;
            p.start = link.start();
            p.end = link.end();
            p.value = link.group(1);
            pieces.add(p);
        }
        SpannableStringBuilder ssb = null;
        try {
            ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(text);
        } catch (Exception ignored) {
        }
        // Face parsing is accepted only if its text equals the input character for character.
        // Otherwise the plain text is used, so that piece and topic offsets stay valid.
        if(ssb == null || !text.equals(ssb.toString()))
            ssb = new SpannableStringBuilder(text);
        final SpannableStringBuilder result = ssb;
        // Topics are only coloured, not made tappable.
        BlogHelper.findTopic(text, new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer start, Integer end, String topic) {
                result.setSpan(new ForegroundColorSpan(LINK_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        });
        for(final Piece p : pieces) {
            // Empty or out-of-range pieces are skipped, because setSpan throws on a bad range.
            if(p.start >= p.end || p.end > result.length())
                continue;
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(hasRichTextClickEvent)
                        onPieceClick(p);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(LINK_COLOR);
                    // Every kind of piece gets the link colour with no underline.
                    ds.setUnderlineText(false);
                }
            }, p.start, p.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    protected void onPieceClick(Piece p) {
        switch(p.kind) {
            case 0:
                // A mention with no id, or with BlogHelper.AT_ALL_ID, opens nothing.
                if(!TextUtils.isEmpty(p.value) && !BlogHelper.AT_ALL_ID.equals(p.value))
                    BlogHelper.onClickBlogNameOrIcon(getContext(), 1, p.value);
                break;
            case 1:
                // File taps need the disk listener; without one they do nothing.
                if(onDiskListener != null)
                    onDiskListener.invoke(this, p.value);
                break;
            default:
                String url = p.value.toLowerCase(Locale.US).startsWith("www.") ? "http://" + p.value : p.value;
                // A video address with no video listener falls through to the in-app browser.
                if(isVideoUrl(url) && onVideoListener != null) {
                    onVideoListener.invoke(this, url);
                } else {
                    Intent intent = LinkWebviewActivity.createIntent(getContext(), null, url, true);
                    getContext().startActivity(intent);
                }
                break;
        }
    }

    protected static boolean isVideoUrl(String url) {
        String path = url.toLowerCase(Locale.US);
        // The query is cut off, so "clip.MP4?t=3" is checked as "clip.mp4" and matches.
        int q = path.indexOf('?');
        if(q >= 0)
            path = path.substring(0, q);
        for(String ext : VIDEO_EXTENSIONS)
            if(path.endsWith(ext))
                return true;
        return false;
    }

    /**
     * Lines the given text takes at the current width (mentions shown as "@name"), or -1 before
     * the view has a width.
     */
    public int getTextViewLineCount(String text) {
        // The width available to text; it is not positive until the view has been measured.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if(width <= 0 || text == null)
            return -1;
        // The text is parsed first so the measured widths match the shown form, with its names and
        // faces, using the view's own paint and spacing.
        StaticLayout layout = new StaticLayout(parse(text), getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getLineCount();
    }
}
