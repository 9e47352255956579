/*
 * Forwards banner ad events to a Handler: when an ad finishes loading it posts a message with what
 * set to 123, which the handler built in DownloadImageActivity.initAdBar answers by showing the ad
 * bar. The other events do nothing.
 */
package com.garnobex.photolabarteffect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdListener;

public class BannerAdListener extends AdListener {

    private Context context;
    Handler handler;
    public BannerAdListener(Context context, Handler handler) {

        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        switch (errorCode) {
            default:
                return;
        }
    }

    @Override
    public void b() {

    }

    @Override
    public void c() {
    }

    @Override
    public void onAdLoaded() {
        Message msg = new Message();
        msg.what = 123;
        // If the handler is null, the load is simply not reported.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void d() {
    }

}
