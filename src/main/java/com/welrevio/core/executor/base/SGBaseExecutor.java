/*
 * Holds a registration-ordered list of Priority items and runs caller-supplied actions over them,
 * either synchronously or through SGPromise chains. Each run first picks its items: a single item
 * when the parameter names a module, otherwise every item with a positive priority, ordered by the
 * ExecuteType. In the sequential forms the action is threaded through the items, each call
 * receiving the value the previous one produced, and the EndType decides when the run stops and
 * whether it ends in a result or an error. Asynchronous runs go one item after another, or all at
 * once when the type is Concurrency.
 */
package com.welrevio.core.executor.base;

import com.welrevio.core.SGException;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 执行器基类，用于处理所有执行器对象
 */
public class SGBaseExecutor<T extends Priority> {

    private static final String TAG = "SGBaseExecutor";
    /**
     * Registration order without duplicates, since register checks contains first; runs work on
     * lists built from it rather than on this list.
     */
    private final ArrayList<T> executorList = new ArrayList<>();

    //根据参数初始化获取模块优先级列表
    private ArrayList<T> trimExecuteItems(ExecuteType type)
    {
        // Builds a new list on each call, so sorting or shuffling never reorders executorList, and
        // items with priority 0 or below are left out. Priorities registered as 3, 0, 5 give 5, 3
        // for ChainFlashback and RegisterFlashback and 3, 5 for ChainSequence; a type with no case
        // here, such as Concurrency, keeps registration order. Sorting is stable, so equal
        // priorities keep registration order.
        ArrayList<T> executeItems = new ArrayList<>();
        for (int i=0;i<executorList.size();i++) {
            T item = executorList.get(i);
            if(item.priority()>0)
            {
                executeItems.add(item);
            }
        }
        //对应激活的顺序plugs
        switch (type)
        {
            case RegisterFlashback:
                Collections.reverse(executeItems);
                break;
            case ChainFlashback:
                Collections.sort(executeItems, new Comparator<T>(){
                    @Override
                    public int compare(T t1, T t2) {
                        return t2.priority() - t1.priority();
                    }
                });
                break;
            case ChainSequence:
                Collections.sort(executeItems, new Comparator<T>(){
                    @Override
                    public int compare(T t1, T t2) {
                        return t1.priority() - t2.priority();
                    }
                });
                break;
            case Random:
                Collections.shuffle(executeItems);
                break;
        }
        return executeItems;
    }

    //执行指定同步方式并获得结果
    private<V> V executeSyncHandle(ArrayList<T> executorList, SyncParam<T,V> param)throws SGException
    {
        // The value starts at the parameter's default and each action returns the value handed to
        // the next item; with All and an action that adds each module name to a list, items a and
        // b turn [] into [a] and then [a, b].
        V value = param.getDefaultValue();
        EndType endType = param.getEndType();
        SyncParam.Handle<T,V> action = param.getHandle();
        // A missing action returns the default before the item list is checked, so even an empty
        // list does not throw.
        if(action==null)
        {
            return value;
        }
        // With no items only All counts as finished; every other EndType reports the empty list as
        // an SGException.
        if(executorList.size()==0)
        {
            //如果列表为空则不进行执行操作
            if(endType==EndType.All) return value; //执行完成
            throw new SGException("no executable objects");
        }
        for (int i=0;i<executorList.size();i++)
        {
            T t = executorList.get(i);

            try {
                value = action.run(t,value);
                //如果处理类型为只需要成功结果，则直接返回正确值
                if(endType==EndType.SuccessAnyOne) return value;
                //如果处理类型为只需要执行一次，则直接返回
                if(endType==EndType.One) return value;
            }catch (Exception e)
            {
                //如果执行结果为全部执行成功，异常或者只执行一个，则直接抛出异常
                if(endType==EndType.One || endType==EndType.AllSuccess || endType==EndType.All)
                {
                    // One and SuccessAnyOne return the first result produced; One, AllSuccess and
                    // All stop at the first exception and rethrow it; FailAnyOne returns the value
                    // built so far; SuccessAnyOne moves on to the next item, so if every item
                    // fails it ends with the untouched default.
                    throw e;
                }else if(endType==EndType.FailAnyOne)
                {
                    //如果只读一个异常，则直接返回默认值
                    return value;
                }
            }
        }
        return value;
    }

