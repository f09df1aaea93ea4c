package com.welrevio.core.executor.ad;

//广告表现参数，随播放传给广告对象
public class SGAdData {
    //广告位置，用于统计
    public String adLocation;
}
