/*
 * Static helpers used by the networking code: set-to-list conversion, reading the key asset,
 * device identifiers and hardware facts, network state, small XML and HTML text helpers, and
 * storage-size formatting. getDeviceInfo ties many of them together, calling getNetworkType,
 * getCardStorage, getROMStorage, getScreenSize and getDevcieName to build one string of tags
 * describing the device. Most lookups go through Android system services obtained from the given
 * Context. Reflection is used for the serial number and the tablet check; failures there are
 * printed and turned into null or false.
 */
package com.evdalix.android.phone.framework.net.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.evdalix.android.phone.framework.net.constant.FNConstantPool;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Framework Net Util
 * <p/>
 * This class mainly used for some basic methods
 */
public class FrameworkNetUtil {

    private static FrameworkNetUtil _inst = new FrameworkNetUtil();

    /**
     * Gets the only one instantiation
     */
    public static FrameworkNetUtil getInstance() {
        return _inst;
    }

    /**
     * Change set to List
     */
    public static <T> List<T> set2List(Set<T> set) {
        // Returns null, not an empty list, for an empty set. Elements keep the set's iteration
        // order.
        List<T> ret = null;

        Iterator<T> iterator = set.iterator();

        while (iterator.hasNext()) {
            if (ret == null) {
                ret = new ArrayList<T>();
            }

            ret.add(iterator.next());
        }

        return ret;
    }

