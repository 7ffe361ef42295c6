/*
 * Stores analytics events as JSON lines in app-private files and uploads them. Events are appended
 * to the current .tmp file, whose name is device id, creation time in milliseconds and ".tmp". The
 * name is kept in ACache under the Url key, so it survives restarts. Before a write that finds the
 * file over 200 KB, and on every send request, the file is renamed to .txt and a new .tmp name is
 * chosen. Sending uploads each .txt file and deletes it only after the server reports success.
 */
package com.quaviro.sled.analytic;

import android.content.Context;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONObject;

public class EventLogHelper {
    /**
     * Doubles as the ACache key under which the current .tmp file name is kept.
     */
    protected final static String Url = "analysisLoging/commitAnalysisLogs";

    private final static String filrDir = BaseApplication.Instance.getFilesDir().getPath();
    private static String DeviceId ;
    private static String EVENT_LOG_SAVE_PATH;
    static {
        // The cached name is reused across restarts; a new one is created and stored only when the
        // cache has none.
        DeviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        EVENT_LOG_SAVE_PATH = ACache.get(com.quaviro.sled.BaseApplication.Instance).getAsString(Url);
        if(EVENT_LOG_SAVE_PATH == null){
            EVENT_LOG_SAVE_PATH = DeviceId + "_" + new Date().getTime() + ".tmp";
            ACache.get( com.quaviro.sled.BaseApplication.Instance).put(Url, EVENT_LOG_SAVE_PATH);
        }
    }

    /**
     * This overload sends empty params and posts without the USER_BEHAVIOR_ENABLED check the other
     * overload applies.
     */
    public static void onEvent(Event.ModuleCategory moduleCategory, String moduleName, String eventType, String eventEntry, String targetId, String targetName){
        EventIntentService.onEvent(moduleCategory, moduleName, eventType, eventEntry, "", targetId, targetName);
    }

    public static void onEvent(Event.ModuleCategory moduleCategory, String moduleName, String eventType, String eventEntry, String eventParams, String targetId, String targetName){
        if(ATCompileUtil.ATGlobal.USER_BEHAVIOR_ENABLED) {
            EventIntentService.onEvent(moduleCategory, moduleName, eventType, eventEntry, eventParams, targetId, targetName);
        }
    }

    protected static void saveLog(Event event){
        try {
            String logStr = event.toJSON().toString() + "\r\n";
            LogPrint.debug(logStr);
            // Rotation is checked before the append, so the write that crosses 204,800 bytes still
            // lands in the old file. For example, 204,000 bytes plus a 1,000-byte line gives
            // 205,000, and the next save rotates first.
            checkFileBranch();
            // MODE_APPEND creates the file if missing, in the same files directory that filrDir
            // points to.
            FileOutputStream fos = com.quaviro.sled.BaseApplication.Instance.openFileOutput(EVENT_LOG_SAVE_PATH, Context.MODE_APPEND);
            fos.write(logStr.getBytes());
            fos.flush();
            fos.close();

        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    protected static void checkFileBranch(){
        File file = new File(filrDir + File.separator + EVENT_LOG_SAVE_PATH);
        if(file.exists() && file.length() > 200 * 1024)
            flushFiles();
    }

    protected static void flushFiles(){
        File file = new File(filrDir + File.separator + EVENT_LOG_SAVE_PATH);
        if(file.exists()){
            // The .tmp suffix becomes .txt, marking the file as ready to upload; the next save
            // starts a new .tmp file.
            file.renameTo(new File(file.getAbsolutePath().replace(".tmp", ".txt")));
            EVENT_LOG_SAVE_PATH = DeviceId + "_" + new Date().getTime() + ".tmp";
            ACache.get( com.quaviro.sled.BaseApplication.Instance).put(Url, EVENT_LOG_SAVE_PATH);
        }

    }

    protected  static void checkAndSendEventLog(){
        // Rotating first puts events written so far into the upload; if no .tmp file exists yet,
        // nothing is renamed.
        flushFiles();
        // The parent of the .tmp path is the files directory itself, so every file there ending in
        // .txt is picked up.
        File[] logFiles = new File(filrDir + File.separator + EVENT_LOG_SAVE_PATH).getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.getName().endsWith(".txt"))
                    return true;
                else
                    return false;
            }
        });
        if(logFiles != null ){
            for(File file : logFiles){
                try {
                    // A null result, from a failed status or empty body, makes toString throw;
                    // this is caught below and the file is kept.
                    JSONObject resultJson = EventFileClient.getInstance().putLogFile(file.getName(), file, null, null, null);
                    DataResult<JSONObject> dataResult = new DataResult<JSONObject>(resultJson.toString());
                    // A reply not marked successful raises CustomException, which is caught below,
                    // so the file stays for the next send.
                    if(!dataResult.isS())
                        throw new CustomException(dataResult.getM());
                    file.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
