/*
 * Runs one ad slot's whole lifecycle. The constructor picks a load type from the ones the subclass
 * supports and builds a load implementation whose handle calls back into loadAd. It starts that
 * implementation only after initAd reports success. Subclasses report SDK events through the
 * cycle_* methods. Each method checks state, broadcasts to the SGAdCycle listeners in
 * cycleExecutor, and sends statistics. isLoading pairs a load start with its end, and cycleType
 * gates show events. createSGAd hands out SGAd objects whose show waits for loadPromise, registers
 * a per-show listener, then calls playAd.
 */
package com.welrevio.core.module;

import com.welrevio.core.SGError;
import com.welrevio.core.SGException;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.SGStatisticsExecutor;
import com.welrevio.core.executor.ad.SGAd;
import com.welrevio.core.executor.ad.SGAdCycle;
import com.welrevio.core.executor.ad.SGAdData;
import com.welrevio.core.executor.ad.SGAdDelegate;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.executor.ad.SGAdLoadImp;
import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 广告对象基类,管理广告生命周期
 */
public abstract class SGAdObjBase {

    /**
     * Log tag used by every lifecycle log line in this class.
     */
    private static final String TAG = "SGAdObjBase";

    /**
     * 初始化失败
     */
    private SGException initErr;

    /**
     * 模块Base类
     */
    public final SGAdBase supAdBase;

    /**
     * 当前广告加载类型
     */
    public final SGAdEnum.LoadType loadType;

    /**
     * 广告加载实现
     */
    public final SGAdLoadImp.Base loadImp;

    /**
     * 广告唯一标识
     */
    public final String arg;

    /**
     * 当前的广告状态
     */
    private SGAdEnum.AdCycleType cycleType = SGAdEnum.AdCycleType.Close;

    /**
     * 是否在加载中
     */
    private boolean isLoading;

    /**
     * 已注册生命周期 Executor
     */
    private final SGBaseExecutor<SGAdCycle> cycleExecutor;

    /**
     * 开始加载时间
     */
    private long startLoadTime;

    /**
     * @param arg       广告唯一标识
     * @param supAdBase 模块Base类
     * @param loadType  加载类型
     */
    protected SGAdObjBase(String arg, SGAdBase supAdBase, SGAdEnum.LoadType loadType) {
        // The executor is created first because the load handle and the init callback can run
        // during this constructor, and both reach cycleExecutor through cycle_startLoad and
        // registerCycle.
        this.cycleExecutor = new SGBaseExecutor<>();
        this.isLoading = false;
        this.startLoadTime = 0;

        this.arg = arg;
        this.supAdBase = supAdBase;

        //选择支持的加载类型,不支持时取第一个支持的类型
        Set<SGAdEnum.LoadType> typeSet = new HashSet<>(Arrays.asList(this.getSupportLoadTypes()));
        // getSupportLoadTypes runs before the subclass constructor body, so it sees subclass
        // fields at their default values. Example: a request for ordinary when only {preload} is
        // supported skips both branches and takes preload from index 0.
        if (typeSet.contains(SGAdEnum.LoadType.preload) && loadType == SGAdEnum.LoadType.preload) {
            this.loadType = SGAdEnum.LoadType.preload;
        } else if (typeSet.contains(SGAdEnum.LoadType.ordinary) && loadType == SGAdEnum.LoadType.ordinary) {
            this.loadType = SGAdEnum.LoadType.ordinary;
        } else {
            // getSupportLoadTypes must return at least one type, or indexing [0] throws
            // ArrayIndexOutOfBoundsException.
            this.loadType = this.getSupportLoadTypes()[0];
        }

        // The handle is the loadImp's only way back into this object. Its loadAd call goes through
        // the isLoading guard and the start bookkeeping before reaching the subclass loadAd.
        this.loadImp = SGAdLoadImp.getLoadBase(this.loadType, new SGAdLoadImp.Handle() {
            @Override
            public void loadAd() {
                // A load already in flight is not started twice. isLoading clears only when the
                // subclass reports cycle_loadSuccess or cycle_loadFailed.
                if (isLoading) {
                    return;
                }
                // The start is marked before the subclass loads. If the subclass reports a result
                // synchronously, isLoading is already true, so the result is not dropped by the
                // guard in cycle_loadSuccess or cycle_loadFailed.
                cycle_startLoad();
                SGAdObjBase.this.loadAd();
            }

            @Override
            public void registerCycle(SGAdCycle cycle) {
                // Lets the load implementation receive the same load and show events as every
                // other listener.
                cycleExecutor.register(cycle);
            }

            @Override
            public void removeCycle(SGAdCycle cycle) {
                cycleExecutor.unRegister(cycle);
            }
        });

        // On failure loadImp.startWork is never called, and the stored initErr makes every later
        // show fail at once.
        this.initAd(new SGModuleBase.Listener() {
            @Override
            public void onInitSuccess() {
                SGAdObjBase.this.loadImp.startWork();
            }

            @Override
            public void onInitFail(SGException e) {
                SGAdObjBase.this.initErr = e;
            }
        });
    }

