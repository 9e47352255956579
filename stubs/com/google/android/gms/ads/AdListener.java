// Stand-in for the Google Mobile Ads SDK (not served): callbacks an AdView reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
