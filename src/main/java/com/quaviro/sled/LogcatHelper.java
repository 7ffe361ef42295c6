/*
 * Streams the process's logcat output into a dated file and lets a local broadcast copy that file
 * and report the result in a toast. start launches the reader and registers the save receiver, and
 * stop undoes both. The reader callback and save share tmpFile.
 */
package com.quaviro.sled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper{

    protected LogcatProcessor logcatProcessor;

    protected File tmpFile;

    /**
     * Includes the current process name, so each process listens for its own save action.
     */
    public static final String SAVE_ACTION = Util.getCurProcessName(CMBaseApplication.Instance) + ":LOGCAT_SAVE";


    /**
     * The receiver is registered even when creating or starting the processor throws, so save can
     * still run and report the missing file.
     */
    public void start(final Context context){
        try {
            logcatProcessor = new LogcatProcessor(){
                protected FileOutputStream out;

                @Override
                public void onNewline(String newline) {
                    try{
                        // Opens the file lazily, and again whenever the stream was dropped after
                        // an error or the file was deleted. The date in the name is fixed when the
                        // file opens, so lines after midnight keep going to the same file until it
                        // is reopened.
                        if(tmpFile == null || out == null || !tmpFile.exists()){
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            tmpFile = new File(AppGlobal.sdcardDir + Util.getCurProcessName(CMBaseApplication.Instance)+"-logcat-"+sdf.format(new Date())+".log");
                            LogPrint.error("LogcatHelper", "tmpFilePath:"+tmpFile.getAbsolutePath());
                            if(!tmpFile.exists() && !tmpFile.createNewFile()){
                                throw new Exception("tmpFile create fail!");
                            }
                            // Opens in append mode, so restarts on the same day add to the
                            // existing file after a blank line.
                            out = new FileOutputStream(tmpFile, true);
                            out.write("\r\n".getBytes());
                        }
                        out.write((newline + "\r\n").getBytes());
                    }catch(Exception e){
                        if(out != null){
                            try{out.close();}catch(IOException ee){}
                            out = null;
                        }
                    }
                }
                @Override
                public void onError(String cmd, Throwable e) {
                    e.printStackTrace();
                }
            };
            logcatProcessor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(SAVE_ACTION);
        BaseApplication.Instance.registerLocalBroadcastReceiver(saveReceiver, filter);
    }

    protected BroadcastReceiver saveReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            save();
        }
    };

    /**
     * Copies the current log via FileUtil.copyFile and toasts the target path. When no file exists
     * yet, the thrown message is shown as the toast instead.
     */
    public void save(){
        try {
            if(tmpFile == null || !tmpFile.exists()){
                throw new Exception("tmpFilePath is empty!");
            }
            if(!tmpFile.exists()){
                throw new Exception("tmpFile not exists!");
            }
            String saveFilePath = AppGlobal.sdcardDir + tmpFile.getName();
            FileUtil.copyFile(tmpFile.getAbsolutePath(), saveFilePath);
            CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.save_success)+"->"+saveFilePath, Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
            CMBaseApplication.Instance.postToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Unregisters the save receiver before stopping the reader; stopping is skipped when start
     * never created a processor.
     */
    public void stop(){
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(saveReceiver);
        if(logcatProcessor!=null){
            logcatProcessor.stopCatter();
        }
    }
}
