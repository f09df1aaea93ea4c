/*
 * Listener for an ad object's lifecycle. Every step has an empty default, so implementers override
 * only the steps they need. Three small parameter classes carry the ad source for show and close,
 * and the revenue details for paid events.
 */
package com.welrevio.core.executor.ad;

import com.welrevio.core.SGError;
import com.welrevio.core.module.Priority;

import java.util.Map;

//广告对象的生命周期回调，由SGAdObjBase通知
public interface SGAdCycle extends Priority {

    //开始加载
    default void on_adCycle_startLoad() { }

    //加载成功
    default void on_adCycle_loadSuccess() { }

    //加载失败
    default void on_adCycle_loadFailed(SGError e) { }

    //显示成功
    default void on_adCycle_showSuccess(ShowParam param) { }

    //显示失败
    default void on_adCycle_showFailed(SGError e) { }

    //被点击
    default void on_adCycle_didClicked() { }

    //被跳过
    default void on_adCycle_didSkip() { }

    //已关闭
    default void on_adCycle_didClosed(CloseParam param) { }

    //产生收益
    default void on_adCycle_adPaid(AdPaidParam param) { }

    //显示参数
    class ShowParam {
        //展示广告的广告源
        public String adSource;

        public ShowParam(String adSource) {
            this.adSource = adSource;
        }
    }

    //关闭参数
    class CloseParam {
        //展示广告的广告源
        public String adSource;

        public CloseParam(String adSource) {
            this.adSource = adSource;
        }
    }

    //收益参数
    class AdPaidParam {
        /**
         * Amount in currency units, not micros; AdmobAdObj divides AdMob's micros by one million
         * before building this.
         */
        public double price;        //收益金额
        public String currency;     //货币代码
        public String adSource;     //广告源
        /**
         * Untyped map of network-specific extras; AdmobAdObj puts the ad unit id under "adUnitId".
         */
        public Map content;         //渠道的其他数据

        public AdPaidParam(double price, String currency, String adSource, Map content) {
            this.price = price;
            this.currency = currency;
            this.adSource = adSource;
            this.content = content;
        }
    }
}
