/*
 * A fragment that owns a LinkImplCordova and shows the BTFragment that object supplies as a child
 * inside a bare FrameLayout. Resume, pause, destroy and activity results are all forwarded to
 * implCordova. On resume, the instance is also registered with a CMBaseActivity host. When
 * implCordova recreates its WebView, an optional listener is notified. The host activity must
 * implement CordovaInterface, because onCreate casts it.
 */
package bingo.touch.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.Method;

import org.apache.cordova.api.CordovaInterface;

public class BingoTouchLinkFragment extends CMBaseFragment {

    /**
     * Created in onCreate, so it exists before onViewCreated and initBtFragment use it.
     */
    protected LinkImplCordova implCordova;
    protected BTFragment btFragment;

    /**
     * Optional; recreateWebView does nothing when it is unset.
     */
    protected Method.Action onRecreateWebViewListener; //当webview被recreate的时候回调的事件

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty listener, which the host can replace. The override runs the base
        // recreation before notifying this fragment.
        implCordova = new LinkImplCordova(getActivity(), (CordovaInterface) getActivity(), new EmptyBTFragmentListener()){
            @Override
            public void recreateWebView() {
                super.recreateWebView();
                BingoTouchLinkFragment.this.recreateWebView();
            }
        };
        implCordova.onCreate();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        // Reuses a framework id as the container id for the child transaction, so no layout
        // resource is needed.
        view.setId(android.R.id.addToDictionary);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBtFragment();
    }

    protected void initBtFragment(){
        // Guards against attaching a second child when both the host and onViewCreated call this.
        if(btFragment != null)
            return;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        btFragment = implCordova.getBtFragment();
        ft.replace(android.R.id.addToDictionary, btFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // implCordova is torn down before the fragment's own destruction.
        implCordova.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // instanceof is false for a null activity, so registration is skipped then.
        if(getBaseActivity() instanceof CMBaseActivity) {
            CMBaseActivity cmBaseActivity = (CMBaseActivity) getBaseActivity();
            cmBaseActivity.setImplCordova(implCordova);
        }
        implCordova.onResume();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        implCordova.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        implCordova.onActivityResult(requestCode, resultCode, data);
    }

    protected void recreateWebView(){
        if(onRecreateWebViewListener != null)
            onRecreateWebViewListener.invoke();
    }

    public BTFragment getBtFragment() {
        return btFragment;
    }

    public void setOnRecreateWebViewListener(Method.Action onRecreateWebViewListener) {
        this.onRecreateWebViewListener = onRecreateWebViewListener;
    }
}
