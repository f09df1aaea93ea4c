/*
 * Thin controller over an SGAdDelegate: show, close and cycle registration pass straight to the
 * delegate. connectLastDele links another delegate ahead of this one in a chain.
 */
package com.welrevio.core.executor.ad;

import com.welrevio.core.SGError;
import com.welrevio.core.module.Priority;

//广告控制类，通过广告代理显示、关闭广告并接收回调
public class SGAd {

    //广告代理
    private final SGAdDelegate delegate;

    public SGAd(SGAdDelegate delegate) {
        this.delegate = delegate;
    }

    //注册生命周期回调
    public void registerCycle(Cycle cycle) {
        delegate.registerCycle(cycle);
    }

    //显示广告，显示时发放激励
    public void show(SGAdData data) {
        // The reward type defaults to show, so the reward is paid when the ad is displayed.
        show(data, SGAdEnum.RewardType.show);
    }

    //显示广告，指定激励类型
    public void show(SGAdData data, SGAdEnum.RewardType rewardType) {
        delegate.show(rewardType, data);
    }

    //关闭广告
    public void close() {
        delegate.close();
    }

    /**
     * 把lastDele链接为本广告的上一个代理，本广告的事件会传给它；isBreak为true时断开lastDele与
     * 下一个代理的链接。
     */
    public void connectLastDele(SGAdDelegate lastDele, boolean isBreak) {
        // isBreak true passes null and clears lastDele's next link; false makes this ad's delegate
        // the next one after lastDele.
        lastDele.connectNextDele(isBreak ? null : delegate);
    }

    //广告回调
    public interface Cycle extends Priority {
        default void onShow(SGAdEnum.AdType adType) { }

        default void onClick() { }

        default void onClose() { }

        default void onReward() { }

        default void onError(SGError[] errors) { }

        default void onMessage(String message) { }
    }
}
