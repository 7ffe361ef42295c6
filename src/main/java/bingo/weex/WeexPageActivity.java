/*
 * Shows one Weex page: a FrameLayout hosts a LinkBingoWXFragment that receives the app model for
 * the intent's appCode, the page URI from the intent data and the params map. A closing action
 * pushed onto the shared onFinishListenerStack, as WeexPackager.run does for the scale animation,
 * is popped here on creation and run after finish().
 */
package bingo.weex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class WeexPageActivity extends CMBaseActivity {

    protected FrameLayout contentView;
    protected HashMap<String, Object> formatParams;
    protected LinkBingoWXFragment wxFragment;
    /**
     * Shared by all instances; each onCreate pops the top action, whichever launch pushed it.
     */
    public static Stack<Method.Action1<Activity>> onFinishListenerStack = new Stack<Method.Action1<Activity>>();//TODO:单线程才能不出问题
    protected Method.Action1<Activity> onFinishListener;
    protected String appCode;
    protected AppModel appModel = new AppModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(onFinishListenerStack.size() > 0)
            onFinishListener = onFinishListenerStack.pop();

        setContentView(contentView = new FrameLayout(this));
        contentView.setBackgroundColor(getResources().getColor(R.color.background_two));
        contentView.setId(R.id.container_layout);
        Intent intent = getIntent();
        HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("params");
        appCode = intent.getStringExtra("appCode");
        // An absent or unknown code keeps the empty AppModel created with the field.
        if(appCode != null && AppModel.getByCode(appCode) != null)
            appModel = AppModel.getByCode(appCode);

        formatParams = formatParams(params);

        wxFragment = new LinkBingoWXFragment();
        wxFragment.setAppModel(appModel);
        wxFragment.setWXPage(intent.getData(), formatParams);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container_layout, wxFragment);
        // The fragment is added to the container by its id, which is why contentView gets
        // R.id.container_layout above.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that a transition override applies to this closing.
        if(onFinishListener != null){
            onFinishListener.invoke(this);
        }
    }

    @Override
    protected boolean onBackPressedIntercept() {
        // Every back press goes to the Weex fragment, and true is returned for all of them.
        wxFragment.onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The page's modules ask through this activity, so the answer goes on to the page.
        wxFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the String values into an Object-valued map for the fragment; a null input returns
     * null, and an empty map gives an empty map.
     */
    public static HashMap<String, Object> formatParams(HashMap<String, String> params){

        HashMap<String, Object> formatParams = null;
        if(params != null){
            formatParams = new HashMap<String, Object>();
            for(Map.Entry<String, String> entry : params.entrySet()){
                formatParams.put(entry.getKey(), entry.getValue());
            }
        }
        return formatParams;
    }

}
