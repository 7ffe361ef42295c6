/*
 * A Weex instance that carries the app's AppModel. It builds a TokenManager from the model's
 * client id to get and refresh access tokens, and logs when it appears or disappears.
 */
package bingo.weex;

import android.content.Context;

import bingo.lightapp.TokenManager;

import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.LogPrint;
import com.taobao.weex.WXSDKInstance;

public class LinkWXSDKInstance extends WXSDKInstance {
    protected AppModel appModel;
    private TokenManager tokenManager;
    public LinkWXSDKInstance(Context context) {
        super(context);

        addOnInstanceVisibleListener(new OnInstanceVisibleListener() {
            @Override
            public void onAppear() {
                LogPrint.debug(String.format("onAppear:%s",LinkWXSDKInstance.this));
            }

            @Override
            public void onDisappear() {
                LogPrint.debug(String.format("onDisappear:%s",LinkWXSDKInstance.this));
            }
        });
    }

    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
    }

    /**
     * Built on first use and then cached, so a setAppModel call after that first use no longer
     * changes the client id. Without a model, the client id is null.
     */
    protected TokenManager getTokenManager() {
        if(tokenManager == null){
            String clientId = null;
            if(appModel!=null)
                clientId = appModel.getClientId();
             tokenManager = new TokenManager(clientId);
        }
        return tokenManager;
    }

    public String getAccessToken(){
        return getTokenManager().getAccessToken();
    }
    public void refreshAccessToken()throws Exception{
        getTokenManager().refreshAccessToken();
    }
}
