/*
 * Gives one random id per install, cached in memory and kept in SGStorageExecutor under a fixed
 * key, so later launches read the same id.
 */
package com.welrevio.core.executor;

import java.util.UUID;

//用户执行器,提供设备上的用户唯一id
public class SGUserExecutor {
    private static final String UUID_KEY = "SGUserExecutor.uuid";
    private static final SGUserExecutor instance = new SGUserExecutor();

    private String uuid = null;

    private SGUserExecutor() {
    }

    //首次使用时生成随机id并存储，之后的启动都从存储中读取同一个id
    private String loadUUID() {
        // Lookup order is memory, then storage, then a new id. For example, on first launch both
        // are null, so a new UUID is made and stored; a later launch finds it in storage.
        if (uuid == null) {
            uuid = SGStorageExecutor.getStorage(UUID_KEY);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SGStorageExecutor.setStorage(UUID_KEY, uuid);
            }
        }
        return uuid;
    }

    public static String getUUID() {
        return instance.loadUUID();
    }
}
