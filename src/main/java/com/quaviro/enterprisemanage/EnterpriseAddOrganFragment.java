/*
 * Adds a department under a chosen parent inside the current enterprise. onCreateView2 resolves
 * the starting parent from intent extras, and initViews shows that parent's name or the enterprise
 * short name. onClick lets the user pick a different department or the enterprise itself through
 * the contact selector. Saving sends the name and parent id to the server. On success it starts a
 * background organization sync whose finish marks the progress dialog successful, after which the
 * department list is notified and the name field is cleared. The static syncUserOrOrgin can also
 * be called on its own with any SYNC_* type.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ContactUserOrgRelationSync;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SelectInputView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 企业号-后台-添加部门.
 */

public class EnterpriseAddOrganFragment extends CMBaseFragment implements View.OnClickListener {

    private static final String TAG = "EnterpriseAddOrganFragment";
    /**
     * For these intent extras, the id form is looked up in the local store first, and the model
     * form is the fallback used only when that lookup yields nothing.
     */
    public static final String INTENT_PARENT_ORGAN_ID_FLAG = "intent_parent_organ_id_flag";
    public static final String INTENT_PARENT_ORGAN_MODEL_FLAG = "intent_parent_organ_model_flag";
    /**
     * =0表示同步用户数据
     * =1表示同步部门数据
     * =2表示同步用户部门关系
     * =3表示先同步用户数据，再同步部门数据
     * =4表示先同步用户数据，再同步用户部门关系
     */
    public static final int SYNC_USER_DATA = 0;
    public static final int SYNC_ORG_DATA = 1;
    public static final int SYNC_ORG_RELAT_DATA = 2;
    public static final int SYNC_USER_AND_ORG_DATA = 3;
    public static final int SYNC_USER_AND_ORG_RELAT_DATA = 4;

    private LabelInputView mOrganNameView;
    private LabelInputView mOrganEmailView;
    private LabelInputView mOrganPhoneView;
    private SelectInputView mParentOrganView;
    private Button mBtnSaveOrganView;
    private String mParentOrganName;//父部门名称
    /**
     * This id is passed to orgAdd as it is; it is null when the enterprise itself was chosen as
     * the parent.
     */
    private String mParentOrganId;//父部门ID
    private DOrganizationModel mParentOrganModel;
    private ProgressDialog mProgressDialog;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An empty or absent id skips the local lookup, which leaves the model null for the
        // fallback below.
        mParentOrganId = getIntent().getStringExtra(INTENT_PARENT_ORGAN_ID_FLAG);
        if(!TextUtils.isEmpty(mParentOrganId)){
            mParentOrganModel = DOrganizationModel.getById(mParentOrganId);
        }
        // A fallback model also gives the parent id that the add request sends.
        if(mParentOrganModel == null){
            mParentOrganModel = (DOrganizationModel) getIntent().getSerializableExtra(INTENT_PARENT_ORGAN_MODEL_FLAG);
            if(mParentOrganModel != null){
                mParentOrganId = mParentOrganModel.getOrgId();
            }
        }

