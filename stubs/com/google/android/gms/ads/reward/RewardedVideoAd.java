// Stand-in for the Google Mobile Ads SDK (not served): a rewarded video that has no video to
// offer (load fails with code 3, "no fill") unless a test supplies one with supplyVideo().
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.a();
            } else {
                listener.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    /** Makes a video available, as if the ad network had served one. */
    public void supplyVideo() {
        loaded = true;
        if (listener != null) {
            listener.a();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onRewarded(new RewardItem() {
                public String getType() {
                    return "reward";
                }

                public int getAmount() {
                    return 1;
                }
            });
            listener.e();
        }
    }
}
