package com.welrevio.core.executor.ad;

//广告相关的枚举
public class SGAdEnum {

    //广告类型，每种广告对象对应一种
    public enum AdType {
        Video,  //激励视频
        Inter,  //插屏
        Banner  //横幅
    }

    //激励发放的时机
    public enum RewardType {
        show,           //显示时发放
        click,          //点击时发放
        closeNotSkip    //未跳过且关闭时发放
    }

    //广告加载类型
    public enum LoadType {
        preload,    //预加载，播放结束后自动重新加载
        ordinary    //播放时才加载
    }

    /**
     * 广告的播放状态。SGAdObjBase.setCycleType只接受值更大的状态：一次播放按 WaitShow → Showed →
     * Click → Skip → Close 前进；Fail与Close同值，所以任何未结束的状态都能进入Fail，而结束后的
     * 事件都会被丢弃。新的WaitShow值最小，只能从Close或Fail开始。
     */
    public enum AdCycleType {
        WaitShow(0),    //等待显示
        Showed(1),      //已显示
        Click(2),       //已点击
        Skip(3),        //已跳过
        Close(4),       //已关闭
        Fail(4);        //出错

        private final int value;

        AdCycleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