        return inflater.inflate(R.layout.enterprise_add_organ_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mOrganNameView = (LabelInputView) findViewById(R.id.liv_organ_name_enterprise_add_organ);
        mOrganEmailView = (LabelInputView) findViewById(R.id.liv_email_organ_enterprise_organ_edit);
        mOrganPhoneView = (LabelInputView) findViewById(R.id.liv_phone_organ_enterprise_organ_edit);
        mParentOrganView = (SelectInputView) findViewById(R.id.siv_parent_organ_enterprise_add_organ);
        mBtnSaveOrganView = (Button) findViewById(R.id.btn_save_enterprise_add_organ);
        if(mParentOrganModel != null){
            mParentOrganView.setText(mParentOrganModel.getName());
        }
        else{
            // With no parent model the field shows the logged-in user's enterprise short name,
            // while mParentOrganId keeps whatever the intent supplied.
            mParentOrganView.setText(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEShortName());
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mParentOrganView.setOnClickListener(this);
        mBtnSaveOrganView.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mParentOrganView.equals(v)) {
            //此处支持部门或公司单选 s
            IContactApi.SelectorParamContext sp = new IContactApi.SelectorParamContext();
            sp.setDataType(4);
            sp.setTitle(getString2(R.string.please_choose_organization));
            // The user's own enterprise is offered as a choice, which is how the enterprise, and
            // not only a department, can become the parent.
            sp.setHasSelfEnterprise(true);
            sp.setHasLatelyChatConversation(false);
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(), sp,
                    new IContactApi.OnSingleSelectedListener() {
                        @Override
                        public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                            LogPrint.debug(TAG, "model:" + model);
                            // The name is stored and shown for any selection, but the id changes
                            // only for a department or an enterprise model. A model of any other
                            // type shows the new name and keeps the previous parent id.
                            mParentOrganName = name;
                            mParentOrganView.setText(mParentOrganName);
                            //判断model是企业还是部门 做不同处理s
                            if (model instanceof DOrganizationModel) {
                                mParentOrganId = id;
                            } else if (model instanceof DEnterpriseModel) {
                                // Choosing the enterprise clears the parent id, so the new
                                // department is sent to orgAdd with a null parent.
                                mParentOrganId = null;
                            }
                            //判断model是企业还是部门 做不同处理e
                            return false;
                        }
                    });
            // startActivity returns at once; the parent fields change only later, when the
            // selector calls the listener above.
            getBaseActivity().startActivity(intent);
            //此处支持部门或公司单选 e
        } else if (mBtnSaveOrganView.equals(v)) {
            InputMethodManager.hideSoftInputFromWindow();
            handleCreateOrgan();
        }
        // This check runs after the if chain rather than inside it, so the back button, which is
        // neither of the two views above, is still handled.
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            //返回
            InputMethodManager.hideSoftInputFromWindow();
            finish();
        }
    }

    private void handleCreateOrgan() {
        // Only emptiness is checked, so a name made only of spaces passes and is sent.
        String organName = mOrganNameView.getText();
        if (TextUtils.isEmpty(organName)) {
            BaseApplication.Instance.postToast(getString2(R.string.org_name_cannot_be_empty), 0);
            return;
        }
        // The dialog is non-cancellable, so it stays up until the callbacks below end it with an
        // error or until the sync calls success.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString2(R.string.please_wait_while_adding));
        mProgressDialog.show();

        // The request runs on the io scheduler and reports on the main thread, where the dialog
        // and input fields are touched.
        ContactService.Instance.orgAdd(organName, mParentOrganId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataResult<Object> objectDataResult) {
                        LogPrint.debug(TAG, "objectDataResult:" + objectDataResult);
                        // A null result is shown as an add failure, and no sync is started.
                        if (objectDataResult == null) {
                            mProgressDialog.error(getString2(R.string.add_fail), null);
                            return;
                        }
                        if (objectDataResult.isS()) {
                            // The action is registered before the sync starts, so it is in place
                            // when syncUserOrOrgin later calls success on this same dialog. It
                            // notifies observers of the DOrganizationModel content URI and clears
                            // the name field for the next entry.
                            mProgressDialog.setCompleteAction(new Method.Action() {
                                @Override
                                public void invoke() {
                                    Uri organUri = ContentProvider.createDUri(DOrganizationModel.class, null);
                                    BaseApplication.Instance.getContentResolver().notifyChange(organUri, null);
                                    mOrganNameView.setText("");
                                }
                            });
                            // The server's message becomes the success text, with already_added
                            // used when it is empty. For example, an empty m shows the
                            // already_added text once the organization sync finishes.
                            syncUserOrOrgin(SYNC_ORG_DATA,
                                    TextUtils.isEmpty(objectDataResult.getM()) ?
                                            getString2(R.string.already_added) : objectDataResult.getM(),
                                    mProgressDialog);
                        } else {
                            // A failed result shows the server's message, or add_fail when that
                            // message is empty.
                            mProgressDialog.error(TextUtils.isEmpty(objectDataResult.getM()) ?
                                    getString2(R.string.add_fail) : objectDataResult.getM(), null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug(TAG, "onError");
                        mProgressDialog.error(CustomException.formatMessage(e, getString2(R.string.add_fail)), null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 在后台按类型同步用户、部门或用户部门关系数据
     *
     * @param syncType 同步数据的类型，取值见上方 SYNC_* 常量
     * @param msg      同步完成后，progressDialog显示的提示信息
     */
    public static void syncUserOrOrgin(final int syncType, final String msg, final ProgressDialog progressDialog) {
        // Runs on the application's shared thread pool through executeOnExecutor instead of
        // AsyncTask's default serial executor.
        new AsyncTask<Integer, Long, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Integer... integers) {
                // Each sync call sits in its own try block, so a failure is only printed and the
                // next step of a combined type still runs. A syncType not listed here does no work
                // but still reaches the success message.
                if (syncType == SYNC_USER_DATA) {
                    try {
                        ModuleApiManager.getContactApi().syncUserData();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (syncType == SYNC_ORG_DATA) {
                    try {
                        ModuleApiManager.getContactApi().syncOrganizationData(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (syncType == SYNC_USER_AND_ORG_DATA) {
                    try {
                        ModuleApiManager.getContactApi().syncUserData();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        ModuleApiManager.getContactApi().syncOrganizationData(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        ModuleApiManager.getContactApi().syncOrganizationData(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (syncType == SYNC_ORG_RELAT_DATA) {
                    try {
                        ContactUserOrgRelationSync.syncData(null);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (syncType == SYNC_USER_AND_ORG_RELAT_DATA) {
                    try {
                        ModuleApiManager.getContactApi().syncUserData();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        ContactUserOrgRelationSync.syncData(null);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                // The result is always true and onPostExecute does not read it, so the dialog
                // reports success even when every sync step threw.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // With a null dialog the sync runs with no visible feedback; otherwise success
                // shows msg when all steps have run.
                if (progressDialog != null) {
                    progressDialog.success(msg, null);
                }
                super.onPostExecute(aBoolean);
            }
        }.executeOnExecutor(BaseApplication.Instance.getThreadPool());
    }
}