    //****************************抽象方法****************************//

    /**
     * 广告加载
     */
    protected abstract void loadAd();

    /**
     * 播放广告
     *
     * @param data 广告表现参数
     */
    protected abstract void playAd(SGAdData data);

    /**
     * 关闭广告
     */
    protected abstract void closeAd();

    /**
     * 依赖模块初始化
     *
     * @param listener 初始化依赖回调
     */
    protected abstract void initAd(SGModuleBase.Listener listener);

    /**
     * 获取广告类型
     */
    public abstract SGAdEnum.AdType getAdType();

    /**
     * 获取当前广告支持的加载类型
     */
    protected abstract SGAdEnum.LoadType[] getSupportLoadTypes();

    //****************************抽象方法结束****************************//

    /**
     * 获取当前广告名字
     */
    private String getTrimAdName() {
        // getMethod finds the public static getAdName on the runtime class, and invoke(null) suits
        // a static method. If the subclass declares none, the base version throws, invoke wraps
        // that, and the catch falls back to the class name.
        String trimAdName;
        try {
            trimAdName = (String) this.getClass().getMethod("getAdName").invoke(null);
        } catch (Exception e) {
            trimAdName = this.getClass().getName();
        }
        return trimAdName;
    }

    /**
     * 获取广告名称
     */
    public static String getAdName() throws SGException {
        // Throws so that subclasses without their own getAdName get the class-name fallback in
        // getTrimAdName.
        throw new SGException("0", "subClass not Override getAdName");
    }

    /**
     * 更新当前广告的状态
     *
     * @param cycleType 新的广告状态
     * @return 是否更新成功
     */
    private boolean setCycleType(SGAdEnum.AdCycleType cycleType) {
        //大于当前状态
        int currStatusValue = this.cycleType.getValue();
        // State only moves to a higher getValue(). Re-sending the current state returns false, so
        // a duplicate event is rejected and only logged as a warning.
        if (cycleType.getValue() > currStatusValue) {
            this.cycleType = cycleType;
            return true;
        }

        //当前状态为关闭或者错误
        if (this.cycleType == SGAdEnum.AdCycleType.Close || this.cycleType == SGAdEnum.AdCycleType.Fail) {
            // The one backward move allowed: Close or Fail may return to WaitShow, so a finished
            // or failed slot can be shown again.
            if (cycleType == SGAdEnum.AdCycleType.WaitShow) {
                this.cycleType = cycleType;
                return true;
            }
        }

        return false;
    }

