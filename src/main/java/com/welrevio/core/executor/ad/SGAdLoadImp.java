/*
 * Drives loading for an ad object through its Handle. getLoadBase picks preload or ordinary
 * behaviour, and both track isLoaded and an in-flight promise from cycle events. A permanent
 * listener registered in the constructor marks the ad used on show and ends the show on close or
 * show failure. Each load adds a one-shot listener, then calls loadAd. Preload loads at startWork
 * and after each show ends, and retries 10 seconds after a failure; ordinary loads only when
 * loadPromise is called.
 */
package com.welrevio.core.executor.ad;

import com.welrevio.core.SGError;
import com.welrevio.core.SGException;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;
import com.welrevio.core.tools.SGTimer;

/**
 * 广告加载实现。加载结果通过注册在广告对象上的生命周期得知。
 */
public class SGAdLoadImp {

    private static final String TAG = "SGAdLoadImp";

    //预加载失败后再次加载的间隔(毫秒)
    private static final long RETRY_DELAY = 10000;

    //根据加载类型获取加载实现
    public static Base getLoadBase(SGAdEnum.LoadType loadType, Handle handle) {
        // Any other value, including null, gets ordinary loading.
        if (loadType == SGAdEnum.LoadType.preload) {
            return new PreloadBase(handle);
        }
        return new OrdinaryBase(handle);
    }

    //加载实现的使用者(广告对象)需要实现此接口
    public interface Handle {
        //执行一次广告加载
        void loadAd();

        //注册生命周期回调
        void registerCycle(SGAdCycle cycle);

        //删除生命周期回调
        void removeCycle(SGAdCycle cycle);
    }

    //加载实现
    public interface Base {
        //广告对象初始化完成后开始工作
        void startWork();

        //已加载且尚未显示
        boolean isReady();

        //已加载好时立即完成，否则在加载成功时完成，加载失败时以加载错误拒绝
        SGPromise<Void> loadPromise();
    }

    /**
     * Shared state: isLoaded is true between a load success and the next show, and loading holds
     * the single in-flight promise.
     */
    private static abstract class LoadBase implements Base {
        protected final Handle handle;
        //已加载且尚未显示
        protected boolean isLoaded = false;
        //进行中的加载
        protected SGPromise<Void> loading = null;

        LoadBase(Handle handle) {
            this.handle = handle;
            // A show uses up the loaded ad.
            handle.registerCycle(new SGAdCycle() {
                @Override
                public void on_adCycle_showSuccess(ShowParam param) {
                    // A successful show uses up the ad, but no reload starts until the show ends.
                    isLoaded = false;
                }

                @Override
                public void on_adCycle_showFailed(SGError e) {
                    // A failed show also uses up the ad and ends the show at once, since no close
                    // event will follow.
                    isLoaded = false;
                    onShowEnd();
                }

                @Override
                public void on_adCycle_didClosed(CloseParam param) {
                    onShowEnd();
                }
            });
        }

        //一次显示结束(关闭或显示失败)
        protected void onShowEnd() {
            SGLog.info(TAG, "onShowEnd: the next show loads again");
        }

        @Override
        public boolean isReady() {
            return isLoaded;
        }

        /**
         * 发起一次加载；加载中时返回进行中的加载。结果由只用一次的生命周期回调得到。
         */
        protected SGPromise<Void> load() {
            // Concurrent callers share one in-flight load instead of starting a second loadAd.
            if (loading != null) {
                return loading;
            }
            SGPromise<Void> promise = new SGPromise<>();
            loading = promise;
            // The one-shot listener removes itself on either outcome, so listeners do not pile up
            // across loads.
            handle.registerCycle(new SGAdCycle() {
                @Override
                public void on_adCycle_loadSuccess() {
                    handle.removeCycle(this);
                    // loading is cleared before the promise settles so a callback chained on it
                    // can start a new load.
                    loading = null;
                    isLoaded = true;
                    promise.resoleValue(null);
                }

                @Override
                public void on_adCycle_loadFailed(SGError e) {
                    handle.removeCycle(this);
                    loading = null;
                    // The SGError is wrapped in an SGException, so the promise rejects with an
                    // exception that carries the load error.
                    promise.rejectException(new SGException(e));
                }
            });
            // The listener is registered before loadAd, so a result that arrives at once is still
            // caught.
            handle.loadAd();
            return promise;
        }
    }

    //预加载：开始工作时加载，每次显示结束后重新加载，加载失败后延时重试
    private static class PreloadBase extends LoadBase {
        //重试定时器
        private String retryTimer = null;

        PreloadBase(Handle handle) {
            super(handle);
        }

        @Override
        public void startWork() {
            // Preloading starts once the ad object has finished initialising.
            preload();
        }

        @Override
        protected void onShowEnd() {
            // After a close or a failed show, isLoaded is false, so a new load begins for the next
            // show.
            preload();
        }

        @Override
        public SGPromise<Void> loadPromise() {
            if (isLoaded) {
                return SGPromise.resolve(null);
            }
            // A pending retry is brought forward: the load starts now.
            preload();
            return load();
        }

        private void preload() {
            // Clearing the timer on every entry keeps at most one pending retry.
            SGTimer.clearTimer(retryTimer);
            retryTimer = null;
            // Nothing to do while an ad is ready or a load is already running.
            if (isLoaded || loading != null) {
                return;
            }
            load().catchError(e -> {
                SGLog.info(TAG, "preload err:" + e.getMessage() + " retry in " + RETRY_DELAY + "ms");
                // For example, a load failing at 0 ms retries at 10000 ms; if that fails too, the
                // next retry is at 20000 ms, and so on until one succeeds.
                retryTimer = SGTimer.setTimeout(this::preload, RETRY_DELAY);
            });
        }
    }

    //普通加载：需要显示(loadPromise)时才加载
    private static class OrdinaryBase extends LoadBase {

        OrdinaryBase(Handle handle) {
            super(handle);
        }

        @Override
        public void startWork() {
            // Nothing loads up front; the first load waits for loadPromise.
            SGLog.info(TAG, "ordinary: loads when a show asks");
        }

        @Override
        public SGPromise<Void> loadPromise() {
            if (isLoaded) {
                return SGPromise.resolve(null);
            }
            // When no ad is ready, each call joins the in-flight load or starts a new one.
            return load();
        }
    }
}
