/*
 * Gives each object an executor runs a default priority of 1 and its simple class name as module
 * name, and either can be overridden.
 */
package com.welrevio.core.module;

/**
 * 执行器中的对象的优先级和模块名
 */
public interface Priority {
    //优先级，只有大于0的对象参与执行
    default int priority() {
        return 1;
    }

    //模块名称
    default String moduleName() {
        return getClass().getSimpleName();
    }
}