    /**
     * 广告开始加载
     */
    private void cycle_startLoad() {
        // isLoading is set before listeners run, so any loadAd request they trigger through the
        // handle is ignored.
        this.isLoading = true;
        SGLog.info(TAG, getTrimAdName() + ".cycle_startLoad.arg:" + this.arg);
        this.cycleExecutor.executeConcurrencyAll(SGAdCycle::on_adCycle_startLoad);
        // Base time for the loadTime value reported when the load ends.
        this.startLoadTime = SGTools.getCurrentTime();

        this.statistAdEvent(Statist.AdEventType.Ads_Request, "ads_request", null);
    }

    /**
     * 广告加载成功
     */
    protected void cycle_loadSuccess() {
        // Drops a success with no matching start, such as a duplicate SDK callback, so loadTime is
        // never computed from a stale start.
        if (this.isLoading == false) {
            return;
        }
        this.isLoading = false;
        SGLog.info(TAG, getTrimAdName() + ".cycle_loadSuccess.arg:" + this.arg);
        this.cycleExecutor.executeConcurrencyAll(SGAdCycle::on_adCycle_loadSuccess);

        //上报Ads_Loaded
        this.statistAdEvent(Statist.AdEventType.Ads_Loaded, "ads_request", new Statist.EventData[]{
                new Statist.EventData("result", "success"),
                new Statist.EventData("loadTime", SGTools.getCurrentTime() - this.startLoadTime),
        });
    }

    /**
     * 广告加载失败
     */
    protected void cycle_loadFailed(SGError e) {
        // Same pairing rule as success. e is read for errMsg, so it must not be null.
        if (this.isLoading == false) {
            return;
        }
        this.isLoading = false;
        SGLog.info(TAG, getTrimAdName() + ".cycle_loadFailed.arg:" + this.arg + " err:" + e.errMsg);
        this.cycleExecutor.executeConcurrencyAll(cycle -> cycle.on_adCycle_loadFailed(e));

        //上报Ads_Loaded
        this.statistAdEvent(Statist.AdEventType.Ads_Loaded, "ads_request", new Statist.EventData[]{
                new Statist.EventData("result", "fail"),
                new Statist.EventData("loadTime", SGTools.getCurrentTime() - this.startLoadTime),
        });
    }

    /**
     * 广告展示成功
     *
     * @param param 包含参数
     */
    protected void cycle_showSuccess(SGAdCycle.ShowParam param) {
        // Accepted only when Showed ranks above the current state. Otherwise listeners are not
        // told and the event is only logged.
        if (this.setCycleType(SGAdEnum.AdCycleType.Showed)) {
            SGLog.info(TAG, getTrimAdName() + ".cycle_showSuccess.arg:" + this.arg);
            this.cycleExecutor.executeConcurrencyAll(cycle -> cycle.on_adCycle_showSuccess(param));
        } else {
            SGLog.warn(TAG, getTrimAdName() + ".cycle_showSuccess.arg:" + this.arg + " :cycleType:" + this.cycleType);
        }
    }

    /**
     * 广告展示失败
     *
     * @param e 失败信息
     */
    protected void cycle_showFailed(SGError e) {
        // Failure is gated the same way, and an accepted Fail lets a later show pass
        // setCycleType(WaitShow).
        if (this.setCycleType(SGAdEnum.AdCycleType.Fail)) {
            SGLog.info(TAG, getTrimAdName() + ".cycle_showFailed.arg:" + this.arg + " err:" + e.errMsg);
            this.cycleExecutor.executeConcurrencyAll(cycle -> cycle.on_adCycle_showFailed(e));
        } else {
            SGLog.warn(TAG, getTrimAdName() + ".cycle_showFailed.arg:" + this.arg + " :cycleType:" + this.cycleType);
        }
    }

    /**
     * 广告被点击
     */
    protected void cycle_didClicked() {
        if (this.setCycleType(SGAdEnum.AdCycleType.Click)) {
            SGLog.info(TAG, getTrimAdName() + ".cycle_didClicked.arg:" + this.arg);
            this.cycleExecutor.executeConcurrencyAll(SGAdCycle::on_adCycle_didClicked);
        } else {
            SGLog.warn(TAG, getTrimAdName() + ".cycle_didClicked.arg:" + this.arg + " cycleType:" + this.cycleType);
        }
    }

