/*
 * Acts as a static registry that hands out one implementation per feature module (auth, contacts,
 * disk, mail, schedule and others) and builds a module list from bundled JSON configuration. Every
 * registry field except the safe client one starts as an Empty* placeholder, so a getter returns a
 * usable object until startup code swaps in the real one through the matching setter. Loading the
 * class runs a static initializer that configures the SSO singleton, resolves the safe client
 * through getSafeClientApi, runs AppInit and then gives SSO an OkHttp client builder. Both
 * getSafeClientApi and getModules pick concrete classes by reflection from names read out of JSON
 * resources.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.empty.EmptyAppApi;
import com.quaviro.sled.module.empty.EmptyAuthApi;
import com.quaviro.sled.module.empty.EmptyBingoTouchApi;
import com.quaviro.sled.module.empty.EmptyBusinessCenterApi;
import com.quaviro.sled.module.empty.EmptyCalendarApi;
import com.quaviro.sled.module.empty.EmptyContactApi;
import com.quaviro.sled.module.empty.EmptyDiscoveryApi;
import com.quaviro.sled.module.empty.EmptyDisk2Api;
import com.quaviro.sled.module.empty.EmptyDiskApi;
import com.quaviro.sled.module.empty.EmptyEMailApi;
import com.quaviro.sled.module.empty.EmptyLauncherApi;
import com.quaviro.sled.module.empty.EmptyMessageCenterApi;
import com.quaviro.sled.module.empty.EmptyMicroblogApi;
import com.quaviro.sled.module.empty.EmptyScheduleApi;
import com.quaviro.sled.module.empty.EmptySettingApi;
import com.quaviro.sled.module.empty.EmptySignInApi;
import com.quaviro.sled.module.empty.EmptyStatisticsApi;
import com.quaviro.sled.module.empty.EmptyTeamWorkApi;
import com.quaviro.sled.module.safeClient.EmptySafeClientApi;
import com.quaviro.sled.module.safeClient.ISafeClientApi;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sso.SsoConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleApiManager{
    private static final String TAG = "ModuleApiManager";
    /**
     * The setters below do no checks, so passing null stores null and the matching getter then
     * returns null instead of the placeholder.
     */
    protected static IAuthApi authApi = new EmptyAuthApi();
    protected static IContactApi contactApi = new EmptyContactApi();
    protected static IDiskApi diskApi = new EmptyDiskApi();
    protected static IDisk2Api disk2Api = new EmptyDisk2Api();
    protected static IEMailApi emailApi = new EmptyEMailApi();
    protected static IMessageCenterApi msgCenterApi = new EmptyMessageCenterApi();
    protected static ISettingApi settingApi = new EmptySettingApi();
    protected static IMicroblogApi microblogApi = new EmptyMicroblogApi();
    protected static ICalendarApi calendarApi = new EmptyCalendarApi();
    protected static IAppApi appApi = new EmptyAppApi();
    protected static ISignInApi signInApi = new EmptySignInApi();
    protected static ITeamWorkApi  teamWorkApi = new EmptyTeamWorkApi();
    protected static IDiscoveryApi discoveryApi = new EmptyDiscoveryApi();
    protected static IBingoTouchApi bingoTouchApi = new EmptyBingoTouchApi();
    protected static IScheduleApi scheduleApi = new EmptyScheduleApi();
    protected static IBusinessCenterApi businessCenterApi = new EmptyBusinessCenterApi();
    protected static ILauncherApi launcherApi = new EmptyLauncherApi();
    protected static IStatisticsApi statisticsApi = new EmptyStatisticsApi();
    /**
     * Starts as null rather than a placeholder because getSafeClientApi treats null as not yet
     * resolved; within this class only that method assigns it, and it never leaves it null.
     */
    protected static ISafeClientApi safeClientApi= null;

    static {
        // Runs once, when the class is first used, so the SSO singleton gets its context, base URL
        // and client credentials before any other member of this class can be reached.
        SsoConfig sso_config =SsoConfig.Companion.getInstance();
        sso_config.setContext(CMBaseApplication.Instance);
        sso_config.setBaseUrl(ATCompileUtil.SSO_URL);
        sso_config.setClientId("YOUR_CLIENT_ID");
        sso_config.setClientSecret("YOUR_CLIENT_SECRET");
        // Resolves and caches the safe client while the class loads, so later calls return the
        // cached instance at once; it reads assets through BaseApplication.Instance, which must
        // already be set by then.
        getSafeClientApi();

        // AppInit runs after the safe client is resolved, and the OkHttp builder is attached last
        // to the same SsoConfig singleton configured at the top.
        AppInit.init(CMBaseApplication.Instance);
        com.quaviro.sso.SsoConfig.Companion.getInstance()
                .setOkHttpClientBuilder(CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder());

    }
    /**
     * 获取日程模块接口
     *
     * @return
     */
    public static IScheduleApi getScheduleApi() {
        // Each getter returns whatever was last set, or the placeholder created with the class if
        // no setter has been called.
        return scheduleApi;
    }

    /**
     * 设置日程模块接口
     *
     * @param scheduleApi
     */
    public static void setScheduleApi(IScheduleApi scheduleApi) {
        ModuleApiManager.scheduleApi = scheduleApi;
    }

    /**
     * 获取业务中心模块接口实现类
     *
     * @return
     */
    public static IBusinessCenterApi getBusinessCenterApi() {
        return businessCenterApi;
    }

    /**
     * 设置业务中心接口实现类
     *
     * @param businessCenterApi
     */
    public static void setBusinessCenterApi(IBusinessCenterApi businessCenterApi) {
        ModuleApiManager.businessCenterApi = businessCenterApi;
    }

    /**
     * 获取IAuthApi接口实现类
     *
     * @return
     */
    public static IAuthApi getAuthApi() {
        return authApi;
    }

    /**
     * 设置IAuthApi接口实现类
     *
     * @param api
     */
    public static void setAuthApi(IAuthApi api) {
        ModuleApiManager.authApi = api;
    }

    /**
     * 获取IContactApi接口实现类
     *
     * @return
     */
    public static IContactApi getContactApi() {
        return contactApi;
    }

    public static void setContactApi(IContactApi contactApi) {
        ModuleApiManager.contactApi = contactApi;
    }

    /**
     * 获取IDiskApi接口实现类
     *
     * @return
     */
    public static IDiskApi getDiskApi() {
        return diskApi;
    }

    public static void setDiskApi(IDiskApi diskApi) {
        ModuleApiManager.diskApi = diskApi;
    }

    /**
     * 获取IDisk2Api接口实现类
     *
     * @return
     */
    public static IDisk2Api getDisk2Api() {
        return disk2Api;
    }

    public static void setDisk2Api(IDisk2Api diskApi) {
        ModuleApiManager.disk2Api = diskApi;
    }

    /**
     * 获取IEMailApi接口实现类
     *
     * @return
     */
    public static IEMailApi getEmailApi() {
        return emailApi;
    }

    public static void setEmailApi(IEMailApi emailApi) {
        ModuleApiManager.emailApi = emailApi;
    }

    /**
     * 获取IMessageCenterApi接口实现类
     *
     * @return
     */
    public static IMessageCenterApi getMsgCenterApi() {
        return msgCenterApi;
    }

    public static void setMsgCenterApi(IMessageCenterApi msgCenterApi) {
        ModuleApiManager.msgCenterApi = msgCenterApi;
    }

    /**
     * 获取ISettingApi接口实现类
     *
     * @return
     */
    public static ISettingApi getSettingApi() {
        return settingApi;
    }

    public static void setSettingApi(ISettingApi settingApi) {
        ModuleApiManager.settingApi = settingApi;
    }

    /**
     * 获取IMicroblogApi接口实现类
     *
     * @return
     */
    public static IMicroblogApi getMicroblogApi() {
        return microblogApi;
    }

    public static void setMicroblogApi(IMicroblogApi microblogApi) {
        ModuleApiManager.microblogApi = microblogApi;
    }

    /**
     * 获取ICalendarApi接口实现类
     *
     * @return
     */
    public static ICalendarApi getCalendarApi() {
        return calendarApi;
    }

    public static void setCalendarApi(ICalendarApi calendarApi) {
        ModuleApiManager.calendarApi = calendarApi;
    }

    /**
     * 获取IAppApi接口实现类
     *
     * @return
     */
    public static IAppApi getAppApi() {
        return appApi;
    }

    public static void setAppApi(IAppApi appApi) {
        ModuleApiManager.appApi = appApi;
    }

    /**
     * 获取ISignInApi接口实现类
     *
     * @return
     */
    public static ISignInApi getSignInApi() {
        return signInApi;
    }

    public static void setSignInApi(ISignInApi signInApi) {
        ModuleApiManager.signInApi = signInApi;
    }

    /**
     * 获取ITeamWorkApi接口实现类
     *
     * @return
     */
    public static ITeamWorkApi getTeamWorkApi() {
        return teamWorkApi;
    }

    public static void setTeamWorkApi(ITeamWorkApi teamWorkApi) {
        ModuleApiManager.teamWorkApi = teamWorkApi;
    }



    /**
     * 获取IDiscoveryApi接口实现类
     *
     * @return
     */
    public static IDiscoveryApi getDiscoveryApi() {
        return discoveryApi;
    }

    public static void setDiscoveryApi(IDiscoveryApi discoveryApi) {
        ModuleApiManager.discoveryApi = discoveryApi;
    }

    /**
     * 获取IBingoTouchApi接口实现类
     *
     * @return
     */
    public static IBingoTouchApi getBingoTouchApi() {
        return bingoTouchApi;
    }

    public static void setBingoTouchApi(IBingoTouchApi bingoTouchApi) {
        ModuleApiManager.bingoTouchApi = bingoTouchApi;
    }

    /**
     * 获取ILauncherApi接口实现类
     *
     * @return
     */
    public static ILauncherApi getLauncherApi() {
        return launcherApi;
    }

    public static void setLauncherApi(ILauncherApi launcherApi) {
        ModuleApiManager.launcherApi = launcherApi;
    }

    public static void setStatisticsApi(IStatisticsApi statisticsApi) {
        ModuleApiManager.statisticsApi = statisticsApi;
    }

    public static IStatisticsApi getStatisticsApi() {
        return statisticsApi;
    }

    public static ISafeClientApi getSafeClientApi() {
        LogPrint.debug(TAG,"---------getSafeClientApi-----------");
        // After the first call the field is non-null, so every later call skips the asset read and
        // returns the same instance.
        if(safeClientApi!= null){
            return safeClientApi;
        }
        String safeClientName = null;
        // The placeholder is assigned before any I/O so that if opening, reading or parsing the
        // asset throws, the method still ends with a non-null object to name and return.
        safeClientApi = new EmptySafeClientApi();//防止异常无法终止
        InputStream is = null;
        try {
            is = BaseApplication.Instance.getResources().getAssets().open("safeplugin/safe_client_plugin.json");
            byte[] buff = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int len = 0;
            // Reads in 1024-byte chunks and appends only the len bytes actually read, so a short
            // final chunk adds no leftover bytes from the previous read.
            while ((len = is.read(buff)) != -1) {
                sb.append(new String(buff, 0, len));
            }
            LogPrint.debug(TAG, sb.toString());
            // getJSONObject throws if config is missing, which jumps to the outer catch and leaves
            // the placeholder with a null name; optString instead returns an empty string for a
            // missing key.
            JSONObject json = new JSONObject(sb.toString());
            JSONObject configObj = json.getJSONObject("config");
            String api = configObj.optString("module");
            safeClientName = configObj.optString("name");
            LogPrint.debug(TAG,"getSafeClientApi-:"+api);
            LogPrint.debug(TAG,"safeClientName:"+safeClientName);
            // An empty module name keeps the placeholder. If the class cannot be found, cannot be
            // built by its no-arg constructor or does not implement ISafeClientApi, the inner
            // catch also keeps the placeholder, while the name read above is still applied.
            if(!TextUtils.isEmpty(api)){
                try {
                    LogPrint.debug(TAG,"Class.forName(api).newInstance();:"+api);
                    safeClientApi = (ISafeClientApi) Class.forName(api).newInstance();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is ignored so it cannot replace a result already
                    // chosen.
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        // The name is set on whichever instance was chosen: null when the asset failed before
        // config was read, empty when the name key was absent.
        safeClientApi.setSafeClientName(safeClientName);
        LogPrint.debug(TAG,safeClientApi.getClass().getSimpleName());
        LogPrint.debug(TAG,safeClientApi.getSafeClientName());
        return safeClientApi;
    }
    /**
     * Each entry of the modules array carries initInApp, enable, module and emptyModule. Entries
     * with initInApp false are skipped; for the rest, enable picks the real class name or the
     * empty one, and the chosen class is created through its no-arg constructor.
     */
    public static List<IModule> getModules() {
        JSONObject configObject = FileUtil.readRawFile(R.raw.module_api_config);
        List<IModule> modules = new ArrayList<IModule>();
        try {
            // Any failure (missing key, wrong type, class not found, failed cast) leaves the loop
            // through the outer catch, so the list keeps only modules added before it. For
            // example, with three initInApp entries where the second names an unknown class, the
            // result holds just the first module.
            JSONArray modules_json = configObject.getJSONArray("modules");
            // An empty modules array adds nothing and returns an empty list.
            if (modules_json != null && modules_json.length() > 0) {
                for (int i = 0; i < modules_json.length(); i++) {
                    JSONObject module_json = modules_json.getJSONObject(i);
                    IModule iModule = null;
                    if (module_json.getBoolean("initInApp")) {
                        // Both names are read before enable is checked, so an enabled entry
                        // without an emptyModule key still throws and ends the loop.
                        String moduleString = module_json.getString("module");
                        String emptyModuleString = module_json.getString("emptyModule");
                        if (module_json.getBoolean("enable")) {
                            iModule = ((IModule) Class.forName(moduleString).newInstance());
                        } else {
                            iModule = ((IModule) Class.forName(emptyModuleString).newInstance());
                        }
                        LogPrint.debug(TAG,"initModule:"+iModule.getClass().getSimpleName());
                        modules.add(iModule);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Never returns null; on any error it returns the possibly empty list built so far.
        return modules;
    }
}