    /**
     * Get the configuration file from Assets
     *
     * @param context Context
     */
    public static String getFromAssets(Context context) {
        // Reads "AppKey.xml" from the assets line by line and joins the lines with no separator.
        // On an exception it returns whatever was read so far, possibly "". The finally block
        // closes the reader on both paths.
        String mContent = "";
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(
                    context.getResources().getAssets()
                            .open("AppKey.xml"));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                mContent = mContent + line;
            }
            return mContent;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return mContent;
    }


    /**
     * Gets the only one device identification ID
     *
     * @param context Context
     */
    public static String getDeviceID(Context context) {
        // Joins the first two non-empty values among serial, IMEI and Wi-Fi MAC with "_". Serial
        // "abc", no IMEI and MAC "0011" give "abc_0011". With all three present the MAC is left
        // out; with none the result is "".
        String mSeriaNumber = getSerialNumber();
        String mIMEICode = getIMEICode(context);
        String mWifiMac = getLocalMacAddress(context);
        ArrayList<String> codeList = new ArrayList<String>();

        if (!TextUtils.isEmpty(mSeriaNumber)) {
            codeList.add(mSeriaNumber);
        }

        if (!TextUtils.isEmpty(mIMEICode)) {
            codeList.add(mIMEICode);
        }

        if (!TextUtils.isEmpty(mWifiMac)) {
            codeList.add(mWifiMac);
        }

        final int mSize = codeList.size();
        StringBuilder sb = new StringBuilder();

        if (mSize == 1) {
            sb.append(codeList.get(0));
        } else if (mSize >= 2) {
            sb.append(codeList.get(0));
            sb.append("_");
            sb.append(codeList.get(1));
        }
        return sb.toString();
    }

    /**
     * Gets the device terminal unique ID IMEI
     *
     * @param context Context
     */
    public static String getIMEICode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String mIMEICode = telephonyManager.getDeviceId();
        // A missing ID, or a string of thirteen or fifteen zeros, is reported as "" so that
        // getDeviceID skips it.
        if (TextUtils.isEmpty(mIMEICode) || mIMEICode.equals("0000000000000")
                || mIMEICode.equals("000000000000000")) {
            return "";
        }
        return telephonyManager.getDeviceId();
    }

    /**
     * Gets the device serial number
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            // SystemProperties is not public API, so it is reached by reflection. The method is
            // static, so the receiver passed to invoke is ignored. Any failure leaves serial null.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            serial = (String) getMethod.invoke(clazz, "ro.serialno");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return serial;
    }

    /**
     * Gets the MAC address of the Wi-Fi interface
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        if (mac == null) {
            return "";
        }
        // Separators are stripped and letters lowercased: "AA:BB:CC:DD:EE:FF" becomes
        // "aabbccddeeff". A null address gives "".
        return mac.replace(":", "").replace("-", "").toLowerCase();
    }

    /**
     * Gets the current version name
     */
    public static String getAppVersion(Context context) {
        // Returns "" when the version name is null or empty, or when the package cannot be found.
        String pkName = context.getPackageName();
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(pkName,
                    0).versionName;
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return versionName;
    }

    /**
     * Gets the device name
     *
     * @param context Context
     */
    public static String[] getDevcieName(Context context) {
        // Index 0 holds the type name and index 1 the type id; tablets use entry 1 of the pool
        // arrays, and everything else uses entry 0.
        String[] platformInfo = new String[2];
        if (isTabletDevice(context)) {
            platformInfo[0] = FNConstantPool.DEVICE_TYPE[1];// Tablet
            platformInfo[1] = FNConstantPool.DEVICE_TYPE_ID[1];// Tablet
        } else {
            platformInfo[0] = FNConstantPool.DEVICE_TYPE[0];// Mobile
            platformInfo[1] = FNConstantPool.DEVICE_TYPE_ID[0];// Mobile
        }
        return platformInfo;
    }


    /**
     * Add for judgment are PAD
     *
     * @param context Context
     */
    @SuppressWarnings("deprecation")
    private static boolean isTabletDevice(Context context) {
        // Calls Configuration.isLayoutSizeAtLeast by reflection with a fixed layout-size argument.
        // Below API 11, or when the call fails, the device counts as not a tablet.
        if (Build.VERSION.SDK_INT >= 11) {
            Configuration con = context.getResources().getConfiguration();
            try {
                Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
                        "isLayoutSizeAtLeast", int.class);
                boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
                        0x00000004);
                return r;
            } catch (Exception x) {
                ThrowableExtension.printStackTrace(x);
            }
            return false;

        }
        return false;
    }

    /**
     * 分辨率
     *
     * @param context Context
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int sdk = Build.VERSION.SDK_INT;
        Point point = new Point();
        // Display.getSize exists only from API 16, so older devices fall back to the deprecated
        // width and height getters.
        if (sdk < 16) {
            point.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(point);
        }
        return point;
    }


    /**
     * Determine whether the network connection
     *
     * @param context ContextContext
     */
    public static boolean isNetWorkAvailable(Context context) {
        // False when there is no connectivity service, no active network, or the active network
        // reports itself unavailable.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable()) {
            // 当前是否有连接网络
            return false;
        } else {
            return true;
        }
    }

    /**
     * The Html text will be converted into XML formatted text
     *
     * @param content Html content
     */
    public static String formatHtml2Xml(String content) {
        // Null or empty input is returned unchanged. Only "&lt;" and "&gt;" are decoded; other
        // entities stay as they are.
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        return content.replaceAll("&lt;", "<").replace("&gt;", ">");
    }

    /**
     * The XML text will be converted into Html escaped text
     *
     * @param content XML content
     */
    public static String formatXml2Html(String content) {
        // Null or empty input is returned unchanged. Only the angle brackets are turned into
        // entities.
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        return content.replaceAll("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Gets the XML label field value
     *
     * @param xml   Xml text
     * @param label The XML tag name
     */
    public static String getXmlValueByLabel(String xml, String label) {
        // Takes the text between the first "<label>" and the first "</label>". For "<a>x</a>" with
        // label "a", start is 0 and end is 4, giving substring(3, 4) = "x". Returns null when
        // either tag is missing. Tags that carry attributes are not matched.
        String content = null;
        if (xml == null) {
            return content;
        }
        int start = xml.indexOf("<" + label + ">");
        int end = xml.indexOf("</" + label + ">");
        if (start != -1 && end != -1) {
            content = xml.substring(start + label.length() + 2, end);
        }
        return content;
    }

    /**
     * Gets the XML label field value
     *
     * @param xml        Xml text
     * @param labelStart The start of XML tag name
     * @param labelEnd   The end of the XML tag name
     */
    public static String getXmlValueByLabel(String xml, String labelStart, String labelEnd) {
        // Same as above, but the opening and closing names may differ. For "<a>1<b>2</b>" with "a"
        // and "b", start is 0 and end is 8, giving "1<b>2".
        String content = null;
        if (xml == null) {
            return content;
        }
        int start = xml.indexOf("<" + labelStart + ">");
        int end = xml.indexOf("</" + labelEnd + ">");
        if (start != -1 && end != -1) {
            content = xml.substring(start + labelStart.length() + 2, end);
        }
        return content;
    }

    /**
     * Get the type of network
     *
     * @param context Context
     */
    public static String getNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int netTypeCode = telephonyManager.getNetworkType();
        String netType = "NETWORK_TYPE_UNKNOW";

        // Only the listed codes get a name; any other code, LTE included, stays
        // "NETWORK_TYPE_UNKNOW".
        switch (netTypeCode) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netType = "NETWORK_TYPE_GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netType = "NETWORK_TYPE_EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netType = "NETWORK_TYPE_UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                netType = "NETWORK_TYPE_CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                netType = "NETWORK_TYPE_EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netType = "NETWORK_TYPE_EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netType = "NETWORK_TYPE_1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netType = "NETWORK_TYPE_HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netType = "NETWORK_TYPE_HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netType = "NETWORK_TYPE_HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netType = "NETWORK_TYPE_IDEN";
                break;
        }
        return netType;
    }


    /**
     * Get SD card remaining storage space
     */
    public static String getCardStorage() {
        String storage = "";
        // Returns "" when external storage is not mounted. Otherwise free space is available
        // blocks times block size, formatted by FormetFileSize.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            File sdFile = Environment.getExternalStorageDirectory();

            StatFs statfs = new StatFs(sdFile.getPath());

            long size = statfs.getBlockSize();

            long available = statfs.getAvailableBlocks();

            storage = FormetFileSize(available * size);
        }
        return storage;
    }

    /**
     * 内部存储空间
     */
    public static String getROMStorage() {
        // Free space of the data partition, computed and formatted the same way as getCardStorage.
        String path = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        return FormetFileSize(availableBlocks * blockSize);
    }


    /**
     * Formatted file size
     */
    public static String FormetFileSize(long fileS) {
        // Picks the largest unit the value reaches: B, KB, MB or GB at 1024, 1048576 and
        // 1073741824. The pattern "#.00" always prints two decimals and may drop the integer part:
        // 1536 gives "1.50KB", and 0 gives ".00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 获取设备信息
     *
     * @param context Context
     */
    public static String getDeviceInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String telNo;
        // An empty phone number is replaced by a fixed placeholder text.
        if (TextUtils.isEmpty(telephonyManager.getLine1Number())) {
            telNo = "无权限获取";
        } else {
            telNo = telephonyManager.getLine1Number();
        }
        // Each field becomes its own tag, and the tags are joined in this fixed order with no
        // enclosing root element. The screen size is written as "width*height", and the device
        // type id comes from getDevcieName index 1.
        String s = "<udDeviceId>" + telephonyManager.getDeviceId() + "</udDeviceId>";
        String s1 = "<UdDeviceName>" + android.os.Build.DEVICE + "</UdDeviceName>";
        String s2 = "<UdOSName>" + android.os.Build.DISPLAY + "</UdOSName>";
        String s3 = "<UdOSVersion>" + android.os.Build.VERSION.RELEASE + "</UdOSVersion>";
        String s4 = "<UdFirmName>" + android.os.Build.BRAND + "</UdFirmName>";
        String s5 = "<UdDeviceTypeName>" + android.os.Build.MODEL + "</UdDeviceTypeName>";
        String s6 = "<UdProductName>" + "产品名称" + "</UdProductName>";
        String s7 = "<UdCapacity>" + "SD卡剩余:" + getCardStorage() + "/内部存储剩余:" + getROMStorage() + "</UdCapacity>";
        String s8 = "<UdNetworkType>" + getNetworkType(context) + "</UdNetworkType>";
        String s9 = "<UdIMEI>" + telephonyManager.getDeviceId() + "</UdIMEI>";
        String s10 = "<UdTel>" + telNo + "</UdTel>";
        String s11 = "<UdCarrierName>" + telephonyManager.getSimOperatorName() + "</UdCarrierName>";
        String s12 = "<UdCurrentCarrierName>" + telephonyManager.getNetworkOperatorName() + "</UdCurrentCarrierName>";
        String s13 = "<UdCarrierDescription>" + "未知" + "</UdCarrierDescription>";
        String s15 = "<UdCurrentMNC>" + telephonyManager.getNetworkOperator() + "</UdCurrentMNC>";
        Point point = getScreenSize(context);
        String s16 = "<UdReverlution>" + point.x + "*" + point.y + "</UdReverlution>";
        String s17 = "<udDeviceTypeId>" + getDevcieName(context)[1] + "</udDeviceTypeId>";
        StringBuffer deviceInfo = new StringBuffer();
        deviceInfo.append(s);
        deviceInfo.append(s1);
        deviceInfo.append(s2);
        deviceInfo.append(s3);
        deviceInfo.append(s4);
        deviceInfo.append(s5);
        deviceInfo.append(s6);
        deviceInfo.append(s7);
        deviceInfo.append(s8);
        deviceInfo.append(s9);
        deviceInfo.append(s10);
        deviceInfo.append(s11);
        deviceInfo.append(s12);
        deviceInfo.append(s13);
        deviceInfo.append(s15);
        deviceInfo.append(s16);
        deviceInfo.append(s17);


        return deviceInfo.toString();
    }


}
