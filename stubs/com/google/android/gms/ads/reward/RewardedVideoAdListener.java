// Stand-in for the Google Mobile Ads SDK (not served): rewarded video callbacks
// (a loaded, e closed).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem item);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void a();

    void b();

    void c();

    void d();

    void e();
}