    //执行指定模块的异步请求
    private<V> SGPromise<V> executeAsyncHandle(ArrayList<T> executorList, AsyncParam<T,V> param)
    {
        //获取指定模块
        V value = param.getDefaultValue();
        ExecuteType executeType = param.getType();
        EndType endType = param.getEndType();
        AsyncParam.Handle<T,V> action = param.getHandle();
        if(action==null)
        {
            // As in the synchronous form, a missing action resolves with the default, and an empty
            // list resolves only for All.
            return SGPromise.resolve(value);
        }
        if(executorList.size()==0)
        {
            //如果列表为空则不进行执行操作
            if(param.getEndType()==EndType.All) return SGPromise.resolve(value); //执行完成
            return SGPromise.reject(new SGException("no executable objects"));
        }
        if(executeType!=ExecuteType.Concurrency)
        {
            // A fresh ExecutorErr per run collects every failure across the recursive steps of
            // executeAsyncItems.
            ExecutorErr err = new ExecutorErr();
            return executeAsyncItems(executorList,param,err);
        }else {
            //并发执行
            return new SGPromise<>((resolve,reject)->{
                // Every item is started at once with the same starting value; item results are
                // discarded, and each resolve passes that starting value.
                ArrayList<String> messages = new ArrayList<>();
                // Each completion decrements the counter before its EndType check, so a count of
                // zero marks the callback of the last item to finish.
                AtomicInteger atomicInteger = new AtomicInteger(executorList.size());
                for (T t:executorList) {
                    SGPromise.resolve(t)
                            .thenPromise(plug -> action.run(plug,value))
                            .whenComplete((v,e)->{
                                atomicInteger.getAndDecrement();
                                if(e!=null){
                                    SGLog.info(TAG,e.getMessage());
                                    messages.add(e.getMessage());
                                }
                                //根据结束类型处理执行结果
                                switch (endType)
                                {
                                    // FailAnyOne resolves on the first failure and rejects once
                                    // every item has succeeded.
                                    case FailAnyOne:
                                        if(e != null)   //如果处于失败则返回默认值
                                        {
                                            resolve.accept(value);
                                        }else if(atomicInteger.get()==0)
                                        {
                                            reject.accept(new SGException("全部执行成功"));
                                        }
                                        break;
                                    case One:
                                        // One settles on each completion, resolving only while no
                                        // failure has been recorded.
                                        if(messages.size()>0)   //记录中只要有数据时就视为执行错误
                                        {
                                            reject.accept(e);
                                        }else { resolve.accept(value); }
                                        break;
                                    case AllSuccess:
                                        if(e!=null)
                                        {
                                            reject.accept(e);
                                        }else {
                                            if(atomicInteger.get()==0)
                                            {
                                                resolve.accept(value);
                                            }
                                        }
                                        break;
                                    // SuccessAnyOne resolves on a success; when the last item to
                                    // finish fails, it rejects with all recorded messages joined
                                    // by newlines.
                                    case SuccessAnyOne:
                                        if(e==null)
                                        {
                                            resolve.accept(value);
                                        }else if(atomicInteger.get()==0)
                                        {
                                            reject.accept(new SGException(String.join("\n",messages)));
                                        }
                                        break;
                                    case All: //执行完成
                                        // All waits for the last completion: with three items
                                        // where only the second fails with message x, it rejects
                                        // with an SGException whose message is x.
                                        if(atomicInteger.get()==0)
                                        {
                                            if(messages.size()>0)
                                            {
                                                String[] err = messages.toArray(new String[0]);
                                                reject.accept(new SGException(String.join("\n",err)));
                                            }else {
                                                //全部执行成功
                                                resolve.accept(value);
                                            }
                                        }
                                        break;
                                }
                            });
                }
            });
        }
    }

