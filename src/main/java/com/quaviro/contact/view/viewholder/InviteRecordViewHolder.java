/*
 * Binds an invite record to a list row with the name, invite time and avatar, and holds the static
 * join flow that the simple row also uses. join decides whether to accept at once, stop with a
 * toast, or ask for confirmation first. joinCore sends the accept request and switches the local
 * enterprise when a result arrives. On success it starts the data-sync screen and finishes each
 * activity tracked by ActivityManager. The static CommonStatic.isRequestEnterpriseChanging flag is
 * raised before the request and lowered when it completes or fails.
 */
package com.quaviro.contact.view.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.ContactEnterpriseCardFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class InviteRecordViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected InviteRecordModel model;
    protected TextView textView;
    public View joinView;
    protected TextView inviteTimeView;
    protected ImageView avatarImg;

    public InviteRecordViewHolder(Context context) {
        this(LayoutInflater.from(context).inflate(R.layout.invite_record_view_holder, null));
    }

    public InviteRecordViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        initialize();
    }

    protected void initialize() {
        textView = (TextView) itemView.findViewById(R.id.text_view);
        joinView = itemView.findViewById(R.id.join_view);
        inviteTimeView = (TextView) itemView.findViewById(R.id.inviteTime_view);
        avatarImg = (ImageView) itemView.findViewById(R.id.avatar_img);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Only the join view and the enterprise-info view get this listener, so unlike the
                // simple holder, a click on the rest of the row does nothing.
                if(id == R.id.join_view){
                    join((Activity)context, model);
                }
                else if(id == R.id.tv_show_enterprise_info_invite_record){
                    Intent intent = NormalFragmentActivity.makeIntent(context, ContactEnterpriseCardFragment.class);
                    intent.putExtra("intent_invite_record_model", model);
                    context.startActivity(intent);
                }
            }
        };
        joinView.setOnClickListener(clickListener);
        // The enterprise-info view is looked up here only to attach the listener, so the layout
        // must contain it or this call throws a NullPointerException.
        itemView.findViewById(R.id.tv_show_enterprise_info_invite_record).setOnClickListener(clickListener);
    }

    public void setModel(InviteRecordModel model){
        this.model = model;
        textView.setText(model.geteName());
        // The invite time goes through the shared AppGlobal.sdf3 formatter, so getInviteTime must
        // return a value that formatter accepts.
        inviteTimeView.setText(AppGlobal.sdf3.format(model.getInviteTime()));
        avatarImg.setImageResource(R.drawable.contact_company_icon_bitmap);
        if(model.getAvatar() != null){
            ImageLoader.getInstance()
                    .displayImage(HttpRequestClient.getFileUrl(model.getAvatar()), avatarImg,
                            CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
        }
    }

    public InviteRecordModel getModel() {
        return model;
    }

    public static void join(final Activity context, final InviteRecordModel inviteRecordModel){
        DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().reloadUserModel();
        // When the user's enterprise code equals this fixed code, the request is sent straight
        // away, with no prompt and no already-member check.
        if("sole.com".equals(userModel.getECode())){
            joinCore(context, inviteRecordModel);
        }
        else{
            // A null invite enterprise code skips this check. A match means the user already
            // belongs to the inviting enterprise, so a toast is shown and nothing is sent; for
            // example, an invite code X and a user code X return here.
            if(inviteRecordModel.getInviteEcode() != null && inviteRecordModel.getInviteEcode().equals(userModel.getECode())){
                BaseApplication.Instance.postToast(
                        UITools.getLocaleTextResource(R.string.already_in_the_organization_no_need_switch)
                        , 0);
                return;
            }
            // The company name is substituted into the prompt text. Only the callback given here
            // calls joinCore, and the null last argument leaves the other choice with no action.
            new CommonDialog(context).showCommonDialog(UITools.getLocaleTextResource(R.string.reminder), false,
                    StringUtil.format(UITools.getLocaleTextResource(R.string.do_you_agree_to_join_the_company), inviteRecordModel.geteName()),
                    UITools.getLocaleTextResource(R.string.processing_later), UITools.getLocaleTextResource(R.string.agree_now), new Method.Action1<String>() {
                        @Override
                        public void invoke(String value) {
                            joinCore(context, inviteRecordModel);
                        }
                    }, null);
        }
    }
    /**
     * Shows a non-cancellable progress dialog, then subscribes to the accept request on the io
     * scheduler with results delivered on the main thread. The callbacks capture the dialog and
     * end it with success or error.
     */
    public static void joinCore(final Context context, InviteRecordModel inviteRecordModel){
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.joining));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The flag is raised before the request starts, and the subscriber's onError and
        // onComplete both lower it, so it is true only while the accept request is in flight.
        CommonStatic.isRequestEnterpriseChanging = true;
        ContactService.Instance.enterpriseAcceptInvite(inviteRecordModel.getId())
                .doOnEach(new Observer<DataResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataResult<Object> dataResult) {
                        // doOnEach sits before observeOn, so the local enterprise switch runs on
                        // the io thread for each emitted result, before the main-thread success
                        // dialog appears.
                        EnterpriseUtil.changeEnterprise(inviteRecordModel.getInviteEcode(), inviteRecordModel.geteName());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataResult<Object> dataResult) {
                        // The follow-up action is passed to success and runs once the success
                        // message is done.
                        progressDialog.success(
                                UITools
                                .getLocaleTextResource(R.string.join_success)
                                , new Method.Action() {
                            @Override
                            public void invoke() {
                                String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                                // The sync screen for the logged-in user's id is started first.
                                // Then each activity listed by ActivityManager is finished, so the
                                // screens open before the switch close behind it.
                                Intent intent = ModuleApiManager.getAuthApi().makeSyncDataActivityIntent(context, userId);
                                context.startActivity(intent);
                                for(Activity activity : ActivityManager.getActivities()){
                                    activity.finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        CommonStatic.isRequestEnterpriseChanging = false;
                        // CustomException.formatMessage builds the error text from the throwable,
                        // with join_fail given as the default text.
                        progressDialog.error(CustomException.formatMessage(e ,UITools.getLocaleTextResource(R.string.join_fail)), null);
                    }

                    @Override
                    public void onComplete() {
                        CommonStatic.isRequestEnterpriseChanging = false;
                    }
                });
    }
}
