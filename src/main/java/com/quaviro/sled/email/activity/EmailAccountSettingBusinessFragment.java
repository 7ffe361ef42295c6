/*
 * Shows one account-settings screen, picked by an integer business type and an account email read
 * from the launching intent. Types 0, 1, 2 and 4 edit a single EmailAccount field through one text
 * box, and type 3 clears cached mail. dataToUI runs at the end of initListeners and reads views
 * bound in initUI, so initViews must come first. For type 3, dataToUI sorts the account's stored
 * messages into age buckets and puts each list in its radio button's tag. clearEmailCache later
 * reads the tag of the checked button, deletes those messages and their attachment files, writes
 * the cutoff into per-folder SharedPreferences, and reloads the counts.
 */
package com.quaviro.sled.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.email.wedget.AlertDialog;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.TextSizeChangeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设置账号信息Fragment
 */
public class EmailAccountSettingBusinessFragment extends CMBaseFragment {
    /**
     * The type is read with a default of -1, so a launch without this extra leaves businessType at
     * -1, which dataToUI treats as a reason to finish.
     */
    public static final String BUSINESS_TYPE_INTENT_FLAG="business_type_intent_flag";//0表示修改密码，1表示发件人姓名，2表示签名配置,3清理邮件缓存，4表示修改邮箱帐号
    /**
     * -1 means no type was supplied; every branch below compares against the literal values 0 to
     * 4.
     */
    private int businessType=-1;
    /**
     * Intent key for the account email string, which is used for the EmailAccount lookup, the
     * message query and the folder-name lookups in clearCacheTime.
     */
    public static final String ACCOUNT_INTENT_FLAG="account_intent_flag";
    private String account;
    /**
     * Set in dataToUI and may be null when no record matches the account, in which case the edit
     * handlers save nothing.
     */
    private EmailAccount emailAccount;

    private LinearLayout changeLayout;
    private EditText busnissInputView;
    private TextView postActionView;
    private View backView;
    private TextView titleView,accountView,busineetipsView;

