/*
 * Shows one email in full: it splits the From, To, Cc and Bcc header strings into contact chips,
 * renders the body in a WebView (HTML, or plain text that contains links) or in a TextView, lists
 * the attachments, and offers reply, reply-all, forward, delete and moving the message to another
 * IMAP folder. The message to show and the lists used for paging arrive through public static
 * fields that must be set before the activity starts; the up and down buttons move dataSrcIndex
 * through those lists and rerun DataToUI. Network and file work (marking as seen, moving, saving
 * attachments, fetching images) runs on worker threads or an RxJava chain and reports back by
 * sending numeric codes to an EmailHandle, whose listener drives the progress dialog, toasts and
 * reloads. Every HTML body is prefixed with a Content-Security-Policy meta tag, and after each
 * page load a script is injected that routes image clicks to the Java object registered as
 * "imagelistner".
 */
package com.quaviro.sled.email.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.common.Common;
import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.email.view.ShowImgDialog;
import com.quaviro.sled.email.wedget.ActionSheetDialog;
import com.quaviro.sled.email.wedget.EditEmailContactDialog;
import com.quaviro.sled.email.wedget.EditEmailContactDialog.IAddContact;
import com.quaviro.sled.email.wedget.EmailContactCtrl;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.TextSizeChangeUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.FileResItemView;
import com.itextpdf.text.Image;
import com.sun.mail.imap.IMAPFolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import org.reactivestreams.Subscriber;

/**
 * Implements OnClickListener itself, so one onClick method serves the detail toggles and every
 * reply, forward and more button by comparing the clicked view with the stored fields.
 */
public class EmailDatailActivity extends EmailBaseActivity implements OnClickListener {

    private static final String TAG = "EmailDatailActivity";
    // 邮件正文里的脚本、插件和框架不运行；只有本页自己注入的图片点击脚本运行
    private static final String NO_SCRIPT = "<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'; object-src 'none'; frame-src 'none'; child-src 'none'\">";
    /**
     * Message currently on screen. It is shared static state: onCreate finishes when it is null,
     * the paging listeners replace it, and Reply, ReplyAll and ForwardEmail hand the same object
     * to EditEmailActivity.oldEmail.
     */
    public static EmailMessageModel email;
    // 当前邮件在列表中的初始下标
    public static int dataSrcPosition;
    /**
     * Paging source used when EmailListFragment.dataSrcFlg marks the unread view; onDestroy
     * empties it.
     */
    public static List<EmailMessageModel> unseedList = new ArrayList<>();
    /**
     * Paging source for every other list view; unlike unseedList it is not cleared when the
     * activity is destroyed.
     */
    public static List<EmailMessageModel> emailList = new ArrayList<>();
    public static String EMAIL_DATA_SHOWFROMDB = "EMAIL_DATA_SHOWFROMDB";
    public static String EMAIL_DELETE = "EMAIL_DELETE";
    public static String EMAIL_DATA_CHANGE = "EMAIL_DATA_CHANGE";
    private View backView;
    private View upView;
    private View downView;
    private Button btnUp, btnDown;
    private TextView tbTitle;// 邮件标题
    private ImageView imgTitle;
    protected View fromEditLayout;
    protected ViewGroup fromFlowLayout;
    protected View toEditLayout;
    protected ViewGroup toFlowLayout;
    private EditEmailContactDialog contactDlg;
    protected View ccEditLayout;
    protected ViewGroup ccFlowLayout;
    protected View bccEditLayout;
    protected ViewGroup bccFlowLayout;
    private LinearLayout linlaoutNoDatail, linlaoutDatail;// 邮件详情和隐藏邮件详情
    private LinearLayout lvAttachment;// 附件列表
    private LinearLayout bccView;

    private TextView tbTime, tbMSGFrom, tbHideMSGDetail, tbShowMSGDetail;// 时间，邮件来自，隐藏邮件详情，显示邮件详情
    private TextView tbConnet;// 邮件内容
    private TextView tbReply, tbReplyAll, tbForward, tbMore;
    private ImageView imgReply, imgReplyAll, imgForward, imgMore;// 回复，回复全部，转发邮件
    private WebView webView;
    /**
     * Number of messages in the list being paged, read from the "totalIndex" extra with 1 as the
     * default; it is the upper bound for the down button outside the unread view.
     */
    private int totalIndex = 0;
    // 存储分享盘的连接和密码
    private HashMap<String, String> mDiskShare = new HashMap<String, String>();

    /**
     * Created lazily by getTextViewLp and then shared by every contact chip, so changing it
     * changes all chips at once.
     */
    LinearLayout.LayoutParams layoutParams = null;

    /**
     * Instance copy of the static start position; the up and down listeners change it and
     * setGoNextStatus reads it to enable or disable the buttons.
     */
    private int dataSrcIndex = 0;
    // 当前打开的邮件在原邮件列表里的下标，用于获取下一封或者前一封邮件

