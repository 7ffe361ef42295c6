/*
 * Constants for the single (1) and double (2) receipt send types.
 */
package com.quaviro.sled.utils;

public class JsonUtil {
    /**
     * 单双回执发送类型
     */
    public static final int SINGLE_RECEIPT_TYPE = 1;
    public static final int DOUBLE_RECEIPT_TYPE = 2;

}
