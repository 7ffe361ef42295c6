package me.zalnelix.core.storage;

import java.io.File;
import java.util.Set;

/**
 * 本地持久化接口
 */
public interface Storage {

    /**
     * 获取版本号
     * @return 版本号
     */
    int getVersion();

    /**
     * 判断本地存储是否含有某个键值
     * @param key 键值
     * @return 是否含有
     */
    boolean has(String key);

    /**
     * 根据键值获取值
     * @param key 键值
     * @return 值
     */
    String get(String key);

    /**
     * 存入键值对
     * @param key 键值
     * @param value 值
     * @return true : 成功， false : 失败
     */
    boolean put(String key, String value);

    /**
     * 追加键值对
     * @param key 键值
     * @param value 值
     * @return true : 成功， false : 失败
     */
    boolean append(String key, String value);

    /**
     * 获取所有键值
     * @return 键值列表
     */
    Set<String> getKeys();

    /**
     * 清空本地存储内容
     */
    void clear();

    /**
     * 创建备份
     * @param name 文件名
     */
    void backup(String name);

    /**
     * 恢复备份
     * @param name 文件名
     */
    void recover(String name);

    /**
     * 值修改
     * @param oldName 老键值
     * @param newName 新键值
     * @return true : 成功， false : 失败
     */
    boolean rename(String oldName, String newName);

    /**
     * 获取指定键值大小
     * @param name 键值
     * @return 大小
     */
    long size(String name);

    /**
     * 根据键值删除
     * @param key 键值
     * @return true : 成功， false : 失败
     */
    boolean delete(String key);

    /**
     * 删除备份
     * @param name 文件名
     * @return true : 成功， false : 失败
     */
    boolean removeBackup(String name);

    /**
     * 获取存储目录，用于其它操作
     * @return 存储目录
     */
    File getStorageDir();
}
