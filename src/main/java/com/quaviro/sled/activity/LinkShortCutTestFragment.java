/*
 * Test screen with one button for each way of making a launcher shortcut or trying a related
 * feature. Every click goes to the single onClick dispatcher, which compares the view id with each
 * button's id. The service, app and contact buttons open a selector from the contact or discovery
 * module. In the selector's callback they hand the picked model to CreateShortcutHelper, whose
 * success and failure callbacks only toast the returned JSON. The other buttons create an app
 * shortcut without a selector, run a discovery command, open HandleLinkShortcutActionActivity, or
 * recolour the status bar.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method.Action1;
import com.quaviro.sled.util.Method.Action2;

import org.json.JSONObject;

public class LinkShortCutTestFragment extends CMBaseFragment implements View.OnClickListener {

    public static final String CLASS_STR = "classString";
    private static final String INSTALL_SHORTCUT_STR = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String CREATE_SHORTCUT_SUCCESS = "快捷方式生成成功";
    private static final String CREATE_SHORTCUT_FAIL = "快捷方式生成失败";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        // No parent is passed, so the layout_* attributes on the layout's root view are not
        // applied.
        return inflater.inflate(R.layout.link_shortcut_test_fragment, null);
    }

    /**
     * Each of the seven buttons uses this fragment as its listener; a button left out here does
     * nothing when tapped, even if onClick has a branch for it.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.select_service).setOnClickListener(this);
        findViewById(R.id.select_app).setOnClickListener(this);
        findViewById(R.id.select_user).setOnClickListener(this);
        findViewById(R.id.select_open_app).setOnClickListener(this);
        findViewById(R.id.start_handle_activity).setOnClickListener(this);
        findViewById(R.id.set_status_bar_color).setOnClickListener(this);
        findViewById(R.id.btn_app_code).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The service selector passes data type 8 as given, and leaves out the user's own
        // enterprise from the choices.
        if(R.id.select_service == id) {
            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
            paramContext.setTitle("选择服务号");
            paramContext.setDataType(8);
            paramContext.setHasSelfEnterprise(false);
            Intent i = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(baseActivity, paramContext, new IContactApi.OnSingleSelectedListener(){

                @Override
                public boolean onSelected(Activity activity, String id, String name, Object model) {
                    // The cast requires the selected model to be a DAccountModel; any other type
                    // throws ClassCastException inside this callback. Success and failure both
                    // toast the JSON they receive, so the two outcomes look the same on screen.
                    CreateShortcutHelper.createAccount(LinkShortCutTestFragment.this.getContext(), (DAccountModel)model, null, new Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                        }
                    },  new Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                        }
                    });
                    // The shortcut request is started before returning, and the selector's result
                    // is whatever the base listener returns.
                    return super.onSelected(activity, id, name, model);
                }
            });
            startActivity(i);

        } else if(R.id.select_app == id) {
            // The Action2 callback receives the selector's own activity along with the chosen
            // ServiceModel, so it can close that screen itself.
            ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(getContext(), "select app", new Action2<BaseActivity, ServiceModel>(){

                @Override
                public void invoke(BaseActivity activity, ServiceModel model) {
                    CreateShortcutHelper.createService(LinkShortCutTestFragment.this.getContext(), model,  new Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                        }
                    },  new Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                        }
                    });
                    // Closes the selector after the shortcut request is started, which brings the
                    // user back to this screen.
                    activity.finish();
                }
            }, null);

        } else if(R.id.select_user == id) {
            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
            paramContext.setTitle("选择联系人");
            paramContext.setHasSelfEnterprise(false);
            Intent i = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(baseActivity, paramContext, new IContactApi.OnSingleSelectedListener(){

                @Override
                public boolean onSelected(Activity activity, String id, String name, Object model) {
                    // Only a result that is not already a SelectorModel is wrapped in a new
                    // SelectorModel and made into a shortcut; when the selector returns a
                    // SelectorModel, no shortcut is created.
                    if(!( model instanceof SelectorModel)) {
                        CreateShortcutHelper.createContact(LinkShortCutTestFragment.this.getContext(), new SelectorModel(model), null, new Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject jsonObject) {
                                BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                            }
                        },  new Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject jsonObject) {
                                BaseApplication.Instance.postToast(jsonObject.toString(), Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    return super.onSelected(activity, id, name, model);
                }
            });
            startActivity(i);

        } else if(R.id.btn_app_code == id) {
            // Takes the first entry of AppModel.getList(), so at least one app model must exist;
            // with an empty list, get(0) throws IndexOutOfBoundsException. Both callbacks log an
            // empty debug line, so the result appears neither on screen nor in the log text.
            AppModel appModel = AppModel.getList().get(0);
            CreateShortcutHelper.createApp(getContext(), appModel, new Action1<JSONObject>() {
                @Override
                public void invoke(JSONObject jsonObject) {
                    LogPrint.debug("");
                }
            },  new Action1<JSONObject>() {
                @Override
                public void invoke(JSONObject jsonObject) {
                    LogPrint.debug("");
                }
            });

        }
        else if(R.id.select_open_app == id) {
            try {
                // The command text is a bracketed action name followed by key=value lines, here
                // giving the app code and the page URL, with an empty param value.
                ModuleApiManager.getDiscoveryApi().invoke(getBaseActivity(), "[OpenApp]\n" +
                        " appCode=crm\n" +
                        " appUrl=LinkOl/Modular/other/scheduleList.html\n" +
                        " param=", null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so this screen closes whether invoke succeeds or throws;
                // exceptions are only printed.
                finish();
            }
        }
        else if(R.id.start_handle_activity == id){
            Intent intent = new Intent();
            intent.setClass(getActivity(),HandleLinkShortcutActionActivity.class);
            startActivity(intent);
        }
        else if(R.id.set_status_bar_color == id){

            // Window.setStatusBarColor exists only from API 21, so on older devices this button
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                // The status bar colour is drawn only while the window draws the system bar
                // backgrounds, so this flag has to be set before the colour.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLUE);
            }
        }
    }
}