    //执行指定模块的异步请求，并获得指定模块指定异常结果
    private<V> SGPromise<V> executeAsyncItems(ArrayList<T> executorList,AsyncParam<T,V> param, ExecutorErr err) {
        //获取指定模块
        V value = param.getDefaultValue();
        // Runs the items one at a time by recursion: each step takes the front item off the list
        // it receives, so the list is consumed and must not be empty on entry, and the starting
        // value is read from param, which each success updates for the next step.
        ExecuteType executeType = param.getType();
        EndType endType = param.getEndType();
        AsyncParam.Handle<T,V> action = param.getHandle();
        return new SGPromise<>((resolve,reject)->{
            SGPromise.resolve(executorList.remove(0))
                    .thenPromise(plug -> action.run(plug,value))
                    .whenComplete((v,e)->{
                        if(e!=null)
                        {
                            err.addErr(e);
                            // On a failure, FailAnyOne resolves with the value so far, One and
                            // AllSuccess reject with that failure, and All and SuccessAnyOne
                            // continue; a failure on the last item rejects with just that error.
                            if(endType==EndType.FailAnyOne)    //如果只需一个异常，在异常结果时，直接返回正常数据
                            {
                                resolve.accept(value);
                            }else if(endType==EndType.One||endType==EndType.AllSuccess)
                            {
                                reject.accept(e);
                            }else {
                                if(executorList.size()==0)
                                {
                                    reject.accept(e);
                                }else {
                                    // A rejection from the remaining steps is replaced by one
                                    // SGException carrying err.stack(), which by then holds every
                                    // failure of the run.
                                    executeAsyncItems(executorList,param,err)
                                            .whenComplete((result,throwable)->{
                                                if(throwable!=null)
                                                {
                                                    reject.accept(new SGException(err.stack()));
                                                }else {
                                                    resolve.accept(result);
                                                }
                                            });
                                }
                            }
                        }else {
                            param.setDefaultValue(v);      //递归时修改value值
                            // FailAnyOne keeps going after successes and treats a run in which
                            // every item succeeds as an error.
                            if(endType==EndType.FailAnyOne)
                            {
                                //全部执行成功而没有失败时视为错误
                                if(executorList.size()==0) reject.accept(new SGException("全部执行成功"));
                                else executeAsyncItems(executorList,param,err).whenSuccess(resolve).whenFail(reject);
                            }else if(endType==EndType.One || endType==EndType.SuccessAnyOne)
                            {
                                //正确时直接执行完成
                                resolve.accept(v);
                            }else {
                                // Example with All: a succeeds, b fails with x, c succeeds; the
                                // step for c finds the list empty and one recorded error and
                                // rejects with a newline followed by x, and the steps for b and a
                                // pass that same text outward.
                                if(executorList.size()==0)
                                {
                                    if(err.errSize()>0)
                                    {
                                        reject.accept(new SGException(err.stack()));
                                    }else {
                                        resolve.accept(v);
                                    }
                                }else {
                                    executeAsyncItems(executorList,param,err)
                                            .whenComplete((result,throwable)->{
                                                if(throwable!=null)
                                                {
                                                    reject.accept(new SGException(err.stack()));
                                                }else {
                                                    resolve.accept(result);
                                                }
                                            });
                                }
                            }
                        }
                    });
        });
    }

    //注册插件
    public void register(T t)
    {
        // An item already present by equals is ignored, so each appears at most once.
        if(isRegister(t)) return ;
        executorList.add(t);
    }

    //取消注册插件
    public void unRegister(T t)
    {
        executorList.remove(t);
    }

    //检测插件是否被注册
    public boolean isRegister(T t)
    {
        return executorList.contains(t);
    }

    //清除所有注册插件
    public void clear()
    {
        executorList.clear();
    }

    //通过约束条件获取对应的插件
    public T getItem(GetItemParam param)
    {
        // A module name wins over the type: the first registered item with that name is returned,
        // even one whose priority is not positive.
        String _moduleName = param.getModuleName();
        if(_moduleName!=null)
        {
            for (T item:executorList) {
                if(item.moduleName().equals(_moduleName))
                {
                    return item;
                }
            }
            return null;
        }else {
            // Without a name, the first item of the ordered list is returned, or null when no item
            // has a positive priority.
            ArrayList<T> executeItems = trimExecuteItems(param.getType());
            return (executeItems.size()>0)?executeItems.get(0):null;
        }
    }

