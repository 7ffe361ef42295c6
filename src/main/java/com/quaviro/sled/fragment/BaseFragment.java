/*
 * Base for fragments that wraps each fragment's content in its own FrameLayout and can defer
 * building it. Subclasses supply content through onCreateView2, then get initViews, initListeners,
 * initWithThemes, initReceivers and onViewCreated called in that order. When isLazyLoad is TRUE
 * and the fragment is not yet visible, a loading placeholder is shown, and the real content is
 * built on the first setUserVisibleHint(true). isInit and isActive gate the tab, resume, pause and
 * home callbacks. Other helpers forward receiver, observer, result and UI-thread calls to the host
 * BaseActivity or to the application.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.R;
import com.quaviro.sled.util.UITools;

public abstract class BaseFragment extends Fragment
{
    /**
     * Same values as the Activity result codes, for use with setResult below.
     */
    public static final int RESULT_OK = Activity.RESULT_OK;
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    protected Activity activity;
    protected BaseActivity baseActivity;
    protected ViewGroup container;
    protected Bundle savedInstanceState;
    protected View rootView;
    protected LayoutInflater inflater;
    /**
     * Set by doCreateView and never cleared in this class.
     */
    private boolean isInit = false;
    private ViewGroup fragmentView;//作为占位或者显示真实Fragment内容的Root-View
    /**
     * null or FALSE means content is built immediately; only TRUE enables the placeholder.
     */
    protected Boolean isLazyLoad = null;
    /**
     * True from onFragmentResume until onFragmentPause.
     */
    protected boolean isActive;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first inflater is kept; later calls reuse it for onCreateView2.
        if(this.inflater==null)
            this.inflater = inflater;
        this.container = container;
        this.savedInstanceState = savedInstanceState;

        if(inflater!=null && inflater.getContext()!=null)
            UITools.changeLocaleLanguage(inflater.getContext());
        // The locale change runs on the inflater's context and on the application before anything
        // below is inflated.
        UITools.changeLocaleLanguage(BaseApplication.Instance);

        UITools.changeLocaleLanguage(BaseApplication.Instance);

        // A fresh wrapper on every call, so each view creation starts from an empty container.
        fragmentView = new FrameLayout(inflater.getContext());
        View contentView;
        // With isLazyLoad TRUE, a hidden fragment not yet built gets the placeholder; the same
        // fragment already visible, or any fragment with isLazyLoad null, builds its content now.
        if(Boolean.TRUE.equals(isLazyLoad) && !getUserVisibleHint() && !isInit) {//初始时显示的是“占位Fragment”
            contentView = LayoutInflater.from(inflater.getContext()).inflate(R.layout.fragment_lazy_loading, null);
        }else {//只显示“真实Fragment”
            contentView = doCreateView();
        }
        fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // doCreateView has already added rootView to fragmentView, so it has a parent and is
        // skipped here; only the placeholder, which has no parent, is added in this step, and a
        // null rootView adds nothing.
        if(contentView!=null && contentView.getParent() == null) {
            fragmentView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return fragmentView;
    }

    private View doCreateView() {
        // rootView must be set before initViews, because findViewById searches it.
        rootView = onCreateView2(inflater, container, savedInstanceState);
        if(rootView!=null) {//可能没有rootView
            fragmentView.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            initViews();
            initListeners();
            initWithThemes();
            initReceivers();
            onViewCreated();
        }
        // Set even when onCreateView2 returns null, so setUserVisibleHint will not try to build
        // the content a second time.
        isInit=true;
        return rootView;
    }

    protected abstract View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void onViewCreated(){
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initWithThemes() {
    }

    protected void initReceivers() {
    }

    /**
     * These helpers need a BaseActivity host; baseActivity is set only in onAttach, and only when
     * the activity is one.
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        getBaseActivity().registerLocalBroadcastReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        getBaseActivity().unregisterLocalBroadcastReceiver(receiver);
    }

    protected void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        getBaseActivity().registerContentObserver(uri, notifyForDescendents, observer);
    }

    public ContentResolver getContentResolver() {
        return getBaseActivity().getContentResolver();
    }

    protected BaseActivity getBaseActivity() {
        return baseActivity;
    }

    /**
     * 子Fragment可以重写该处理逻辑，并return true。表示由子Fragment接管back事件的处理。
     */
    public boolean onBackPressedIntercept()
    {
        return false;
    }

    /**
     * 默认实现是交给当前Activity的onBackPressed去处理。
     */
    public void onBackPressed()
    {
        // Goes through getActivity2, so the activity saved in onAttach is used when there is one.
        getActivity2().onBackPressed();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the first visible hint before initialization builds content: the placeholder is
        // removed, the real root takes its place, and onFragmentResume follows because the
        // fragment is now shown. A hint that arrives before onCreateView finds fragmentView null
        // and is handled there instead.
        if(fragmentView != null && !isInit && isVisibleToUser) {//视图没有初始化，第一次可见时：只显示真实内容。
            fragmentView.removeAllViews();
            doCreateView();
            onFragmentResume();
        }
    }

    /**
     * @param switchToShow
     *   true: 要变成显示
     *  false: 要变成隐藏
     */
    public void switchStatusChange(boolean switchToShow){
    }

    /**
     * Fragment被显示出来
     */
    public void onFragmentResume(){
        // Marks the fragment active, so onDestroy knows to pair this with a pause.
        isActive = true;
        LogPrint.debug("FragmentResume:" + getClass().getName());
    }

    /**
     * Fragment被隐藏下去
     */
    public void onFragmentPause(){
        isActive = false;
        LogPrint.debug("FragmentPause:" + getClass().getName());
    }

    public void onTabAttach(){
        // Before init there is no content, so tab switches are ignored.
        if(isInit)onFragmentResume();
    }

    public void onTabDetach(){
        if(isInit)onFragmentPause();
    }

    /**
     * 已初始化时调用 onFromHome
     */
    public void onFromHomeFromActivity(){
        if(isInit) {
            onFromHome();
        }
    }

    /**
     * 处理从 Home 执行本界面的逻辑
     */
    public void onFromHome(){

    }

    public void onResumeWithoutFromHome(){

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        if (activity instanceof BaseActivity) {
            baseActivity = (BaseActivity) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public String getTabKey()//Tab的key,可重写
    {
        return getClass().getName();
    }

    @Override
    public void onDestroy() {
        // Pairs an outstanding resume with a pause, so isActive ends false.
        if(isActive)onFragmentPause();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void finish() {
        Activity activity = getActivity2();
        // Does nothing when no activity is available.
        if(activity==null)
            return;

        activity.finish();
    }

    protected <T extends View> T findViewById(int viewId) {
        // Searches only rootView, not the wrapper or placeholder; the result is cast to the
        // caller's type, so a wrong type fails with ClassCastException where it is assigned.
        return (T) rootView.findViewById(viewId);
    }

    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    protected Intent getIntent() {
        return getActivity().getIntent();
    }

    protected void runOnUiThread(Runnable action) {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            // Without a BaseActivity host, the action is posted to the application's UI handler.
            BaseApplication.uiHandler.post(action);
        } else {
            activity.runOnUiThread(action);
        }
    }

    public void setResult(int resultCode) {
        getActivity().setResult(resultCode);
    }

    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode,data);
    }

    /**
     * Needs a BaseActivity host, since the result action is handed to it.
     */
    public void startActivityForResult(Intent intent, BaseActivity.ActivityResultActionStatic resultAction) {
        BaseActivity activity = getBaseActivity();
        activity.startActivityForResult(intent, resultAction);
    }

    public Resources getResources2() {
        return BaseApplication.Instance.getResources();
    }

    public String getString2(int resId) {
        try {
            // Resolved through UITools rather than getString; a missing id is logged and yields an
            // empty string.
            return UITools.getLocaleTextResource(resId);
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }
        return "";
    }

    public String getString3(int resId, Object... formatArgs) {
        try {
            return getString(resId, formatArgs);
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }
        return "";
    }

    @Nullable
    @Override
    public View getView() {//优先返回包裹内容的 fragmentView
        // Callers get the wrapper, not rootView, once onCreateView has run.
        if(fragmentView != null)
            return fragmentView;
        else
            return super.getView();
    }

    public Activity getActivity2() {//优先使用 onAttach 时保存的 activity
        // Prefers the activity saved in onAttach and falls back to getActivity when none was
        // saved.
        if(activity==null)
            return getActivity();
        else
            return activity;
    }
}
