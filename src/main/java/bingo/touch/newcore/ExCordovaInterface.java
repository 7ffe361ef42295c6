/*
 * Adds access-token, SSO-refresh, BTFragment and ImplCordova getters to the Cordova host
 * interface.
 */
package bingo.touch.newcore;

import org.apache.cordova.api.CordovaInterface;

public interface ExCordovaInterface extends CordovaInterface {
    public String getAccessToken();

    public void refreshSSOToken();

    public BTFragment getBTFragment();

    public ImplCordova getImplCordova();
}
