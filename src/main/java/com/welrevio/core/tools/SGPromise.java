/*
 * Implements a single-settlement promise: a value or an SGException is stored once under the
 * object lock, and queued callbacks are then handed either to the main looper or to a shared
 * thread pool, according to the flag each was registered with. Callbacks added after settlement
 * are dispatched at once by addHandle. Chaining methods build a child promise whose executor
 * registers handlers on the parent; then-style methods map the value while rejections pass down
 * unchanged, and only recover-style methods turn a rejection into a value. The when* methods only
 * observe and return the same promise.
 */
package com.welrevio.core.tools;

import android.os.Handler;
import android.os.Looper;

import com.welrevio.core.SGException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SGPromise<T> {
    private static final String TAG = "SGPromise";
    // 主线程 handler 用于 then，catch等回调
    private final static Handler mainHandle = new Handler(Looper.getMainLooper());

    // promise 内部线程池
    private final static ExecutorService promiseThreadPool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());


    // 状态
    private enum State { Pending, Fulfilled, Rejected }
    /**
     * Leaves Pending once, to Fulfilled or Rejected, always inside the object lock, and never goes
     * back.
     */
    private State state = State.Pending;

    /**
     * Set only together with state, so a fulfilled promise may hold null, e.g. from a null
     * response body.
     */
    private T result;
    private SGException exception;
    // 回调相关
    private final List<Item<Callback<T>>> onFulfilledList = new ArrayList<>();
    /**
     * Both lists are emptied on settlement, so the handlers for the outcome that didn't happen are
     * dropped without running.
     */
    private final List<Item<Callback<SGException>>> onRejectedList = new ArrayList<>();
    /**
     * Guards state, result, exception and both handler lists.
     */
    private final Object object = new Object();

    public SGPromise() {}
    /**
     * The executor runs synchronously on the calling thread before the constructor returns; it
     * receives resoleValue and rejectException, and only the first of them called takes effect.
     */
    public SGPromise(Executor<T> executor) {
        if (executor == null) {
            return;
        }
        try {
            executor.run(this::resoleValue, this::rejectException);
        } catch (Throwable e) {
            // A throw from the executor rejects with an SGException built from the message alone,
            // unless the executor had already settled the promise.
            this.rejectException(new SGException(e.getMessage()));
        }
    }

    public void resoleValue(final T data) {
        synchronized (object) {
            // Later resolve or reject calls are ignored, so the first outcome wins.
            if (this.state != State.Pending) {
                return;
            }
            this.state = State.Fulfilled;
            this.result = data;
        }
        // Dispatch is outside the first lock block; resolvePromise takes the lock again to drain
        // the list.
        this.resolvePromise();
    }

    public void rejectException(final SGException e) {
        synchronized (object) {
            if (this.state != State.Pending) {
                return;
            }
            this.state = State.Rejected;
            this.exception = e;
        }
        this.rejectPromise();
    }

    private void resolvePromise() {
        if (this.state != State.Fulfilled) {
            return;
        }
        synchronized (object) {
            // 遍历 然后回调
            final T result = this.result;
            while (onFulfilledList.size()>0){
                // Removing from the front keeps registration order. Main-thread callbacks then run
                // in that order, while pool callbacks may run at the same time and in any order.
                // Callbacks are posted, never run inline, so none runs while the lock is held.
                Item<Callback<T>> item = onFulfilledList.remove(0);
                final Callback<T> callback = item.callback;
                if(item.isMain) {
                    mainHandle.post(() -> callback.accept(result));
                }
                else {
                    // The pool keeps 2 threads and a SynchronousQueue that queues nothing, so a
                    // new thread starts whenever every thread is busy.
                    promiseThreadPool.execute(() -> callback.accept(result));
                }
            }

            onRejectedList.clear();
            onFulfilledList.clear();
        }
    }

    private void rejectPromise() {
        if (this.state != State.Rejected) {
            return;
        }
        synchronized (object) {
            //遍历 然后执行
            final SGException exception = this.exception;

            while (onRejectedList.size()>0) {
                Item<Callback<SGException>> item = onRejectedList.remove(0);
                final Callback<SGException> callback = item.callback;
                if(item.isMain) {
                    mainHandle.post(()->callback.accept(exception));
                }
                else {
                    // submit, unlike execute above, keeps an exception thrown by the callback
                    // inside the returned Future, which nothing reads.
                    promiseThreadPool.submit(()->callback.accept(exception));
                }
            }
            onRejectedList.clear();
            onFulfilledList.clear();
        }
    }

    private <C> void addHandle(boolean isMain,List<Item<C>> handles, C item) {
        synchronized (object) {
            // Adding under the lock and then checking state dispatches a handler exactly once. If
            // settlement came first, the drain below runs it; if settlement comes later, the
            // settling call's drain does, and a second drain finds the list empty.
            handles.add(new Item<>(isMain, item));
        }
        // then
        if (this.state == State.Fulfilled) {
            this.resolvePromise();
        } else if (this.state == State.Rejected) {
            this.rejectPromise();
        }
    }

    public SGPromise<T> whenComplete(Complete<T> complete) {
        if(complete == null) {
            return this;
        }

        // fulfill vale
        Complete<T> sublete = (vale, e) -> {
            try {
                complete.accept(vale, e);
            } catch (Throwable e1) {
                SGLog.error(TAG,"whenComplete err:");
                e1.printStackTrace();
            }
        };
        // Registered on both lists, but settlement clears the other list. So complete runs once on
        // the main thread, with (value, null) or (null, exception), and a throw from it is logged
        // and dropped.
        addHandle(true, onFulfilledList, (v) -> sublete.accept(v, null));
        // rejected exception
        addHandle(true, onRejectedList, (e) -> sublete.accept(null, e));
        return this;
    }

    public SGPromise<T> whenSuccess(Callback<T> call) {
        // An already rejected promise would never call this, so nothing is registered; on a
        // pending promise the handler is cleared if rejection comes.
        if (this.state == State.Rejected || call == null) {
            return this;
        }

        Callback<T> sublete = (vale) -> {
            try {
                call.accept(vale);
            } catch (Throwable e) {
                SGLog.error(TAG,"whenSuccess err:");
                e.printStackTrace();
            }
        };
        // fulfill vale
        addHandle(true, onFulfilledList, sublete);
        return this;
    }

    public SGPromise<T> whenFail(Callback<SGException> call) {
        if (this.state == State.Fulfilled || call == null) {
            return this;
        }

        Callback<SGException> sublete = (e) -> {
            try {
                call.accept(e);
            } catch (Throwable e1) {
                SGLog.error(TAG,"whenFail err:");
                e1.printStackTrace();
            }
        };

        // rejected exception
        addHandle(true, onRejectedList, sublete);
        return this;
    }

    public SGPromise<T> whenCompleteAsync(Complete<T> complete) {
        if(complete == null) {
            return this;
        }

        // fulfill vale
        Complete<T> sublete = (vale, e) -> {
            try {
                complete.accept(vale, e);
            } catch (Throwable e1) {
                SGLog.error(TAG,"whenComplete err:");
                e1.printStackTrace();
            }
        };
        // Same as whenComplete, but the callback runs on a pool thread.
        addHandle(false, onFulfilledList, (v) -> sublete.accept(v, null));
        // rejected exception
        addHandle(false, onRejectedList, (e) -> sublete.accept(null, e));
        return this;
    }

    // then
    public <R> SGPromise<R> then(OnFulfilled<T, R> onFulfilled) {
        // The mapped value is wrapped by resolve() into an already fulfilled promise that the
        // child adopts, e.g. resolve(2).then(v -> v * 3) fulfills the child with 6 on the main
        // thread.
        return this.nextPromise(true, onFulfilled, null);
    }

    public <R> SGPromise<R> thenAsync(OnFulfilled<T, R> onFulfilled) {
        return this.nextPromise(false, onFulfilled, null);
    }

    public SGPromise<T> catchError(OnRejected onRejected) {
        // Nothing is attached when the promise is already fulfilled. Otherwise the identity
        // mapping passes a value through, and onRejected only observes: the child is still
        // rejected with the same exception, so recover is what turns an error into a value.
        return this.state == State.Fulfilled ? this :
                this.nextPromise(true, value -> value, onRejected);
    }

    public SGPromise<T> catchSGExceptionAsync(OnRejected onRejected) {
        return this.state == State.Fulfilled ? this :
                this.nextPromise(false, value -> value, onRejected);
    }

    public <R> SGPromise<R> then(OnFulfilled<T, R> onFulfilled, OnRejected onRejected) {
        return this.nextPromise(true, onFulfilled, onRejected);
    }

    public <R> SGPromise<R> thenAsync(OnFulfilled<T, R> onFulfilled, OnRejected onRejected) {
        return this.nextPromise(false, onFulfilled, onRejected);
    }

    private <R> SGPromise<R> nextPromise(boolean isMain,OnFulfilled<T, R> onFulfilled, OnRejected onRejected) {
        // Wraps a plain mapping function into the promise-returning form nextThenPromise adopts.
        return this.nextThenPromise(isMain, (value) -> resolve(onFulfilled.run(value)), onRejected);
    }

    public <R> SGPromise<R> thenPromise(OnFulfilled<T, SGPromise<R>> onFulfilled) {
        return this.nextThenPromise(true, onFulfilled, null);
    }
    public <R> SGPromise<R> thenPromiseAsync(OnFulfilled<T, SGPromise<R>> onFulfilled) {
        return this.nextThenPromise(false, onFulfilled, null);
    }

    public <R> SGPromise<R> thenPromise(OnFulfilled<T, SGPromise<R>> onFulfilled, OnRejected onRejected) {
        return this.nextThenPromise(true, onFulfilled, onRejected);
    }
    public <R> SGPromise<R> thenPromiseAsync(OnFulfilled<T, SGPromise<R>> onFulfilled, OnRejected onRejected) {
        return this.nextThenPromise(false, onFulfilled, onRejected);
    }

    /**
     * The child's executor runs at once and registers one handler on each of this promise's lists.
     * isMain picks the thread for these handlers and for adopting the inner promise, so a
     * main-thread chain takes one post to run onFulfilled and another to settle the child.
     */
    private <R> SGPromise<R> nextThenPromise(boolean isMain, OnFulfilled<T, SGPromise<R>> onFulfilled, OnRejected onRejected) {
        return new SGPromise<R>((resolve, reject) -> {
            this.addHandle(isMain, this.onFulfilledList, (t) -> {
               try {
                   SGPromise<R> rp = onFulfilled.run(t);
                   // Adopts rp by settling the child when rp settles; a null rp throws here and
                   // rejects the child through the catch.
                   rp.addHandle(isMain, rp.onFulfilledList, resolve);
                   rp.addHandle(isMain, rp.onRejectedList, reject);
               } catch (Throwable e) {
                   // Only an exact SGException logs just its message; any other throwable,
                   // subclasses included, prints a stack trace.
                   if(e.getClass() != SGException.class) {
                       SGLog.warn(TAG,"nextThenPromise onFulfilled err");
                       e.printStackTrace();
                   }
                   else {
                       SGLog.warn(TAG,"nextThenPromise onFulfilled err:" + e.getMessage());
                   }
                   // A throw from onFulfilled rejects the child: an SGException as thrown, with its
                   // code, any other throwable wrapped.
                   reject.accept(e instanceof SGException ? (SGException) e : new SGException(e));
               }
            });

            this.addHandle(isMain, this.onRejectedList, err -> {
                if (onRejected != null) {
                    try {
                        // A throw from onRejected is logged and does not replace the original
                        // error passed on below.
                        onRejected.run(err);
                    } catch (Throwable e) {
                        if(e.getClass() != SGException.class) {
                            SGLog.warn(TAG,"nextThenPromise onRejected err:");
                            e.printStackTrace();
                        }
                        else {
                            SGLog.warn(TAG,"nextThenPromise onRejected err:" + e.getMessage());
                        }
                    }
                }
                // 错误继续传递给下一个 promise
                reject.accept(err);
            });
        });
    }

    public SGPromise<T> recover(OnFulfilled<SGException, T> onRejected) {
        // On rejection the returned value fulfills the child through resolve(), and a throw from
        // onRejected rejects it.
        return this.state == State.Fulfilled ? this :
                this.nextRecoverPromise(true, (value) -> {
                    return resolve(onRejected.run(value));
                });
    }
    public <R> SGPromise<T> recoverAsync(OnFulfilled<SGException, T> onRejected) {
        return this.state == State.Fulfilled ? this :
                this.nextRecoverPromise(false, (err) -> {
                    return  resolve(onRejected.run(err));
                });
    }

    public SGPromise<T> recoverPromise(OnFulfilled<SGException, SGPromise<T>> onRejected) {
        if (this.state == State.Fulfilled) {
            return this;
        }
        return this.nextRecoverPromise(true, onRejected);
    }

    public SGPromise<T> recoverPromiseAsync(OnFulfilled<SGException, SGPromise<T>> onRejected) {
        if (this.state == State.Fulfilled) {
            return this;
        }
        return this.nextRecoverPromise(false, onRejected);
    }

    private SGPromise<T> nextRecoverPromise(boolean isMain, OnFulfilled<SGException, SGPromise<T>> onRejected) {
        if (this.state == State.Fulfilled) {
            return this;
        }
        return new SGPromise<>((resolve, reject) -> {
            // A fulfilled parent passes its value straight to the child.
            this.addHandle(isMain, this.onFulfilledList, resolve);
            this.addHandle(isMain, this.onRejectedList, err -> {
               try {
                    // The recovery promise is adopted as in nextThenPromise, so its own rejection
                    // rejects the child.
                    SGPromise<T> rp = onRejected.run(err);
                    rp.addHandle(isMain, rp.onFulfilledList, resolve);
                    rp.addHandle(isMain, rp.onRejectedList, reject);
                } catch (Throwable e) {
                   if(e.getClass() != SGException.class) {
                       SGLog.warn(TAG,"nextRecoverPromise err:");
                       e.printStackTrace();
                   }
                   else {
                       SGLog.warn(TAG,"nextRecoverPromise err:" + e.getMessage());
                   }
                    reject.accept(e instanceof SGException ? (SGException) e : new SGException(e));
                }
            });
        });
    }

    // auxiliary tools
    // 简单的设计 新建promise 传入 状态设置resloule或执行与之绑定的定时器 等着
    public SGPromise<T> timeout(int timeout) {
        // When pending, the result is a new promise settled by whichever comes first: the parent's
        // outcome or the timer's rejection with code "0".
        if (this.state != State.Pending) {
            return this;
        }
        // 定时器 超过 err回调异常处理
        SGPromise<T> promise = new SGPromise<>();
        // 定时器控制
        SGTimer.setTimeout(() -> {
            // The timer isn't cancelled; if it fires after settlement, the rejection is ignored
            // because only the first outcome counts.
            promise.rejectException(new SGException("0", "timeout"));
        }, timeout);
        // 前期状态转变
        OnFulfilled<T, T> onFulfilled = (value) -> {
            promise.resoleValue(value);
            return value;
        };
        // 异步执行
        this.then(onFulfilled, promise::rejectException);
        return promise;
    }

    // static
    public static <T> SGPromise<T> resolve(T data) {
        // The executor runs synchronously, so the promise comes back already fulfilled and later
        // handlers are dispatched at once.
        return new SGPromise<T>((resolve, reject) -> {
            resolve.accept(data);
        });
    }
    public static <T> SGPromise<T> reject(SGException error) {
        return new SGPromise<T>((resolve, reject) -> {
            reject.accept(error);
        });
    }

    // interface
    // 构建用or状态变更
    public interface Executor<T> {
        /**
         * resolve and reject are the promise's resoleValue and rejectException; after the first
         * call, either has no effect.
         */
        void run(Callback<T> resolve, Callback<SGException> reject);
    }
    // 终点消费
    public interface Callback<T> {
        void accept(T param);
    }

    // 中途失败恢复 设置返回一个data后续继续
    public interface OnFulfilled<T, R> {
        /**
         * May throw SGException, which the chaining code turns into a rejection of the child.
         */
        R run(T param) throws SGException;
    }

    // 最终处理
    public interface OnRejected {
        void run(SGException e);
    }
    // 所有都会执行
    public interface Complete<T> {
        void accept(T data, SGException e);
    }

    // 队列
    private static class Item<I> {
        /**
         * True sends the callback to the main looper, false to the shared thread pool.
         */
        private final boolean isMain;
        private final I callback;
        private Item(boolean isMain, I call){
            this.callback = call;
            this.isMain = isMain;
        }
    }
}
