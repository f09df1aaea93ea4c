package com.welrevio.core.executor.base;

/**
 * 执行结束方式
 */
public enum EndType {
    //只执行一个
    One,
    //全部执行
    All,
    //全部执行成功
    AllSuccess,
    //任意一个成功
    SuccessAnyOne,
    //任意一个失败
    FailAnyOne
}