    //以异步方式获取插件，如果无法获取则return一个错误，可以用于其他异步任务链的顺延使用
    public SGPromise<T> getItemAsync(GetItemParam param)
    {
        // A null from getItem becomes a rejected promise, so the lookup chains like any other
        // async step.
        T item = getItem(param);
        if(item != null)
        {
            return SGPromise.resolve(item);
        }
        return SGPromise.reject(new SGException("no executable objects"));
    }

    //对每个插件执行的处理
    public interface Handle<T>
    {
        void run(T t);
    }

    //并发执行所有插件中指定内容
    public SGPromise<Void> executeConcurrencyAll(Handle<T> handle)
    {
        // Uses EndType.All, so an empty list resolves and every item is attempted; an exception
        // from handle becomes a rejection, and all failure messages are joined into the final
        // SGException.
        return executeAsync(new AsyncParam<T, Void>(ExecuteType.Concurrency)
                .setEndType(EndType.All)
                .setHandle(new AsyncParam.Handle<T, Void>() {
                    @Override
                    public SGPromise<Void> run(T t, Void unused) {
                        try {
                            handle.run(t);
                        } catch (Exception e) {
                            return SGPromise.reject(new SGException(e));
                        }
                        return SGPromise.resolve(null);
                    }
                }));
    }

    //获取所有已注册模块的ModuleName
    public String[] getAllRegisterModuleName() {
        // Every item chosen by executeSync appends its moduleName to one shared list; no items
        // give an empty array because All returns the default on an empty list, and an SGException
        // from the run also leaves the array empty.
        SyncParam<T,ArrayList<String>> param = new SyncParam<T,ArrayList<String>>(EndType.All)
                .setDefaultValue(new ArrayList<>())
                .setHandle((t, v) -> {
                    v.add(t.moduleName());
                    return v;
                });
        String[] res = new String[0];
        try {
            res =  executeSync(param).toArray(res);
        }catch (SGException e) {}
        return res;
    }

    //同步方式执行指定同步方式并获得结果,此方式只适用于IO操作很小的情况，比如变量值的操作
    public<V> V executeSync(SyncParam<T,V> _param) throws SGException
    {
        // The run works on param.copy(), while the module name and type are read from the argument
        // itself.
        SyncParam<T,V> param = _param.copy();
        String _moduleName = _param.getModuleName();
        //采用指定模块，指定优先级的方式获取并进行执行
        if(_moduleName!=null)
        {
            // A named module runs alone, with no priority filter; if none matches, the empty list
            // returns the default for All and throws otherwise.
            T item = this.getItem(new GetItemParam(_moduleName));
            ArrayList<T> items = new ArrayList<>();
            if(item != null)
            {
                items.add(item);
            }
            return executeSyncHandle(items,param);
        }else {
            //采用全体插件执行的方式进行同步执行
            ArrayList<T> executeItems = trimExecuteItems(_param.getType());
            return executeSyncHandle(executeItems,param);
        }
    }

    //执行指定内容，并返回结果
    public<V> V executeSync(SyncParam<T,V> param, V def)
    {
        // Only SGException is turned into def; unchecked exceptions from an action still
        // propagate.
        try {
            return this.executeSync(param);
        } catch (SGException e) {
            return def;
        }
    }

    //执行通用模块动作，以异步指令方式进行插件执行处理
    public<V> SGPromise<V> executeAsync(AsyncParam<T,V> _param)
    {
        AsyncParam<T,V> param = _param.copy();
        String _moduleName = _param.getModuleName();
        //采用指定模块，指定优先级的方式获取并进行执行
        if(_moduleName!=null)
        {
            T item = this.getItem(new GetItemParam(_moduleName));
            ArrayList<T> items = new ArrayList<>();
            if(item != null)
            {
                items.add(item);
            }
            return executeAsyncHandle(items,param);
        }else {
            //采用全体插件执行的方式进行异步执行
            ArrayList<T> executeItems = trimExecuteItems(_param.getType());
            // The item list is built now, but executeAsyncHandle is started from a promise
            // continuation instead of being called directly as in the named-module branch.
            return SGPromise.resolve((V)null)
                    .thenPromise(v -> executeAsyncHandle(executeItems,param));
        }
    }
}
