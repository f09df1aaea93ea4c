package com.welrevio.core.executor.base;

/**
 * 执行顺序方式
 */
public enum ExecuteType {
    //注册顺序
    RegisterSequence,
    //注册倒序
    RegisterFlashback,
    //优先级升序
    ChainSequence,
    //优先级降序
    ChainFlashback,
    //随机
    Random,
    //并发
    Concurrency
}