    /**
     * 跳过广告
     */
    protected void cycle_didSkip() {
        if (this.setCycleType(SGAdEnum.AdCycleType.Skip)) {
            SGLog.info(TAG, getTrimAdName() + ".cycle_didSkip.arg:" + this.arg);
            this.cycleExecutor.executeConcurrencyAll(SGAdCycle::on_adCycle_didSkip);
        } else {
            SGLog.warn(TAG, getTrimAdName() + ".cycle_didSkip.arg:" + this.arg + " cycleType:" + this.cycleType);
        }
    }

    /**
     * 广告关闭
     */
    protected void cycle_didClosed(SGAdCycle.CloseParam param) {
        // Close is also the initial state, so it is accepted only when it ranks above the state
        // the slot has reached.
        if (this.setCycleType(SGAdEnum.AdCycleType.Close)) {
            SGLog.info(TAG, getTrimAdName() + ".cycle_didClosed.arg:" + this.arg);
            this.cycleExecutor.executeConcurrencyAll(cycle -> cycle.on_adCycle_didClosed(param));
        } else {
            SGLog.warn(TAG, getTrimAdName() + ".cycle_didClosed.arg:" + this.arg + " cycleType:" + this.cycleType);
        }
    }

    /**
     * 广告付费
     *
     * @param paidParam 广告付费参数
     */
    protected void cycle_AdPaid(SGAdCycle.AdPaidParam paidParam) {
        // Not gated by cycleType or isLoading; each paid callback is broadcast, and the per-show
        // listener turns it into a revenue event.
        SGLog.info(TAG, getTrimAdName() + ".cycle_AdPaid.arg:" + this.arg);
        this.cycleExecutor.executeConcurrencyAll(cycle -> cycle.on_adCycle_adPaid(paidParam));
    }

    /**
     * 显示广告
     *
     * @param dele    广告委托
     * @param adData  广告展示参数
     */
    private void showAd(SGAdDelegate dele, SGAdData adData) {
        // Registered before playAd, so callbacks that playAd fires synchronously still reach this
        // delegate. It removes itself on show failure or close.
        this.cycleExecutor.register(new SGAdCycle() {
            @Override
            public void on_adCycle_showSuccess(ShowParam param) {
                dele.setShowed(true, getAdType());

                //发送Ads_Show事件
                String network = param.adSource;
                // A null or empty ad source is reported as "unknown" so the network field is never
                // blank.
                if (param.adSource == null || param.adSource.isEmpty()) {
                    network = "unknown";
                }
                statistAdEvent(Statist.AdEventType.Ads_Show, adData.adLocation, new Statist.EventData[]{
                        new Statist.EventData("network", network),
                });
            }

            @Override
            public void on_adCycle_showFailed(SGError e) {
                dele.setFail(true, e);
                // Only this show's listener is removed. Listeners added through the load handle
                // stay registered.
                SGAdObjBase.this.cycleExecutor.unRegister(this);
            }

            @Override
            public void on_adCycle_didClicked() {
                dele.setClicked(true);
            }

            @Override
            public void on_adCycle_didSkip() {
                dele.setSkiped(true);
            }

            @Override
            public void on_adCycle_didClosed(CloseParam param) {
                dele.setClosed(true);
                SGAdObjBase.this.cycleExecutor.unRegister(this);

                //发送Ads_Complete事件
                String network = param.adSource;
                if (param.adSource == null || param.adSource.isEmpty()) {
                    network = "unknown";
                }
                statistAdEvent(Statist.AdEventType.Ads_Complete, adData.adLocation, new Statist.EventData[]{
                        new Statist.EventData("network", network),
                });
            }

            @Override
            public void on_adCycle_adPaid(AdPaidParam paidParam) {
                SGAdObjBase.this.statistAdRevenueEvent(paidParam);
            }
        });

        this.playAd(adData);
    }

