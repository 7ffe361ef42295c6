package com.evdalix.android.phone.framework.net.util;

/**
 * Data Processor
 * <p/>
 * This Interface standardization is responsible for processing the data functions
 */
public interface DataProcessor {
    /**
     * 读入.
     * <p/>
     * 从给定的String字符串中，读取数据，作相应的解析及处理工作.
     *
     * @param retString The data string will be analyzed and processed
     * @throws ErrorThrowable
     */
    void read(String retString) throws ErrorThrowable;

}
