/*
 * Writes a network diagnostic report for a failed connection into a rotating set of log files. The
 * report lists the Wi-Fi DNS servers, the target host and port, every address the host resolves
 * to, and the stack trace of the failure.
 */
package com.quaviro.sled;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.quaviro.sled.exception.DefaultUncaughtExceptionHandler;
import com.quaviro.sled.io.InputStreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.regex.Pattern;

public class LogNetworkInfo {

    protected static final int MAX_LOG_FILE_COUNT = 10;

    /**
     * Synchronized so concurrent failures do not pick the same slot file. Every exception is
     * caught and only printed, so a malformed urlPath or a failed lookup simply produces no
     * report.
     */
    public synchronized static void log(Throwable t, String urlPath){
        try{
            // Splits on either an ASCII colon or a full-width colon. The input must be
            // "host:port"; a missing or non-numeric port throws and ends the call.
            String[] ss = urlPath.split(":|：");
            String host = ss[0];
            int port = Integer.parseInt(ss[1]);
            // mkdir creates only this last directory level, so sdcardDir itself must already
            // exist.
            File dir = new File(AppGlobal.sdcardDir + "NetworkLog/");
            if(!dir.exists()){
                dir.mkdir();
            }
            File[] childList = dir.listFiles();
            // Slot 10 existing means all slots are used. The loop then starts from log10 and keeps
            // whichever matching file has the oldest modification time, reusing it as the target.
            File file = new File(dir.getAbsolutePath() + "/log" + MAX_LOG_FILE_COUNT + ".txt");
            if(file.exists()){
                // all slots used: reuse the oldest log file
                Pattern pattern = Pattern.compile("^log(\\d+).txt$");
                if(childList != null) {
                    for (int i = 0; i < childList.length; i++) {
                        File childFile = childList[i];
                        String name = childFile.getName();
                        if(Pattern.matches(pattern.pattern(), name)){
                            if(file == null)
                                file = childFile;
                            else if(childFile.lastModified() < file.lastModified())
                                file = childFile;
                        }
                    }
                }
            }else{
                // Finds the first free slot; for example, with log1 to log3 present this stops at
                // log4.
                int index = 1;
                do{
                    file = new File(dir.getAbsolutePath() + "/log" + index + ".txt");
                    index++;
                }while(file.exists());
            }
            StringBuilder sb = new StringBuilder();
            // The DNS entries come from the Wi-Fi DHCP info, whatever the active network is.
            WifiManager wifiManager = (WifiManager)BaseApplication.Instance.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcInfo = wifiManager.getDhcpInfo();
            String dns1 = intToIp(dhcInfo.dns1);
            String dns2 = intToIp(dhcInfo.dns2);
            sb.append("dns1:"+dns1+"\n");
            sb.append("dns2:"+dns2+"\n");
            sb.append("host:"+host+"\n");
            sb.append("port:"+port+"\n");
            // Performs a blocking DNS lookup, so this should not run on the UI thread.
            InetAddress[] addressArray = InetAddress.getAllByName(host);
            for (int i = 0; i < addressArray.length; i++) {
                sb.append("address"+(i+1)+": "+addressArray[i].getHostAddress()+"\n");
            }
            String str = DefaultUncaughtExceptionHandler.getStackMessage(t);
            sb.append(str);
            if(!file.exists()){
                file.createNewFile();
            }
            InputStreamUtil.saveToFile(new ByteArrayInputStream(sb.toString().getBytes()), file.getAbsolutePath());
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    protected static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
}
