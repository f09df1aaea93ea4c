/*
 * Synchronous counterpart of AsyncParam: order, end rule, default value, per-plugin handle and
 * module name, with chaining setters and a shallow copy.
 */
package com.welrevio.core.executor.base;

/**
 * 同步执行参数
 */
public class SyncParam<T, V> {
    //指定模块名称，只在此名称中进行执行
    private String moduleName;
    private ExecuteType type = ExecuteType.ChainFlashback;
    /**
     * No default here; the only constructor always sets it.
     */
    private EndType endType;
    private V defaultValue;
    private Handle<T, V> handle;

    public SyncParam(EndType endType) {
        this.endType = endType;
    }

    public SyncParam<T, V> setEndType(EndType endType) {
        this.endType = endType;
        return this;
    }

    public SyncParam<T, V> setHandle(Handle<T, V> handle) {
        this.handle = handle;
        return this;
    }

    public SyncParam<T, V> setDefaultValue(V defaultValue) {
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

    public SyncParam<T, V> copy() {
        // The handle and default value are shared with the original; changes to the settings of
        // one copy do not affect the other.
        SyncParam<T, V> param = new SyncParam<>(endType);
        param.moduleName = moduleName;
        param.type = type;
        param.defaultValue = defaultValue;
        param.handle = handle;
        return param;
    }

    //对每个插件执行的处理，lastValue为上一个插件的结果
    public interface Handle<T, V> {
        /**
         * Returns the value directly; lastValue is the previous plugin's result.
         */
        V run(T item, V lastValue);
    }
}
