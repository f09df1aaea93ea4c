/*
 * Carries the filter for SGBaseExecutor.getItem: a module name, which when set selects by name and
 * makes the type irrelevant, otherwise an ExecuteType ordering that defaults to ChainFlashback.
 */
package com.welrevio.core.executor.base;

/**
 * 获取执行器中的对象时使用的参数，用于处理复杂的获取环境
 */
public class GetItemParam<T> {
    //指定模块名称，只在此名称中进行获取
    private String moduleName;
    //指定模块获取的优先级
    private ExecuteType type = ExecuteType.ChainFlashback;


    public GetItemParam(ExecuteType type)
    {
        this.type = type;
    }

    public GetItemParam(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public GetItemParam(String moduleName,ExecuteType type)
    {
        this.moduleName = moduleName;
        this.type = type;
    }

    public String getModuleName() {
        return moduleName;
    }

    public ExecuteType getType() {
        return type;
    }


    /**
     * Setters return this so they can be chained after a constructor.
     */
    public GetItemParam setModuleName(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    public GetItemParam setType(ExecuteType type) {
        this.type = type;
        return this;
    }
}
