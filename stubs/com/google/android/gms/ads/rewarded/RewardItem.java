// Stand-in for AdMob's RewardItem: the reward a watched rewarded ad grants (the project reads none
// of its details).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
