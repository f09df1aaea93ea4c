/*
 * Collects Throwables in the order they are added and joins their messages into one text used as
 * an error description.
 */
package com.welrevio.core.executor.base;

import com.welrevio.core.tools.SGLog;

import java.util.ArrayList;

//执行错误处理类
public class ExecutorErr {

    private final static String TAG = "ExecutorErr";
    //缓存所有的异常信息
    private final ArrayList<Throwable> errStack = new ArrayList<>();

    //获取堆栈大小
    public int errSize()
    {
        return errStack.size();
    }

    //增加一个异常信息
    public void addErr(Throwable throwable)
    {
        errStack.add(throwable);
    }

    public String stack()
    {
        // Each message is prefixed with a newline, so errors with messages a and b give a newline,
        // a, a newline, b; a null message adds the word null, and an empty list gives an empty
        // string.
        String str = "";
        for (Throwable throwable : errStack) {
            try {
                str += "\n" + throwable.getMessage();
            }catch (Throwable e)
            {
                SGLog.warn(TAG,"======== stack err =========");
                e.printStackTrace();
            }
        }
        return str;
    }

    @Override
    public String toString() {
        return  this.stack();
    }
}
