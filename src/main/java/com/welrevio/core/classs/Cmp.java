/*
 * Holds the outcome of the user's privacy consent: whether GDPR applies, plus three TCF purpose
 * grants. The constructor sets all three grants to one value, mutableCopy builds an independent
 * copy, and toString lists every field for comparison.
 */
package com.welrevio.core.classs;

/**
 * 用户隐私授权(CMP)的事务类
 */
public class Cmp {
    /**
     * 用户隐私授权结果
     */
    public static class Authority {
        //是否处于欧洲经济区(GDPR适用)
        public boolean isEEA;
        //创建个性化广告的用户画像(TCF目的3)
        public boolean createProfilesForPersonalisedAdvertising;
        //使用用户画像选择个性化广告(TCF目的4)
        public boolean useProfilesToSelectPersonalisedAdvertising;
        //衡量广告效果(TCF目的7)
        public boolean measureAdvertisingPerformance;

        /**
         * 所有授权项都设为 grant，isEEA 保持 false
         */
        public Authority(boolean grant) {
            // isEEA is not set here, so it keeps the boolean default false.
            this.createProfilesForPersonalisedAdvertising = grant;
            this.useProfilesToSelectPersonalisedAdvertising = grant;
            this.measureAdvertisingPerformance = grant;
        }

        public Authority mutableCopy() {
            // The copy starts from all grants false and then takes every field from this object,
            // so later edits to either object leave the other unchanged.
            Authority obj = new Authority(false);
            obj.isEEA = this.isEEA;
            obj.createProfilesForPersonalisedAdvertising = this.createProfilesForPersonalisedAdvertising;
            obj.useProfilesToSelectPersonalisedAdvertising = this.useProfilesToSelectPersonalisedAdvertising;
            obj.measureAdvertisingPerformance = this.measureAdvertisingPerformance;
            return obj;
        }

        /**
         * 列出所有字段，SGCMPExecutor 用它比较授权是否变化
         */
        @Override
        public String toString() {
            // Field names and values appear in a fixed order, for example "isEEA:true
            // createProfilesForPersonalisedAdvertising:false ...", so two objects with equal
            // fields give equal strings.
            return "isEEA:" + isEEA
                    + " createProfilesForPersonalisedAdvertising:" + createProfilesForPersonalisedAdvertising
                    + " useProfilesToSelectPersonalisedAdvertising:" + useProfilesToSelectPersonalisedAdvertising
                    + " measureAdvertisingPerformance:" + measureAdvertisingPerformance;
        }
    }
}
