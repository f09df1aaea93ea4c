/*
 * Builder-style settings for one asynchronous run over registered plugins: order, end rule,
 * default value, the per-plugin handle and an optional module name. Each setter returns this so
 * calls chain, and copy gives an independent settings object sharing the same handle.
 */
package com.welrevio.core.executor.base;

import com.welrevio.core.tools.SGPromise;

/**
 * 异步执行参数
 */
public class AsyncParam<T, V> {
    //指定模块名称，只在此名称中进行执行
    private String moduleName;
    /**
     * Defaults are ChainFlashback order and EndType.All; each constructor overrides one of them
     * and keeps the other.
     */
    private ExecuteType type = ExecuteType.ChainFlashback;
    private EndType endType = EndType.All;
    private V defaultValue;
    private Handle<T, V> handle;

    public AsyncParam(EndType endType) {
        // This constructor keeps the default order, ChainFlashback.
        this.endType = endType;
    }

    public AsyncParam(ExecuteType type) {
        this.type = type;
    }

    public AsyncParam<T, V> setEndType(EndType endType) {
        this.endType = endType;
        return this;
    }

    public AsyncParam<T, V> setHandle(Handle<T, V> handle) {
        this.handle = handle;
        return this;
    }

    public AsyncParam<T, V> setDefaultValue(V defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public V getDefaultValue() {
        return defaultValue;
    }

    public EndType getEndType() {
        return endType;
    }

    public ExecuteType getType() {
        return type;
    }

    public Handle<T, V> getHandle() {
        return handle;
    }

    public String getModuleName() {
        return moduleName;
    }

    public AsyncParam<T, V> copy() {
        // The copy is shallow: the handle and the default value are the same objects as in the
        // original.
        AsyncParam<T, V> param = new AsyncParam<>(endType);
        param.moduleName = moduleName;
        param.type = type;
        param.defaultValue = defaultValue;
        param.handle = handle;
        return param;
    }

    //对每个插件执行的异步处理，lastValue为上一个插件的结果
    public interface Handle<T, V> {
        /**
         * Returns a promise, so each plugin's result may arrive later; lastValue is the previous
         * plugin's result.
         */
        SGPromise<V> run(T item, V lastValue);
    }
}
