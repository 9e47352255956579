// Stand-in for the Google Mobile Ads SDK (not served): a rewarded video that has no video to
// offer (a load fails with code 3, "no fill") unless a test supplies one with supplyVideo(); the
// next load then gets it.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded, videoOnOffer;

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
            if (videoOnOffer) {
                loaded = true;
                listener.a();
            } else {
                listener.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    /** Gives the ad network a video to serve at the next load. */
    public void supplyVideo() {
        videoOnOffer = true;
    }

    /** Releases the ad: no more events reach its listener. */
    public void destroy(Context context) {
        listener = null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Grants the reward at once without playing anything; the SDK shows a full-screen video and
     * rewards after it is watched.
     */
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
