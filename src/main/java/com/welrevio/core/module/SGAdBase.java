package com.welrevio.core.module;

/**
 * 广告模块基类
 */
public abstract class SGAdBase extends SGModuleBase {
    /**
     * 获取模块提供的所有广告对象类型
     */
    public abstract Class<? extends SGAdObjBase>[] getAllAdObjectClass();
}