    /**
     * Every ad event carries adType, arg and adName first, then any extras. Load events pass
     * "ads_request" as the location, and show events pass the caller's adData.adLocation.
     */
    private void statistAdEvent(Statist.AdEventType adEventType,String adLocation,Statist.EventData[] eventDatas){
        List<Statist.EventData> datas = new ArrayList<>();
        datas.add(new Statist.EventData("adType", this.getAdType().toString()));
        datas.add(new Statist.EventData("arg", this.arg));
        datas.add(new Statist.EventData("adName", this.getTrimAdName()));

        //拼接自定义数据
        if (eventDatas != null && eventDatas.length > 0){
            datas.addAll(Arrays.asList(eventDatas));
        }

        Statist.EventAd eventAd = new Statist.EventAd();
        eventAd.adEventType = adEventType;
        eventAd.adLocation = adLocation;
        // Converts the combined list to the array form the statistics event expects; an empty
        // extras array adds nothing.
        eventAd.eventDatas = datas.toArray(new Statist.EventData[0]);
        SGStatisticsExecutor.event_ad(eventAd);
    }

    /**
     * The revenue channel is the owning module's name, taken from supAdBase.
     */
    private void statistAdRevenueEvent(SGAdCycle.AdPaidParam paidParam){
        Statist.EventAdRevenue eventAdRevenue = new Statist.EventAdRevenue();
        eventAdRevenue.channel = this.supAdBase.moduleName();
        eventAdRevenue.arg = this.arg;
        eventAdRevenue.adType = this.getAdType();
        eventAdRevenue.paidParam = paidParam;
        SGStatisticsExecutor.event_adRevenue(eventAdRevenue);
    }

    /**
     * 当前是否加载好可以播放显示
     *
     * @return bool
     */
    public final boolean isReady() {
        // Readiness comes from the load implementation, not from cycleType.
        return this.loadImp.isReady();
    }

    /**
     * 创建广告控制类
     *
     * @return 广告控制类
     */
    public final SGAd createSGAd() {
        // Every SGAd made here shares this object's cycleType, so only one show runs at a time
        // across all of them.
        SGAdDelegate adDele = new SGAdDelegate(new SGAdDelegate.Handle() {
            @Override
            public void show(SGAdDelegate dele, SGAdData adData) {
                // An init failure is reported before any state change, so it never moves
                // cycleType.
                if (SGAdObjBase.this.initErr != null) {
                    dele.setFail(true, initErr.getError());
                    return;
                }
                // Succeeds from Close or Fail, or when WaitShow ranks above the current state.
                // Otherwise the caller gets the "in progress" error without touching the load.
                if (!SGAdObjBase.this.setCycleType(SGAdEnum.AdCycleType.WaitShow)) {
                    dele.setFail(true, new SGError("广告正在播放中..."));
                    return;
                }

                // Show waits until the load resolves. cycleType is then written directly, since
                // setCycleType would reject WaitShow after the earlier call already set it.
                SGAdObjBase.this.loadImp.loadPromise().then(v -> {
                    SGAdObjBase.this.cycleType = SGAdEnum.AdCycleType.WaitShow;
                    SGAdObjBase.this.showAd(dele, adData);
                    return null;
                }).catchError(e -> {
                    // Marking Fail lets the next show call pass the WaitShow check again.
                    SGAdObjBase.this.setCycleType(SGAdEnum.AdCycleType.Fail);
                    dele.setFail(true, e.getError());
                });
            }

            @Override
            public boolean isReady(SGAdDelegate dele) {
                return SGAdObjBase.this.loadImp.isReady();
            }

            @Override
            public void close(SGAdDelegate dele) {
                // Only asks the subclass to close. State and listeners change when the subclass
                // later reports cycle_didClosed.
                SGAdObjBase.this.closeAd();
            }
        });

        return new SGAd(adDele);
    }

}