    /**
     * These cleanup rows, radio buttons, button and count views are bound only when businessType
     * is 3 and stay null otherwise.
     */
    private LinearLayout clearLayout,clearAllLayout,clearoneweekLayout,cleartwoweekLayout,clearonemonthLayout,clearthreemonthLayout,clearsixmonthLayout,clearoneyearLayout;
    /**
     * Each radio button's tag holds the List<EmailMessageModel> that the option would delete, set
     * by dataToUI and read by clearEmailCache.
     */
    private  RadioButton rbClearAll,rbClearOneweek,rbClearTwoweek,rbClearOnemonth,rbClearThreemonth,rbClearSixmonth,rbClearOneyear;
    private Button clearActionBtn;
    private TextView allCountView,oneWeekCountView,twoWeekCountView,oneMonthCountView,threeMonthCountView,sixMonthCountView,oneYearCountView;


    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // initUI and dataToUI branch on businessType and use account, so both extras are read here
        // before those methods run.
        businessType=getIntent().getIntExtra(BUSINESS_TYPE_INTENT_FLAG,-1);
        account=getIntent().getStringExtra(ACCOUNT_INTENT_FLAG);
        return inflater.inflate(R.layout.emailsetting_business_activity,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextSizeChangeUtil.changeTextSize(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initUI();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        initListenner();

        // The text watcher is already registered when dataToUI fills the input, so that setText
        // fires afterTextChanged and sets the post action's starting visibility.
        dataToUI();
    }

    private void dataToUI() {
        if(businessType==-1){
            finish();
        }
        // May return null; later code checks emailAccount before reading or saving fields.
        emailAccount= EmailAccount.getAccountByEmail(account);
        // A null account shows the label with nothing after it instead of the text "null".
        accountView.setText(account==null?"邮箱帐号：":"邮箱帐号："+account);

        if(businessType==0){
            titleView.setText("更新密码");
            busnissInputView.setHint("请输入新密码");
        }else if(businessType==4){
            accountView.setVisibility(View.GONE);
            titleView.setText("更新邮箱帐号");
            busnissInputView.setText(account);
            busineetipsView.setText("修改了邮箱帐号也要记得更新密码哟");
        }else if(businessType==1){
            titleView.setText("发件人姓名");
            busnissInputView.setHint("请输入发件人姓名");
            busineetipsView.setText("方便识别邮箱，同时发送的邮件也使用此名称显示");
            if(emailAccount!=null)
                busnissInputView.setText(emailAccount.senderName==null?"":emailAccount.senderName);
        }else if(businessType==2){
            titleView.setText("设置签名");
            busnissInputView.setHint("请输入邮件签名");
            busineetipsView.setVisibility(View.GONE);
            // setHeight takes pixels, so the signature box is 600 px tall whatever the screen
            // density.
            busnissInputView.setHeight(600);
            if(emailAccount!=null)
                busnissInputView.setText(emailAccount.signed==null? EditEmailActivity.appendSignature():emailAccount.signed);

        }else if(businessType==3){
            titleView.setText("清理邮件缓存");
            changeLayout.setVisibility(View.GONE);
            postActionView.setVisibility(View.GONE);
            clearLayout.setVisibility(View.VISIBLE);

            // Loads every stored message whose emailAccount column equals this account; this list
            // also backs the "all" option.
            List<EmailMessageModel> allmails=new Select().from(EmailMessageModel.class).where("emailAccount=?",this.account).execute();

            if(allmails!=null){
                allCountView.setText(allmails.size()+"封");
                // The full list becomes the "all" option's payload for clearEmailCache.
                rbClearAll.setTag(allmails);
            }

            // The buckets are cumulative: each one holds messages older than its cutoff. A message
            // 40 days old goes into one-week, two-week and one-month but not three-month, and a
            // message two years old goes into all six.
            List<EmailMessageModel> oneweeks=new ArrayList<EmailMessageModel>();
            List<EmailMessageModel> twoweeks=new ArrayList<EmailMessageModel>();
            List<EmailMessageModel> onemonths=new ArrayList<EmailMessageModel>();
            List<EmailMessageModel> threemonths=new ArrayList<EmailMessageModel>();
            List<EmailMessageModel> sixmontns=new ArrayList<EmailMessageModel>();
            List<EmailMessageModel> oneyears=new ArrayList<EmailMessageModel>();

            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            // One Calendar is reused, and add() changes it in place, so every check below resets
            // it to now with setTime(new Date()) before stepping back.
            Calendar calendar=Calendar.getInstance();

            for(int n=0;n<allmails.size();n++){
                EmailMessageModel emailMessageModel=allmails.get(n);


                Date messgeDate=null;
                try{
                    // The received date is preferred and the sent date is the fallback. A message
                    // with neither is skipped, so it is counted under "all" but in none of the age
                    // buckets.
                    messgeDate=emailMessageModel.getReceivedDate()==null?emailMessageModel.getSentdata():emailMessageModel.getReceivedDate();
                    if(messgeDate==null)
                        continue;
                }catch (Exception ex){
                    LogPrint.debug("EmailAccountSettingBusinessFragment","邮件日期转换异常"+emailMessageModel.getSubject());
                    ex.printStackTrace();
                    continue;
                }

                //一周前的邮件
                calendar.setTime(new Date());
                calendar.add(Calendar.WEEK_OF_YEAR,-1);
                Date dateTmp=calendar.getTime();
                // The comparison is strict, so a message exactly at the cutoff millisecond is not
                // counted as older.
                if(dateTmp.getTime()>messgeDate.getTime()){
                    oneweeks.add(emailMessageModel);
                }

                //两周前的邮件
                calendar.setTime(new Date());
                calendar.add(Calendar.WEEK_OF_YEAR,-2);
                dateTmp=calendar.getTime();
                if(dateTmp.getTime()>messgeDate.getTime()){
                    twoweeks.add(emailMessageModel);
                }

                //1月前的邮件
                calendar.setTime(new Date());
                // Calendar.add on MONTH clamps the day: on March 31, one month back gives the last
                // day of February, not March 3.
                calendar.add(Calendar.MONTH,-1);
                dateTmp=calendar.getTime();
                if(dateTmp.getTime()>messgeDate.getTime()){
                    onemonths.add(emailMessageModel);
                }

                //3月前的邮件
                calendar.setTime(new Date());
                calendar.add(Calendar.MONTH,-3);
                dateTmp=calendar.getTime();
                if(dateTmp.getTime()>messgeDate.getTime()){
                    threemonths.add(emailMessageModel);
                }

                //6月前的邮件
                calendar.setTime(new Date());
                calendar.add(Calendar.MONTH,-6);
                dateTmp=calendar.getTime();
                if(dateTmp.getTime()>messgeDate.getTime()){
                    sixmontns.add(emailMessageModel);
                }

                //1年前的邮件
                calendar.setTime(new Date());
                calendar.add(Calendar.YEAR,-1);
                dateTmp=calendar.getTime();
                if(dateTmp.getTime()>messgeDate.getTime()){
                    oneyears.add(emailMessageModel);
                }
            }
            // The tags are replaced on every run, so after a cleanup the rebuilt lists no longer
            // hold deleted messages.
            oneWeekCountView.setText(oneweeks.size()+"封");
            rbClearOneweek.setTag(oneweeks);
            twoWeekCountView.setText(twoweeks.size()+"封");
            rbClearTwoweek.setTag(twoweeks);
            oneMonthCountView.setText(onemonths.size()+"封");
            rbClearOnemonth.setTag(onemonths);
            threeMonthCountView.setText(threemonths.size()+"封");
            rbClearThreemonth.setTag(threemonths);
            sixMonthCountView.setText(sixmontns.size()+"封");
            rbClearSixmonth.setTag(sixmontns);
            oneYearCountView.setText(oneyears.size()+"封");
            rbClearOneyear.setTag(oneyears);
        }
    }

    private void initUI() {
        titleView=(TextView)findViewById(R.id.email_toobar_tv_weidu);

        accountView=(TextView)findViewById(R.id.emailaccount);
        busineetipsView=(TextView)findViewById(R.id.settingbusinsstipsview);
        backView = findViewById(R.id.back_view);
        changeLayout=(LinearLayout)findViewById(R.id.chagesomethinglayout);
        busnissInputView=(EditText)findViewById(R.id.busnissinputview);
        postActionView=(TextView)findViewById(R.id.postactionview);

        clearLayout=(LinearLayout)findViewById(R.id.clearlayout);
        // Only the cleanup screen binds these views, so every use of them elsewhere sits behind
        // the same businessType==3 check.
        if(businessType==3){
            clearAllLayout=(LinearLayout)findViewById(R.id.clearallview);
            rbClearAll=(RadioButton)findViewById(R.id.rballview);
            clearoneweekLayout=(LinearLayout)findViewById(R.id.clearoneweekview);
            rbClearOneweek=(RadioButton)findViewById(R.id.rboneweekview);
            cleartwoweekLayout=(LinearLayout)findViewById(R.id.cleartwoweekview);
            rbClearTwoweek=(RadioButton)findViewById(R.id.rbtwoweekview);
            clearonemonthLayout=(LinearLayout)findViewById(R.id.clearonemonthview);
            rbClearOnemonth=(RadioButton)findViewById(R.id.rbonemonthview);
            clearthreemonthLayout=(LinearLayout)findViewById(R.id.clearthreemonthview);
            rbClearThreemonth=(RadioButton)findViewById(R.id.rbthreemonthview);
            clearsixmonthLayout=(LinearLayout)findViewById(R.id.clearsixmonthview);
            rbClearSixmonth=(RadioButton)findViewById(R.id.rbsixmonthview);
            clearoneyearLayout=(LinearLayout)findViewById(R.id.clearoneyearview);
            rbClearOneyear=(RadioButton)findViewById(R.id.rboneyear);

            allCountView=(TextView)findViewById(R.id.allmailcount);
            oneWeekCountView=(TextView)findViewById(R.id.oneweekcount);
            twoWeekCountView=(TextView)findViewById(R.id.twoweekcount);
            oneMonthCountView=(TextView)findViewById(R.id.onemonthcount);
            threeMonthCountView=(TextView)findViewById(R.id.threemonthcount);
            sixMonthCountView=(TextView)findViewById(R.id.sixmonthcount);
            oneYearCountView=(TextView)findViewById(R.id.oneyearcount);

            clearActionBtn=(Button)findViewById(R.id.clearactbtn);
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        if(businessType==3)
            setResult(Activity.RESULT_OK);
        finish();
        return true;
    }

    private void initListenner() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For cleanup RESULT_OK is set before any exit path; its hidden input is empty, so
                // the next check finishes right away.
                if(businessType==3)
                    setResult(Activity.RESULT_OK);
                String inputStr=busnissInputView.getText().toString().trim();
                // Blank or whitespace-only input closes without saving, even when the stored value
                // is not empty.
                if(inputStr.equals("")){
                    finish();
                    return;
                }

                // unchanged is true when the trimmed input equals the stored value, meaning
                // nothing changed. A null stored value always counts as changed.
                boolean unchanged=false;
                if(businessType==0){
                    if(emailAccount!=null&&emailAccount.passWord!=null)
                        unchanged=emailAccount.passWord.equals(inputStr);
                }else if(businessType==1){
                    if(emailAccount!=null&&emailAccount.senderName!=null)
                        unchanged=emailAccount.senderName.equals(inputStr);
                }else if(businessType==2) {
                    if (emailAccount != null && emailAccount.signed != null)
                        unchanged = emailAccount.signed.equals(inputStr);
                }else if(businessType==4) {
                    if (emailAccount != null && emailAccount.userName != null)
                        unchanged = emailAccount.userName.equals(inputStr);
                }
                if(unchanged){
                    finish();
                    return;
                }else{
                    // The button labelled "取消" is registered as the positive button and only
                    // closes, while "确定", registered as the negative button, saves.
                    new AlertDialog(getBaseActivity()).builder().setPositiveButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The input is read again when the user confirms rather than reusing
                            // the earlier value; both readings are trimmed.
                            String inputStr=busnissInputView.getText().toString().trim();
                            if(emailAccount!=null){
                            if(businessType==0)
                                emailAccount.passWord=inputStr;
                            else if(businessType==1)
                                emailAccount.senderName=inputStr;
                            else if(businessType==2)
                                emailAccount.signed=inputStr;
                            else if(businessType==4) {
                                emailAccount.userName = inputStr;
                            }
                            // Persists only the field picked by businessType. With no matching
                            // account, confirming just closes.
                            emailAccount.save();
                            }

                            finish();
                        }
                    }).setMsg("是否保存修改结果？").show();
                }
            }
        });

        postActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the trimmed input to the caller under "result" with RESULT_OK, even when
                // there is no account to save it to. Unlike the back path, this saves an empty
                // string if the box is blank.
                String inputStr=busnissInputView.getText().toString().trim();
                Intent intent=new Intent();
                intent.putExtra("result",inputStr);
                setResult(Activity.RESULT_OK,intent);

                if(emailAccount!=null){
                if(businessType==0)
                    emailAccount.passWord=inputStr;
                else if(businessType==1)
                    emailAccount.senderName=inputStr;
                else if(businessType==2)
                    emailAccount.signed=inputStr;
                else if(businessType==4) {
                    emailAccount.userName = inputStr;
                }
                emailAccount.save();
                }

                finish();
            }
        });


        busnissInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box leaves the post action's visibility as it was.
                if(s.toString().equals(""))
                    return;

                // Unlike the back handler, this compares the untrimmed text. With a stored name
                // "Tom", typing "Tom " makes the post action visible, although saving would store
                // "Tom".
                boolean unchanged=false;
                if(businessType==0){
                    if(emailAccount!=null&&emailAccount.passWord!=null)
                        unchanged=emailAccount.passWord.equals(s.toString());
                }else if(businessType==1){
                    if(emailAccount!=null&&emailAccount.senderName!=null)
                        unchanged=emailAccount.senderName.equals(s.toString());
                }else if(businessType==2){
                    if(emailAccount!=null&&emailAccount.signed!=null)
                        unchanged=emailAccount.signed.equals(s.toString());
                }
                if(unchanged){
                    postActionView.setVisibility(View.GONE);
                }else{
                    postActionView.setVisibility(View.VISIBLE);
                }
                return;
            }
        });

        // Each row and its radio button share one listener, so tapping anywhere on a row selects
        // that option.
        if(businessType==3){
            clearAllLayout.setOnClickListener(checkItemOnclick);
            rbClearAll.setOnClickListener(checkItemOnclick);
            clearoneweekLayout.setOnClickListener(checkItemOnclick);
            rbClearOneweek.setOnClickListener(checkItemOnclick);
            cleartwoweekLayout.setOnClickListener(checkItemOnclick);
            rbClearTwoweek.setOnClickListener(checkItemOnclick);
            clearonemonthLayout.setOnClickListener(checkItemOnclick);
            rbClearOnemonth.setOnClickListener(checkItemOnclick);
            clearthreemonthLayout.setOnClickListener(checkItemOnclick);
            rbClearThreemonth.setOnClickListener(checkItemOnclick);
            clearsixmonthLayout.setOnClickListener(checkItemOnclick);
            rbClearSixmonth.setOnClickListener(checkItemOnclick);
            clearoneyearLayout.setOnClickListener(checkItemOnclick);
            rbClearOneyear.setOnClickListener(checkItemOnclick);

            clearActionBtn.setOnClickListener(checkItemOnclick);
        }
    }

    private View.OnClickListener checkItemOnclick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by equals against the bound fields; a view that matches none of
            // them does nothing.
            if(v.equals(clearAllLayout)||v.equals(rbClearAll)){
                changeCheckStation(rbClearAll,clearLayout);
            }else if(v.equals(clearoneweekLayout)||v.equals(rbClearOneweek)){
                changeCheckStation(rbClearOneweek,clearLayout);
            }else if(v.equals(cleartwoweekLayout)||v.equals(rbClearTwoweek)){
                changeCheckStation(rbClearTwoweek,clearLayout);
            }else if(v.equals(clearonemonthLayout)||v.equals(rbClearOnemonth)){
                changeCheckStation(rbClearOnemonth,clearLayout);
            }else if(v.equals(clearthreemonthLayout)||v.equals(rbClearThreemonth)){
                changeCheckStation(rbClearThreemonth,clearLayout);
            }else if(v.equals(clearsixmonthLayout)||v.equals(rbClearSixmonth)){
                changeCheckStation(rbClearSixmonth,clearLayout);
            }else if(v.equals(clearoneyearLayout)||v.equals(rbClearOneyear)){
                changeCheckStation(rbClearOneyear,clearLayout);
            }else if(v.equals(clearActionBtn)){

                clearEmailCache();
            }
        }
    };

    /**
     * Keeps a single selection across radio buttons that sit in separate rows. It walks every
     * nested LinearLayout under parentLayout, checks checkBtn and unchecks every other RadioButton
     * it meets. Children that are not LinearLayouts or RadioButtons are not searched.
     */
    private void changeCheckStation(RadioButton checkBtn,LinearLayout parentLayout){
        for(int n=0;n<parentLayout.getChildCount();n++){
            if(parentLayout.getChildAt(n) instanceof LinearLayout&&((LinearLayout)parentLayout.getChildAt(n)).getChildCount()>0){
                changeCheckStation(checkBtn,(LinearLayout)parentLayout.getChildAt(n));
            }
            if(parentLayout.getChildAt(n) instanceof RadioButton){
                if(checkBtn.equals(parentLayout.getChildAt(n))){
                    ((RadioButton)parentLayout.getChildAt(n)).setChecked(true);
                }else{
                    ((RadioButton)parentLayout.getChildAt(n)).setChecked(false);
                }
            }
        }
    }

    /**
     * Depth-first search through nested LinearLayouts that returns the first checked RadioButton,
     * or null if none is checked.
     */
    private RadioButton getCheckRadioBtn(LinearLayout parentLayout){
        for(int n=0;n<parentLayout.getChildCount();n++){
            if(parentLayout.getChildAt(n) instanceof LinearLayout&&((LinearLayout)parentLayout.getChildAt(n)).getChildCount()>0){
                RadioButton checkRb= getCheckRadioBtn((LinearLayout)parentLayout.getChildAt(n));
                if(checkRb!=null)
                    return checkRb;
            }
            if(parentLayout.getChildAt(n) instanceof RadioButton){
                RadioButton rb=(RadioButton) parentLayout.getChildAt(n);
                if(rb.isChecked())
                    return rb;
            }
        }
        return null;
    }

    private void clearEmailCache(){
        RadioButton seletedBtn=getCheckRadioBtn(clearLayout);
        if(seletedBtn==null){
            Toast.makeText(getBaseActivity(),"请选择清理时间段",Toast.LENGTH_SHORT).show();
        }else{
            // The tag was set by dataToUI for this option, so it holds the message list that
            // option would clear.
            List<EmailMessageModel> mails=(List<EmailMessageModel>)seletedBtn.getTag();
            // Nothing is deleted and the stored folder times are left unchanged when the chosen
            // bucket is empty.
            if(mails.size()==0){
                Toast.makeText(getBaseActivity(),"暂时无需要清理的邮件",Toast.LENGTH_SHORT).show();
                return;
            }

            for(int n=0;n<mails.size();n++){
                EmailMessageModel emailMessageModel=mails.get(n);
                List<EmailAttachmentFileModel> emailAttachmentFileModels=emailMessageModel.getAttachmentModels();
                if(emailAttachmentFileModels!=null){
                    for(int m=0;m<emailAttachmentFileModels.size();m++){
                        EmailAttachmentFileModel attachmentFileModel=emailAttachmentFileModels.get(m);
                        // Builds the attachment directory path and creates it if missing. Each
                        // attachment's local file is deleted if it exists, and then its database
                        // record is deleted.
                        File saveDir=new File(AppGlobal.sdcardDir+ "Email/Attachment");
                        if(!saveDir.exists())
                            saveDir.mkdirs();
                        File loacalFile=new File(AppGlobal.sdcardDir+ "Email/Attachment/"+attachmentFileModel.getSaveFileName());
                        if(loacalFile.exists()){
                            loacalFile.delete();
                        }
                        attachmentFileModel.delete();
                    }
                }

                emailMessageModel.delete(false);
            }

            // dateTmp stays null when "all" is selected, and clearCacheTime turns null into a
            // cutoff of 0.
            Date dateTmp=null;
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(new Date());
            if(seletedBtn.equals(rbClearOneweek)){
                calendar.add(Calendar.WEEK_OF_YEAR,-1);
                dateTmp=calendar.getTime();
            }else if(seletedBtn.equals(rbClearTwoweek)){
                calendar.add(Calendar.WEEK_OF_YEAR,-2);
                dateTmp=calendar.getTime();
            }else if(seletedBtn.equals(rbClearOnemonth)){
                calendar.add(Calendar.MONTH,-1);
                dateTmp=calendar.getTime();
            }else if(seletedBtn.equals(rbClearThreemonth)){
                calendar.add(Calendar.MONTH,-3);
                dateTmp=calendar.getTime();
            }else if(seletedBtn.equals(rbClearSixmonth)){
                calendar.add(Calendar.MONTH,-6);
                dateTmp=calendar.getTime();
            }else if(seletedBtn.equals(rbClearOneyear)){
                calendar.add(Calendar.YEAR,-1);
                dateTmp=calendar.getTime();
            }
            clearCacheTime(dateTmp);

            // Reloads the counts and tags from the database so the screen shows what remains after
            // the deletion.
            dataToUI();
            Toast.makeText(getBaseActivity(),"已清理完成",Toast.LENGTH_SHORT).show();
        }
    }

    private void clearCacheTime(Date clearCacheTime){
        // The cutoff is in epoch milliseconds. For "all" it is 0; for one week on a given day it
        // is that day minus seven days, in milliseconds.
        long cutoffMillis=0;
        if(clearCacheTime==null)
            cutoffMillis=0;
        else
            cutoffMillis=clearCacheTime.getTime();
        //把所有文件夹的刷新时间设置为清理时间点
        String accountFlag=ModuleApiManager.getAuthApi().getLoginInfo().getLoginId()+ LoginEnvironment.getInstance().getCurrentLoginUser();
        // Two families of files are written: the history check time and the regular check time,
        // each for the same five folders.
        String lastCheckHistoryTimeFlag = "EMAIL_INBOX_LASTCHECK_HISTORY_TIME";
        String lastCheckTimeFlag = "EMAIL_INBOX_LASTCHECK_TIME";
        //初始化folder的刷新时间
        SharedPreferences csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckHistoryTimeFlag+ "收件箱",Context.MODE_PRIVATE);
        // commit() writes synchronously on this thread, so each folder's value is stored before
        // the next file is opened.
        SharedPreferences.Editor pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        // The inbox file name uses the literal folder name, while the other folders get their
        // names from EmailUtil.getFolderName for this account.
        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckHistoryTimeFlag+ EmailUtil.getFolderName(account,"已发送"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckHistoryTimeFlag+ EmailUtil.getFolderName(account,"草稿箱"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckHistoryTimeFlag+ EmailUtil.getFolderName(account,"已删除"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckHistoryTimeFlag+ EmailUtil.getFolderName(account,"未读邮件"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();


        // Same five folders again, now under the regular last-check prefix, each set to the same
        // cutoff.
        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckTimeFlag+ "收件箱",Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckTimeFlag+ EmailUtil.getFolderName(account,"已发送"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckTimeFlag+ EmailUtil.getFolderName(account,"草稿箱"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckTimeFlag+ EmailUtil.getFolderName(account,"已删除"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

        csp= BaseApplication.Instance.
                getSharedPreferences(lastCheckTimeFlag+ EmailUtil.getFolderName(account,"未读邮件"),Context.MODE_PRIVATE);
        pe=csp.edit();
        pe.putLong(accountFlag,cutoffMillis);
        pe.commit();

    }
}
