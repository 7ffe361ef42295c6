/*
 * Mutable holder pairing a fetched app model with its success and error details.
 */
package bingo.LinkApkPlugin;

import com.quaviro.sled.model.AppModel;

public class GetAppModelResult {
    public AppModel appModel;
    public int errorCode;
    public String errorMsg;
    public boolean isSuccess;
}