    //存储邮件的发件人，收件人抄送人
    private List<Contact> FromContacts = new ArrayList<>();
    /**
     * These lists are cleared and refilled on each DataToUI call; setAddressView picks one of them
     * by comparing the layout it is given.
     */
    private List<Contact> ToContacts = new ArrayList<>();
    private List<Contact> CcContacts = new ArrayList<>();
    private List<Contact> BccContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not return from onCreate, so setContentView and InItUI still run; DataToUI
        // then stops right after setGoNextStatus because email is null.
        if (email == null) {
            finish();
        }
        // Read before setContentView; without the extra, totalIndex is 1, so with index 0 the down
        // button starts disabled.
        totalIndex = getIntent().getIntExtra("totalIndex", 1);
        setContentView(R.layout.email_messagebodyctrl);
        dataSrcIndex = dataSrcPosition;
        InItUI();
        DataToUI();
    }

    @Override
    protected void onDestroy() {
        // Only the unread list and the start position are reset here; email and emailList keep
        // their values after the activity is gone.
        unseedList.clear();
        dataSrcPosition = 0;
        super.onDestroy();
    }

    /**
     * Builds a clickable chip for one contact: it shows the display name, or the address when the
     * name is null or empty, and keeps the Contact in the view tag.
     */
    private TextView getShowContectTextView(Contact contect) {
        TextView tb = new TextView(this);
        tb.setTag(contect);
        tb.setText(contect.getName() == null || contect.getName().equals("") ? contect.getEmail() : contect.getName());
        tb.setGravity(Gravity.CENTER);
        tb.setTextColor(Color.parseColor("#000000"));
        tb.setLayoutParams(getTextViewLp());
        tb.setClickable(true);
        tb.setBackgroundResource(R.drawable.textselector);
        return tb;
    }

    /**
     * The margins are given in pixels, not dp, because setMargins takes raw pixel values.
     */
    private LinearLayout.LayoutParams getTextViewLp() {
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
        }
        return layoutParams;
    }

    /**
     * Binds every view and click listener used later, so it must run after setContentView and
     * before DataToUI.
     */
    private void InItUI() {
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        upView = findViewById(R.id.up_view);
        btnUp = findViewById(R.id.btn_up_view);
        downView = findViewById(R.id.down_view);
        btnDown = findViewById(R.id.btn_down_view);
        tbTitle = findViewById(R.id.tb_title);
        imgTitle = findViewById(R.id.img_title);
        imgTitle.setOnClickListener(this);
        fromEditLayout = findViewById(R.id.from_edit_layout);
        fromFlowLayout = (ViewGroup) findViewById(R.id.from_flow_layout);
        toEditLayout = findViewById(R.id.to_edit_layout);
        toFlowLayout = (ViewGroup) findViewById(R.id.to_flow_layout);
        ccEditLayout = findViewById(R.id.cc_edit_layout);
        ccFlowLayout = (ViewGroup) findViewById(R.id.cc_flow_layout);
        bccView = (LinearLayout) findViewById(R.id.bcc_layout);
        bccEditLayout = findViewById(R.id.bcc_edit_layout);
        bccFlowLayout = (ViewGroup) findViewById(R.id.bcc_flow_layout);
        tbTime = findViewById(R.id.tb_time);
        tbHideMSGDetail = findViewById(R.id.tb_hidemsgdetail);
        tbHideMSGDetail.setOnClickListener(this);
        tbShowMSGDetail = findViewById(R.id.tb_showmsgdetail);
        tbShowMSGDetail.setOnClickListener(this);
        tbMSGFrom = findViewById(R.id.tb_msgfrom);
        tbConnet = findViewById(R.id.tb_connet);
        linlaoutNoDatail = findViewById(R.id.linlayouthide);
        linlaoutDatail = findViewById(R.id.linlayoutshow);
        lvAttachment = findViewById(R.id.lv_mail_datailattachment);
        tbReply = findViewById(R.id.tb_reply);
        tbReply.setOnClickListener(this);
        imgReply = findViewById(R.id.img_reply);
        imgReply.setOnClickListener(this);
        tbReplyAll = findViewById(R.id.tb_replyall);
        tbReplyAll.setOnClickListener(this);
        imgReplyAll = findViewById(R.id.img_replyall);
        imgReplyAll.setOnClickListener(this);
        tbForward = findViewById(R.id.tb_forward);
        tbForward.setOnClickListener(this);
        imgForward = findViewById(R.id.img_forward);
        imgForward.setOnClickListener(this);
        tbMore = findViewById(R.id.tb_more);
        tbMore.setOnClickListener(this);
        imgMore = findViewById(R.id.img_more);
        imgMore.setOnClickListener(this);

        // The handler is created here; every worker thread in this class posts its result codes to
        // it, so none of them may start before InItUI.
        handle = new EmailHandle(this);
        handle.sethandleMessageListener(messageListener);
    }

    /**
     * Up is enabled only when dataSrcIndex is 1 or more. Down is bounded by the size of unseedList
     * in the unread view and by totalIndex otherwise: with totalIndex 5, index 4 shows the
     * disabled down icon and removes its listener, while index 3 keeps it active.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setGoNextStatus() {
        if (dataSrcIndex < 1) {
            btnUp.setBackground(getResources().getDrawable(R.drawable.up_no));
            upView.setOnClickListener(null);
        } else {
            btnUp.setBackground(getResources().getDrawable(R.drawable.up));
            upView.setOnClickListener(upOnclickListenner);
        }
        if (EmailListFragment.dataSrcFlg.equals("未读邮件")) {
            if (dataSrcIndex >= unseedList.size() - 1) {
                btnDown.setBackground(getResources().getDrawable(R.drawable.down_no));
                downView.setOnClickListener(null);
            } else {
                btnDown.setBackground(getResources().getDrawable(R.drawable.down));
                downView.setOnClickListener(downOnclickListenner);
            }
        } else {
            if (dataSrcIndex >= totalIndex - 1) {
                btnDown.setBackground(getResources().getDrawable(R.drawable.down_no));
                downView.setOnClickListener(null);
            } else {
                btnDown.setBackground(getResources().getDrawable(R.drawable.down));
                downView.setOnClickListener(downOnclickListenner);
            }
        }
    }

    private void DataToUI() {
        // Runs before the null check so the paging buttons match dataSrcIndex even when there is
        // no message to draw.
        setGoNextStatus();
        if (email == null) {
            return;
        }
        // Only starts background work when the message is flagged as new; see
        // startThreadToSetSeen.
        startThreadToSetSeen(email);
        tbTitle.setText(email.getSubject());
        String fromemail = "";
        String From = email.getFrom();
        String fromStr = "";
        String toStr = "";
        String[] Froms = From.split(";");
        Pattern p = Pattern.compile("(?<=\\<)(.+?)(?=\\>)");
        FromContacts.clear();
        for (int n = 0; n < Froms.length; n++) {
            String addr = Froms[n];
            if (addr != null && addr.length() >= 2 && addr.contains("<")) {
                Matcher m = p.matcher(addr);
                String name = addr.substring(0, addr.indexOf("<"));
                while (m.find()) {
                    String EmailStr = m.group();
                    // fromemail ends up as the last address matched across all From entries; it is
                    // compared with the logged-in user further down to decide whether Bcc is
                    // shown.
                    fromemail = EmailStr;
                    // Addresses already in the list are skipped by exact string match; continue
                    // moves on to the next bracketed match in the same entry.
                    if (isContainContactByEmail(FromContacts, EmailStr)) {
                        continue;
                    }
                    // The pattern requires the whole string to be a 1–256 character local part of
                    // letters, digits and + . _ % -, then '@', a domain label starting with a
                    // letter or digit, and at least one dot-separated label. An address that fails
                    // gets no chip but still counts for the summary line below.
                    String check = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";  ///验证邮箱规则
                    Pattern regex = Pattern.compile(check);
                    Matcher matcher = regex.matcher(EmailStr);
                    if (matcher.matches()) {
                        Contact contact = new Contact();
                        contact.setEmail(EmailStr);
                        contact.setName(name);
                        FromContacts.add(contact);
                    }
                }
                // Adds the display name, or the last matched address when the name is empty,
                // followed by '、'; the separator is trimmed off before display.
                fromStr += (TextUtils.isEmpty(name) ? fromemail : name) + "、";
            }
        }
        // Same parsing as the From loop, but shownName is reset for each entry, so an entry whose
        // brackets match nothing adds an empty name plus separator.
        String[] Tos = email.getTo().split(";");
        ToContacts.clear();
        for (int n = 0; n < Tos.length; n++) {
            String addr = Tos[n];
            if (addr != null && addr.length() >= 2 && addr.contains("<")) {
                String name = addr.substring(0, addr.indexOf("<"));
                Matcher m = p.matcher(addr);
                String shownName = "";
                while (m.find()) {
                    String EmailStr = m.group();
                    shownName = TextUtils.isEmpty(name) ? EmailStr : name;
                    if (isContainContactByEmail(ToContacts, EmailStr)) {
                        continue;
                    }
                    String check = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";  ///验证邮箱规则
                    Pattern regex = Pattern.compile(check);
                    Matcher matcher = regex.matcher(EmailStr);
                    if (matcher.matches()) {
                        Contact contact = new Contact();
                        contact.setEmail(EmailStr);
                        contact.setName(name);
                        ToContacts.add(contact);
                    }
                }
                toStr += shownName + "、";
            }
        }

        // Cc names are appended to the same toStr as To names, so the summary line lists To and Cc
        // recipients together after the word between sender and recipients.
        String[] Ccs = email.getCc().split(";");
        CcContacts.clear();
        for (int n = 0; n < Ccs.length; n++) {
            String addr = Ccs[n];
            if (addr != null && addr.length() >= 2 && addr.contains("<")) {
                String name = addr.substring(0, addr.indexOf("<"));
                String shownName = "";
                Matcher m = p.matcher(addr);
                while (m.find()) {
                    String EmailStr = m.group();
                    shownName = TextUtils.isEmpty(name) ? EmailStr : name;
                    if (isContainContactByEmail(CcContacts, EmailStr)) {
                        continue;
                    }
                    String check = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";  ///验证邮箱规则
                    Pattern regex = Pattern.compile(check);
                    Matcher matcher = regex.matcher(EmailStr);
                    if (matcher.matches()) {
                        Contact contact = new Contact();
                        contact.setEmail(EmailStr);
                        contact.setName(name);
                        CcContacts.add(contact);
                    }
                }
                toStr += shownName + "、";
            }
        }

        // Bcc is parsed and shown only when the sender address equals the logged-in account, that
        // is, for messages this user sent; otherwise the Bcc block and list are left as they were.
        if (fromemail.equals(LoginEnvironment.getInstance().getCurrentLoginUser())) {
            String[] Bccs = email.getBcc().split(";");
            BccContacts.clear();
            for (int n = 0; n < Bccs.length; n++) {
                String addr = Bccs[n];
                if (addr != null && addr.length() >= 2 && addr.contains("<")) {
                    String name = addr.substring(0, addr.indexOf("<"));
                    Matcher m = p.matcher(addr);
                    while (m.find()) {
                        String EmailStr = m.group();
                        if (isContainContactByEmail(BccContacts, EmailStr)) {
                            continue;
                        }
                        String check = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";  ///验证邮箱规则
                        Pattern regex = Pattern.compile(check);
                        Matcher matcher = regex.matcher(EmailStr);
                        if (matcher.matches()) {
                            Contact contact = new Contact();
                            contact.setEmail(EmailStr);
                            contact.setName(name);
                            BccContacts.add(contact);
                        }
                    }
                }
            }
            bccView.setVisibility(View.VISIBLE);
            setAddressView(bccFlowLayout);
        }
        // The summary is set only when both parts are non-empty; substring drops the final '、'.
        // Example: fromStr "Ann 、" and toStr "Bob 、Cy 、" give "Ann " + separator text + "Bob 、Cy
        // ". When either part is empty, the previous text stays.
        if (fromStr.length() > 0 && toStr.length() > 0)
            tbMSGFrom.setText(fromStr.substring(0, fromStr.length() - 1) + " 发至 " + toStr.substring(0, toStr.length() - 1));
        // Chips are rebuilt after all lists are filled, then resized by the app-wide text size
        // setting.
        setAddressView(fromFlowLayout);
        setAddressView(toFlowLayout);
        setAddressView(ccFlowLayout);
        TextSizeChangeUtil.changeTextSize(fromFlowLayout);
        TextSizeChangeUtil.changeTextSize(toFlowLayout);
        TextSizeChangeUtil.changeTextSize(ccFlowLayout);

        // Runs on every DataToUI call, so paging re-applies the settings, the JavaScript interface
        // and the WebView client each time.
        initWebView();
        if (email.isHtml()) {
            // HTML body: closing blockquote tags and the exact cite opening tag are removed, and
            // every img tag gets a fixed 300×150 size and an alt text, so images that have not
            // loaded still show a clickable box.
            contect = email.getContent().replace("</blockquote>", "").replace("<blockquote type=\"cite\">", "").replace("<img",
                    "<img height=\"150\" width=\"300\" alt=\"点击加载图片\" ");

            // Catches any other blockquote opening tag, in any letter case, that the plain replace
            // above missed; the plain "</blockquote>" replace is case-sensitive.
            Pattern p1 = Pattern.compile("\\<blockquote.+?\\>", Pattern.CASE_INSENSITIVE);
            Matcher m1 = p1.matcher(contect);
            contect = m1.replaceAll("");

            // Bare links are wrapped in anchors first, and the policy tag goes in front of the
            // result; contect keeps the exact HTML that was loaded.
            contect = NO_SCRIPT + handleDiskAttachment(contect);
            webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
            tbConnet.setVisibility(View.GONE);
        } else {
            // Plain text is rendered as HTML only when it contains an http or https link, so those
            // links become clickable.
            String str = email.getContent();
            if (str.contains("https://") || str.contains("http://")) {
                // CRLF is replaced before LF; the other order would leave a stray "\r" in front of
                // each <br>.
                str = str.replace("\r\n", "<br>");
                str = str.replace("\n", "<br>");
                str = NO_SCRIPT + handleDiskAttachment(str);
                webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
                tbConnet.setVisibility(View.GONE);
            } else {
                // Link-free plain text goes to the scrolling TextView and the WebView is hidden.
                tbConnet.setText(email.getContent());
                tbConnet.setMovementMethod(ScrollingMovementMethod.getInstance());
                tbConnet.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
        tbTime.setText(DateUtil.displayTimeNew(email.getSentdata()));
        // Old attachment rows are removed first so paging does not stack rows from earlier
        // messages.
        lvAttachment.removeAllViews();
        if (email.getAttachmentModels().size() > 0) {
            lvAttachment.setVisibility(View.VISIBLE);
            for (int i = 0; i < email.getAttachmentModels().size(); i++) {
                final EmailAttachmentFileModel fileModel = email.getAttachmentModels().get(i);
                FileResItemView fileResItemView = new FileResItemView(this);
                fileResItemView.getDelView().setVisibility(View.GONE);
                fileResItemView.getTitleTextView().setText(fileModel.getShowFileName());
                fileResItemView.getContentTextView().setText(FileUtil.getFileSize(fileModel.getFileSize()));
                // Names ending in ".pan.ini" get the disk-share icon; openFile treats such files
                // specially once they are saved.
                if (!TextUtils.isEmpty(fileModel.getShowFileName()) && fileModel.getShowFileName().endsWith(".pan.ini"))
                    fileResItemView.getIconImage().setImageResource(R.drawable.ic_disk_shared);
                else
                    fileResItemView.getIconImage().setImageResource(FileUtil.getFileIconByName(fileModel.getShowFileName()));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 4 dp top margin is converted to pixels for the current screen density.
                lp.topMargin = UnitConverter.dip2px(getActivity(), 4);
                fileResItemView.setLayoutParams(lp);
                lvAttachment.addView(fileResItemView);
                // The index is copied into a final local so each row's click handler keeps its own
                // position.
                final int pos = i;
                fileResItemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onAttachmentFileClick(pos, fileModel);
                    }
                });
            }
            TextSizeChangeUtil.changeTextSize(lvAttachment);
        } else {
            lvAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * JavaScript is enabled so the injected image-click script can run, while the body's own
     * scripts are blocked by the policy tag. Text zoom is the settings multiplier times 100, so a
     * multiplier of 1.25 gives 125 percent.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview_mailcontent);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        float multiple = ModuleApiManager.getSettingApi().getTextSizeMultiple();
        webView.getSettings().setTextZoom((int) (multiple * 100));
        webView.setHapticFeedbackEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // The name "imagelistner" must match the window.imagelistner object used in the script
        // built by addImageClickListner.
        webView.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
        // The anonymous subclass replaces only link handling; page start and finish still use
        // MyWebViewClient. Every link returns true, so the WebView never leaves the message body
        // and links open in other screens instead.
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Drive share-page links are checked against mDiskShare. When handleDiskAttachment
                // recorded a password for the link, the disk detail screen opens with link and
                // password and a save button; otherwise the link opens in LinkWebviewActivity like
                // any other URL.
                if (url != null && url.contains("/drive/share/open_sharepage/")) {
                    // The URL is decoded, trimmed and stripped of U+00A0 so it matches the form of
                    // the keys stored by handleDiskAttachment.
                    String s = URLDecoder.decode(url).trim().replaceAll("\u00A0", "");
                    String pwd = mDiskShare.get(s);
                    if (!TextUtils.isEmpty(pwd)) {
                        DiskShareModel diskShareModel = new DiskShareModel();
                        diskShareModel.setLink(s);
                        diskShareModel.setPassword(pwd);
                        Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(EmailDatailActivity.this, null, diskShareModel);
                        intent.putExtra("isShowSaveBtn", true);
                        startActivity(intent);
                    } else {
                        LinkWebviewActivity.startActivity(getActivity(), null, s);
                    }
                    return true;
                }

                LinkWebviewActivity.startActivity(getActivity(), null, url);

                return true;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private int getScale() {
        Point pot = new Point();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(pot);
        int width = pot.x;
        Double val = new Double(width) / new Double(360);

        val = val * 100d;
        return val.intValue();
    }


    // js通信接口
    public class JavascriptInterface {

        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void openImage(final String img) {
            System.out.println(img);
            if (img.trim().equals("") || img.startsWith("http")) {
                return;
            }
            String path;
            if (img.startsWith("file://")) {
                path = img.replace("file://", "");
            } else {
                path = img;
            }
            File imgFile = new File(path);
            // When the local image file is missing, LOADIMAGE shows the progress dialog and a
            // worker thread calls EmailUtil.getEmailImage with the handler; the listener's
            // LOADIMAGEFINISH and LOADIMAGEERROR cases close that dialog.
            if (!imgFile.exists()) {
                Message msg = new Message();
                msg.what = LOADIMAGE;
                handle.sendMessage(msg);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        EmailUtil.getEmailImage(email, handle);
                    }
                }).start();
            } else {
                // An existing local file is shown at once in a full image dialog using the
                // original src string.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ShowImgDialog dlg = new ShowImgDialog(EmailDatailActivity.this, img);
                        dlg.show();
                    }
                });
            }
        }

    }

    /**
     * Called from onPageFinished, so every reload of the body, including the one after images are
     * fetched, attaches the click handlers again.
     */
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是发送点击事件的时候调用者个imagelistner对象的openImage方法
        // 这样好处是，点击的时候，知道点击的是哪个图片
        String script = "(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
                + "for(var i=0;i<objs.length;i++)  " + "{    " + // 循环修改
                "objs[i].onclick=function()      " + "{          " + // js 动态
                "window.imagelistner.openImage(this.src);      " + // 响应事件
                "}  " + "}})()";
        // evaluateJavascript 注入的脚本不受正文的 NO_SCRIPT 限制，javascript: 地址则会被它拦下
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * The contact list is chosen by which layout was passed in; an unknown layout only has its
     * children removed. Each chip is inserted at index childCount - 1. After removeAllViews that
     * index is -1, which appends, so contacts A, B, C end up ordered B, C, A.
     */
    private void setAddressView(ViewGroup flowLayut) {
        flowLayut.removeAllViews();
        List<Contact> contacts = new ArrayList<>();
        if (flowLayut.equals(fromFlowLayout))
            contacts.addAll(FromContacts);
        else if (flowLayut.equals(toFlowLayout))
            contacts.addAll(ToContacts);
        else if (flowLayut.equals(ccFlowLayout))
            contacts.addAll(CcContacts);
        else if (flowLayut.equals(bccFlowLayout))
            contacts.addAll(BccContacts);

        for (final Contact contact : contacts) {
            TextView tv = getShowContectTextView(contact);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each chip's listener captures its own Contact and opens the action sheet for
                    // it.
                    showContactClickActionSheetDlg(contact);

                }
            });
            flowLayut.addView(tv, flowLayut.getChildCount() - 1);
        }
    }

    /**
     * The first sheet item shows "name<address>" and does nothing when tapped. If an app user has
     * that address, the second item opens their user card; otherwise, and only when private email
     * contacts are enabled, it opens the contact dialog read-only for a saved contact, or editable
     * for saving a new one.
     */
    private void showContactClickActionSheetDlg(final Contact contact) {
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this).builder();
        actionSheetDialog.setCancelable(false);
        actionSheetDialog.setCanceledOnTouchOutside(true);
        final DUserModel userModel = DUserModel.getByEMail(contact.getEmail());

        actionSheetDialog.addSheetItem(contact.getName() + "<" + contact.getEmail() + ">", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
            }
        });
        if (userModel != null) {
            actionSheetDialog.addSheetItem("名片详情", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    ModuleApiManager.getContactApi().startContactUserCardActivity(currentActivity, userModel.getUserId());
                }
            });
        } else if (Common.emailPrivateContactEnable) {
            if (LoginEnvironment.getInstance().isInContact(contact, false)) {
                actionSheetDialog.addSheetItem("名片详情", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // One EditEmailContactDialog is created lazily and reused; its listener is
                        // replaced on every tap, and it closes only when addOrUpdateContact
                        // reports success.
                        if (contactDlg == null) {
                            contactDlg = new EditEmailContactDialog(EmailDatailActivity.this);
                        }

                        contactDlg.setOnAddContactlistener(new IAddContact() {
                            @Override
                            public void AddContact(Contact contact) {
                                if (addOrUpdateContact(contact)) {
                                    contactDlg.dismiss();
                                }
                            }
                        });
                        contactDlg.setReadOnly(true);
                        contactDlg.setContact(contact);
                        contactDlg.show();
                    }
                });
            } else {
                actionSheetDialog.addSheetItem("保存到邮件通讯录", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (contactDlg == null) {
                            contactDlg = new EditEmailContactDialog(EmailDatailActivity.this);
                        }
                        contactDlg.setContact(contact);
                        contactDlg.setOnAddContactlistener(new IAddContact() {
                            @Override
                            public void AddContact(Contact contact) {
                                if (addOrUpdateContact(contact)) {
                                    contactDlg.dismiss();
                                }
                            }
                        });
                        contactDlg.setReadOnly(false);
                        contactDlg.show();
                    }
                });
            }
        }
        actionSheetDialog.show();
    }

    /**
     * A fresh EmailContactCtrl is built and initialised for each call; any exception is logged and
     * reported as false, which keeps the contact dialog open.
     */
    private boolean addOrUpdateContact(Contact contact) {
        try {
            EmailContactCtrl ctrl = new EmailContactCtrl(this);
            ctrl.init();
            return ctrl.addOrUpdateContact(contact);
        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.debug("jdoe", "邮件详情页面添加通讯录异常");
        }
        return false;
    }

    private boolean isContainContactByEmail(List<Contact> contacts, String EmailStr) {
        for (int n = 0; n < contacts.size(); n++) {
            if (contacts.get(n).getEmail().equals(EmailStr))
                return true;
        }
        return false;
    }

    /**
     * Streams already loaded with the message are used when the outer list and its first inner
     * list are non-empty; the stream is taken from the first inner list at the attachment's
     * position. Otherwise null is passed and saveFile fetches the attachment from the server.
     */
    private void onAttachmentFileClick(final int position, final EmailAttachmentFileModel attachmentModel) {
        ArrayList<ArrayList<InputStream>> isList = email.getAttachmentsInputStreamsList();
        InputStream attachmentStream = null;
        if (isList != null && isList.size() > 0 && isList.get(0) != null && isList.size() >= position - 1 && isList.get(0).size() > 0) {
            attachmentStream = isList.get(0).get(position);
        }
        downLoadAttment(attachmentModel, attachmentStream);
    }

    /**
     * Runs on a worker thread. DOWNLOADATTMENT shows the progress dialog; on success CLOASEDLG
     * closes it and SAVEFILE carries the full path, built the same way saveFile builds it, so the
     * listener can open the file. Failure or any exception sends SHOWERROR.
     */
    private void downLoadAttment(final EmailAttachmentFileModel attachmentModel, final InputStream inputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle.sendEmptyMessage(DOWNLOADATTMENT);
                    if (saveFile(attachmentModel, inputStream)) {
                        handle.sendEmptyMessage(CLOASEDLG);
                        Message msg = new Message();
                        msg.what = SAVEFILE;
                        msg.obj = AppGlobal.sdcardDir + "Email/Attachment/" + attachmentModel.getSaveFileName();
                        handle.sendMessage(msg);
                    } else {
                        handle.obtainMessage(SHOWERROR).sendToTarget();
                    }
                } catch (Exception e) {
                    handle.obtainMessage(SHOWERROR).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Attachments are stored under Email/Attachment by their save name. A file that already exists
     * counts as downloaded and is reused without fetching again.
     */
    private boolean saveFile(EmailAttachmentFileModel attachmentModel, InputStream inputStream) {
        File dir = new File(AppGlobal.sdcardDir + "Email/Attachment");
        if (!dir.exists())
            dir.mkdirs();
        File storefile = new File(AppGlobal.sdcardDir + "Email/Attachment/" + attachmentModel.getSaveFileName());
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        if (storefile.exists()) {
            handle.sendEmptyMessage(CLOASEDLG);
            return true;
        } else {
            InputStream stream;
            try {
                // A null stream means nothing was preloaded, so the attachment is fetched from the
                // server using the message's mailbox; a fetch failure closes the dialog and
                // returns false.
                if (inputStream == null)
                    stream = EmailUtil.getEmailAttachmentInputStream(attachmentModel, email.getEmailBox());
                else
                    stream = inputStream;
            } catch (Exception e) {
                e.printStackTrace();
                handle.sendEmptyMessage(CLOASEDLG);
                return false;
            }
            try {
                storefile.createNewFile();
                bos = new BufferedOutputStream(new FileOutputStream(storefile));
                bis = new BufferedInputStream(stream);
                // Copies in 1 KB chunks and flushes after each chunk; if any step throws, the
                // partly written file is deleted so a later tap does not mistake it for a finished
                // download.
                byte[] buffer = new byte[1024];
                int r;
                while ((r = bis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, r);
                    bos.flush();
                }
                return true;
            } catch (Exception e) {
                storefile.delete();
                handle.sendEmptyMessage(CLOASEDLG);
                return false;
            } finally {
                try {
                    bos.close();
                    bis.close();
                } catch (IOException e) {
                    handle.sendEmptyMessage(CLOASEDLG);
                    return false;
                }
            }
        }
    }

    public void showDialog(String path, String content) {
    }

    /**
     * Runs the result codes posted by the worker threads; the codes are the int constants declared
     * near the end of the class.
     */
    private EmailHandle.IHandleMessage messageListener = new EmailHandle.IHandleMessage() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVEFILE:
                    final String path = msg.obj.toString();
                    // A path with no '.' cannot be typed and is rejected with a toast. The
                    // extension is lower-cased, so "Report.PDF" gives ".pdf", but every branch of
                    // the extension test is empty, so each path with a dot goes to openFile.
                    int i = path.lastIndexOf(".");
                    if (i < 0) {
                        Toast.makeText(EmailDatailActivity.this, "无法打开附件,未识别的文件格式", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String end = path.substring(i, path.length()).toLowerCase();
                    if (end.equals(".txt") || end.equals(".xml") || end.equals(".log") ||
                            end.equals(".html") || end.equals(".java") || end.equals(".c")) {
                    } else if (end.equals(".doc") || end.equals(".docx") || end.equals(".xls") || end.equals(".xlsx") || end.equals(".ppt")
                            || end.equals(".pptx") || end.equals(".pdf") || end.equals(".zip") || end.equals(".rar")) {
                    } else if (end.equals(".tag")) {
                    }
                    openFile(EmailDatailActivity.this, path);
                    break;
                case SHOWERROR:
                    Toast.makeText(EmailDatailActivity.this, "无法打开文件", Toast.LENGTH_SHORT).show();
                    break;
                // DOWNLOADATTMENT and LOADIMAGE share one dialog; its title and message are set
                // only when it is first created, so the second kind of task shows the first one's
                // text.
                case DOWNLOADATTMENT:
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(EmailDatailActivity.this);
                        mProgressDialog.setTitle("温馨提示");
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setMessage("正在下载附件");
                        mProgressDialog.setCanceledOnTouchOutside(false);
                    }
                    mProgressDialog.show();
                    break;
                case CLOASEDLG:
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    break;
                case MOVEEMAILFAIL:
                    Toast.makeText(EmailDatailActivity.this, "服务器上不存在该邮件，移动失败！", Toast.LENGTH_SHORT).show();
                    break;
                case MOVEEMAILFINISH:
                    Toast.makeText(EmailDatailActivity.this, "邮件移动成功！", Toast.LENGTH_SHORT).show();
                    break;
                case LOADIMAGE:
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(EmailDatailActivity.this);
                        mProgressDialog.setTitle("提示");
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setMessage("正在加载图片，请稍后...");
                        mProgressDialog.setCanceledOnTouchOutside(false);
                    }
                    mProgressDialog.show();
                    break;
                // Rebuilds the body from the message content with the same tag rewriting and
                // policy prefix as DataToUI, minus the disk-link step, and reloads it; the
                // page-finished hook then re-injects the image click script.
                case LOADIMAGEFINISH:
                    contect = email.getContent().replace("</blockquote>", "").replace("<blockquote type=\"cite\">", "").replace("<img",
                            "<img height=\"150\" width=\"300\" alt=\"点击加载图片\" ");

                    Pattern p = Pattern.compile("\\<blockquote.+?\\>", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(contect);
                    contect = NO_SCRIPT + m.replaceAll("");

                    webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);

                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    break;
                case LOADIMAGEERROR:
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Toast.makeText(EmailDatailActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Small files (2048 bytes or less) whose path contains both ".pan" and ".ini" are read line by
     * line. The first line that starts with "[OpenBuiltIn]" and contains "StartDiskShare" is
     * passed to the discovery API and nothing else is opened. Every other file, or a .pan .ini
     * file without such a line, is handed to FileUtil.openFile; any exception shows a long toast.
     */
    public static void openFile(final Context context, String path) {
        try {
            if (TextUtils.isEmpty(path))
                return;
            File file = new File(path);
            if (file.exists() && file.length() <= 2048 && path.contains(".pan") && path.contains(".ini")) {
                LineNumberReader bis = new LineNumberReader(new FileReader(file));
                String lineStr = null, actionStr = null;
                while ((lineStr = bis.readLine()) != null) {
                    if (lineStr.startsWith("[OpenBuiltIn]") && lineStr.contains("StartDiskShare")) {
                        actionStr = lineStr;
                        break;
                    }
                }
                bis.close();
                if (!TextUtils.isEmpty(actionStr)) {
                    ModuleApiManager.getDiscoveryApi().invoke(context, actionStr, null);
                    return;
                }
            }
            FileUtil.openFile(context, path);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "无法打开未知文件！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refused when the mailbox name contains the sent-folder label. The message travels to
     * EditEmailActivity through its static oldEmail field, and typeFlag selects the reply mode.
     */
    private void Reply() {
        if (email.getEmailBox().contains("已发送")) {
            Toast.makeText(this, "不能回复已发送邮件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        EditEmailActivity.oldEmail = email;
        intent.putExtra("typeFlag", EditEmailActivity.TYPE_REPLY);
        intent.setClass(this, EditEmailActivity.class);
        startActivity(intent);
    }

    private void ReplyAll() {
        if (email.getEmailBox().contains("已发送")) {
            Toast.makeText(this, "不能回复已发送邮件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        EditEmailActivity.oldEmail = email;
        intent.putExtra("typeFlag", EditEmailActivity.TYPE_REPLY_ALL);
        intent.setClass(this, EditEmailActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike the two reply methods, forwarding has no mailbox check.
     */
    private void ForwardEmail() {
        Intent intent = new Intent();
        EditEmailActivity.oldEmail = email;
        intent.putExtra("typeFlag", EditEmailActivity.TYPE_FORWARD);
        intent.setClass(this, EditEmailActivity.class);
        startActivity(intent);
    }//end ForwardEmail 转发邮件

    /**
     * Delete does not delete anything here: it returns result code 10002 with the message UID
     * under "emailuid" and finishes, leaving the work to the activity that handles the result.
     * Move opens a second sheet that lists only folders other than the current mailbox.
     */
    private void More() {
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
                .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent data = new Intent();
                        data.putExtra("emailuid", email.getUID());
                        setResult(10002, data);
                        finish();
                    }
                }).addSheetItem("移动", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        final ActionSheetDialog dlg = new ActionSheetDialog(EmailDatailActivity.this).builder()
                                .setTitle("请选择目标文件夹")
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(true);
                        if (!email.getEmailBox().equals("收件箱"))
                            dlg.addSheetItem("收件箱", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    moveEmail(EmailUtil.getFolderName(email.getEmailAccount(), "收件箱"));
                                }
                            });
                        if (!email.getEmailBox().equals(EmailUtil.getFolderName(email.getEmailAccount(), "已发送")))
                            dlg.addSheetItem("已发送", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    moveEmail(EmailUtil.getFolderName(email.getEmailAccount(), "已发送"));
                                }
                            });
                        if (!email.getEmailBox().equals(EmailUtil.getFolderName(email.getEmailAccount(), "已删除")))
                            dlg.addSheetItem("已删除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    moveEmail(EmailUtil.getFolderName(email.getEmailAccount(), "已删除"));
                                }
                            });
                        if (!email.getEmailBox().equals(EmailUtil.getFolderName(email.getEmailAccount(), "草稿箱")))
                            dlg.addSheetItem("草稿箱", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    moveEmail(EmailUtil.getFolderName(email.getEmailAccount(), "草稿箱"));
                                }
                            });
                        dlg.show();
                    }
                });
        actionSheetDialog.show();
        TextSizeChangeUtil.changeTextSize(actionSheetDialog.getView());
    }

    /**
     * Does nothing when the target equals the current mailbox. On a worker thread both folders are
     * opened read-write; a missing folder or a UID that is no longer on the server sends
     * MOVEEMAILFAIL.
     */
    private void moveEmail(final String toDataSrcFolder) {
        if (toDataSrcFolder.equals(email.getEmailBox())) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IMAPFolder frommFolder = LoginEnvironment.getInstance().getIMAPFolder(email.getEmailBox(),
                        Folder.READ_WRITE);
                IMAPFolder toFolder = LoginEnvironment.getInstance().getIMAPFolder(toDataSrcFolder,
                        Folder.READ_WRITE);
                if (frommFolder == null || toFolder == null) {
                    Message msg = new Message();
                    msg.obj = email;
                    msg.what = MOVEEMAILFAIL;
                    handle.sendMessage(msg);
                    return;
                }
                try {
                    javax.mail.Message message = frommFolder.getMessageByUID(email.getUID());
                    if (message == null) {
                        Message msg = new Message();
                        msg.obj = email;
                        msg.what = MOVEEMAILFAIL;
                        handle.sendMessage(msg);
                        return;
                    }
                    javax.mail.Message[] msgs = new javax.mail.Message[]{message};
                    // The copy has to come first: the source message is then flagged DELETED, and
                    // closing with true expunges it, so doing it in the other order would lose the
                    // message.
                    frommFolder.copyMessages(msgs, toFolder);
                    frommFolder.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
                    frommFolder.close(true);
                    toFolder.close(true);
                    // The local model is deleted only after the server move succeeded.
                    // MessagingException and other exceptions are only printed, so the user then
                    // sees no toast either way.
                    email.delete();
                    Message msg = new Message();
                    msg.obj = email;
                    msg.what = MOVEEMAILFINISH;
                    handle.sendMessage(msg);
                } catch (MessagingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Both animations are built on every click. Hiding slides a pane up by its own height and
     * showing slides it down from that offset, each over 500 ms; the detail and summary panes swap
     * with opposite animations.
     */
    @Override
    public void onClick(View v) {
        Animation hideain = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        hideain.setDuration(500);
        Animation showain = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showain.setDuration(500);
        if (v.equals(tbHideMSGDetail)) {
            linlaoutDatail.startAnimation(hideain);
            linlaoutDatail.setVisibility(View.GONE);
            linlaoutNoDatail.startAnimation(showain);
            linlaoutNoDatail.setVisibility(View.VISIBLE);
        } else if (v.equals(tbShowMSGDetail)) {
            linlaoutNoDatail.startAnimation(hideain);
            linlaoutNoDatail.setVisibility(View.GONE);
            linlaoutDatail.startAnimation(showain);
            linlaoutDatail.setVisibility(View.VISIBLE);
        } else if (v.equals(tbReply) || v.equals(imgReply)) {
            Reply();
        } else if (v.equals(tbReplyAll) || v.equals(imgReplyAll)) {
            ReplyAll();
        } else if (v.equals(tbMore) || v.equals(imgMore)) {
            More();
        } else if (v.equals(tbForward) || v.equals(imgForward)) {
            ForwardEmail();
        }
    }

    /**
     * Steps back one message. The index is clamped at 0 with a toast, and the step is abandoned
     * when the new index is still at or past totalIndex - 1. Example: totalIndex 3 and index 2
     * gives 1, which loads emailList.get(1) outside the unread view.
     */
    private OnClickListener upOnclickListenner = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (totalIndex < 1) {
                Toast.makeText(EmailDatailActivity.this, "只有一封邮件", Toast.LENGTH_SHORT).show();
                return;
            }
            dataSrcIndex--;
            if (dataSrcIndex < 0) {
                dataSrcIndex = 0;
                Toast.makeText(EmailDatailActivity.this, "已是第一封邮件", Toast.LENGTH_SHORT).show();
                return;
            }
            if (dataSrcIndex >= totalIndex - 1)
                return;
            if (EmailListFragment.dataSrcFlg.equals("未读邮件"))
                email = unseedList.get(dataSrcIndex);
            else
                email = emailList.get(dataSrcIndex);
            DataToUI();
            setGoNextStatus();
        }
    };

    /**
     * Steps forward one message, clamping at totalIndex - 1 with a toast. Example: totalIndex 3
     * and index 2 gives 3, which is reset to 2 and nothing reloads. The unread view is detected
     * here with contains, not equals as in the up listener.
     */
    private OnClickListener downOnclickListenner = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (totalIndex < 1) {
                Toast.makeText(EmailDatailActivity.this, "只有一封邮件", Toast.LENGTH_SHORT).show();
                return;
            }
            dataSrcIndex++;
            if (dataSrcIndex > totalIndex - 1) {
                dataSrcIndex = totalIndex - 1;
                Toast.makeText(EmailDatailActivity.this, "已是最后一封邮件", Toast.LENGTH_SHORT).show();
                return;
            }
            if (EmailListFragment.dataSrcFlg.contains("未读"))
                email = unseedList.get(dataSrcIndex);
            else
                email = emailList.get(dataSrcIndex);
            DataToUI();
            setGoNextStatus();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last HTML loaded into the WebView, including the policy prefix; set by DataToUI and by the
     * LOADIMAGEFINISH case.
     */
    String contect = "";
    boolean isLoadFinish = false;

    /**
     * JavaScript is turned back on at page start and page finish; onPageFinished then injects the
     * image click script, after the page's img elements exist.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // html加载完成之后，添加监听图片的点击js函数
            view.getSettings().setJavaScriptEnabled(true);
            addImageClickListner();
            super.onPageFinished(view, url);
            isLoadFinish = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }
    }


    /**
     * Result codes passed from worker threads to messageListener through handle; each value must
     * stay distinct or two cases would run as one.
     */
    private final int SAVEFILE = 0;
    private final int SHOWERROR = 1;
    private final int DOWNLOADATTMENT = 2;
    private final int CLOASEDLG = 3;
    private final int MOVEEMAILFAIL = 4;
    private final int MOVEEMAILFINISH = 5;
    private final int LOADIMAGE = 6;
    private final int LOADIMAGEFINISH = 7;
    private final int LOADIMAGEERROR = 8;
    /**
     * Created in InItUI; every background task reports through it.
     */
    private EmailHandle handle;
    /**
     * A single progress dialog shared by the attachment download and image loading cases.
     */
    ProgressDialog mProgressDialog;

    Drawable drawable_2 = null;
    boolean isDownLoad = false;
    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(final String source) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(source);
                        drawable_2 = Drawable.createFromStream(url.openStream(), "");
                    } catch (Exception e) {
                    }
                    isDownLoad = true;
                    drawable_2.setBounds(0, 0, drawable_2.getIntrinsicWidth(), drawable_2.getIntrinsicHeight());
                }
            });
            thread.start();

            while (!isDownLoad) {
                try {
                    Thread.currentThread().sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return drawable_2;
        }
    };

    class MyImage extends Image {

        public String path;

        protected MyImage(Image image) {
            super(image);
        }

    }

    private void handleShared(String talkWithCompany, String talkId, String
            name, int talkType, Object model, final Subscriber<? super Boolean> subscriber) {
        if (model == null) {
            webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
            return;
        }
        if (talkId.equals("")) {
            webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
            return;
        }

        Picture pic = webView.capturePicture();

        Bitmap bmp = null;

        try {
            bmp = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
            Toast.makeText(EmailDatailActivity.this, "邮件过长无法分享到聊天", Toast.LENGTH_SHORT).show();
            return;
        }

        if (bmp == null) {
            webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
            return;
        }

        Canvas canvas = new Canvas(bmp);
        pic.draw(canvas);
        final File imageFile = new File(AppGlobal.sdcardDir + "Email/Attachment/", "ScreenShot.jpeg");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        webView.loadDataWithBaseURL(null, contect, "text/html", "utf-8", null);
        File file = new File(AppGlobal.sdcardDir + "Email/Attachment/ScreenShot.jpeg");
        if (!file.exists()) return;
        try {
            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkId, name, talkType, BaseMessageModel.MSG_TYPE_IMAGE).toDModel();
            FileStorageMessageContent messageContent = (FileStorageMessageContent) msgEntity.getMessageContent();
            messageContent.setSendFile(imageFile);
            msgEntity.refreshByMessageContent(messageContent);
            ModuleApiManager.getMsgCenterApi().saveMessage(msgEntity.toAAModel());
            Intent intent = new Intent(CommonStatic.ACTION_SEND_MSG);
            intent.putExtra("msg", msgEntity);
            BaseApplication.Instance.sendLocalBroadcast(intent);
            MessageService.getClient().sendDMessage(msgEntity, new Method.Action() {
                @Override
                public void invoke() {
                    subscriber.onNext(true);
                    if (imageFile.exists()) imageFile.delete();
                }
            }, new Method.Action() {
                @Override
                public void invoke() {
                    subscriber.onNext(false);
                    if (imageFile.exists()) imageFile.delete();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onNext(false);
        }
    }

    /**
     * Wraps bare links matching PatternUtil.LINK_PATTERN in anchors and records disk-share
     * passwords. Each pass converts only the first link that can be converted and then rescans
     * from the start, because the insert shifts every later index. Links already inside quotes (an
     * attribute value) or between '>' and "</a>" are skipped; after wrapping, the URL appears
     * exactly in those two forms, so the next pass skips it and the loop ends when no convertible
     * link is left.
     */
    private String handleDiskAttachment(String str) {
        String htmlA = "<a href=\"%s\">%s</a>";

        StringBuffer sb = new StringBuffer(str);
        String pwdStr = "【密码：.*?】";
        boolean hasChange;
        do {
            hasChange = false;
            Pattern p = Pattern.compile(PatternUtil.LINK_PATTERN.pattern());
            Matcher m = p.matcher(sb);
            while (m.find()) {
                MatchResult r = m.toMatchResult();
                int start = r.start();
                int end = r.end();
                String url = r.group(0);
                // Also skipped: a link at the very start of the text or one ending at its last
                // character, since there is no character on one side to check.
                if (start - 1 < 0
                        || end == sb.length()
                        || (sb.charAt(start - 1) == '"' && sb.charAt(end) == '"')
                        || (sb.charAt(start - 1) == '>' && sb.charAt(end) == '<' && end + 1 > 0 && end + 1 < sb.length() && sb.charAt(end + 1) == '/'
                        && end + 2 > 0 && end + 2 < sb.length() && sb.charAt(end + 2) == 'a' && end + 3 > 0 && end + 3 < sb.length() && sb.charAt(end + 3) == '>')) {
                    continue;
                }
                String pwd = sb.substring(end);
                Matcher m2 = Pattern.compile(pwdStr).matcher(pwd);
                if (m2.find()) {
                    String pwd2 = m2.group(0);
                    if (sb.indexOf(url + "\t" + pwd2) != -1 || sb.indexOf(url + " " + pwd2) != -1 || sb.indexOf(url + pwd2) != -1
                            || sb.indexOf(url + " " + pwd2) != -1 || sb.indexOf(url + "  " + pwd2) != -1) {
                        pwd2 = pwd2.replaceAll("【密码：", "").replaceAll("】", "");
                        // Key form: trimmed and without literal "&nbsp;", matching the cleanup
                        // done on clicked links in shouldOverrideUrlLoading.
                        String saveUrl = url.trim().replaceAll("&nbsp;", "");
                        mDiskShare.put(saveUrl, pwd2);
                    }
                }
                sb = sb.replace(start, end, String.format(htmlA, url, url));
                hasChange = true;
                break;
            }
        } while (hasChange);
        return sb.toString();
    }

    /**
     * Runs on an IO thread. The folder comes from emailToSeen's account and mailbox and is opened
     * read-write if needed; the message itself is taken from the static email field, first from
     * its cached message and then by its UID. The SEEN flag is set on the server. Any failure
     * gives null.
     */
    private EmailMessageModel setEmailToSeen(EmailMessageModel emailToSeen) {
        try {
            IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(EmailUtil.getFolderName(emailToSeen.getEmailAccount(), emailToSeen.getEmailBox()), Folder.READ_WRITE);
            if (folder == null) return null;
            if (!folder.isOpen())
                folder.open(Folder.READ_WRITE);
            javax.mail.Message message = email.getMessage();
            if (message == null)
                message = folder.getMessageByUID(email.getUID());
            if (message == null) return null;
            folder.setFlags(new javax.mail.Message[]{message}, new Flags(Flags.Flag.SEEN), true);
            return emailToSeen;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts work only for messages flagged as new. On an IO thread the server flag is set; when
     * the local store holds more than one record with that UID in the mailbox, all records for
     * that UID and account are deleted before this model is marked read and saved again. The main
     * thread then broadcasts the UID so the list can refresh that row; failures reach the empty
     * onError and are silent.
     */
    private void startThreadToSetSeen(final EmailMessageModel emailToSeen) {
        if (emailToSeen != null && emailToSeen.isNews()) {
            Observable.create(new ObservableOnSubscribe<EmailMessageModel>() {
                @Override
                public void subscribe(ObservableEmitter<EmailMessageModel> emitter) throws Exception {
                    EmailMessageModel emailMessageModel = setEmailToSeen(emailToSeen);
                    if (emailMessageModel != null) {
                        List<EmailMessageModel> emailMessageModels = EmailUtil.getEmailByUID(emailToSeen.getUID(), emailToSeen.getEmailBox());
                        if (emailMessageModels != null && emailMessageModels.size() > 1) {
                            EmailMessageModel.deleteEmailByUID(emailToSeen.getUID(), emailToSeen.getEmailAccount());
                        }
                        emailToSeen.setNews(false);
                        emailToSeen.save();
                        emitter.onNext(emailMessageModel);
                    } else {
                        emitter.onError(null);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<EmailMessageModel>() {
                @Override
                public void onNext(EmailMessageModel emailMessageModel) {
                    Intent intent = new Intent(EmailListFragment.EMAIL_SEEN_CHANGE_ADAPTER_NOTIFI_DATASET_CHANGE);
                    intent.putExtra(EmailListFragment.EMAIL_SEEN_CHANGE_UID, emailMessageModel.getUID());
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                    LogPrint.debug("");
                }
            });
        }
    }
}
