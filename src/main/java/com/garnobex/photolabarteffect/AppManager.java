/*
 * A lazily built singleton holds values the activities share: screen size for layout scaling, the
 * typeface, lock flags, the saved picture lists, the cropped picture handed to the editor,
 * counters that pace interstitials, and the effect server's path parts. The scale methods return 0
 * until screenWidth and screenHeight are set. pathPrefix and pathSuffix are null until prepare
 * runs. showInterstitial calls initialize itself, so one InterstitialAd is created on first use
 * and reused from then on.
 */
package com.garnobex.photolabarteffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * The one shared state of the app. MainScreen sets the screen size, typeface and locks that the
 * other screens read; it also holds the interstitial, the effect server settings and the saved
 * pictures that the viewer pages through.
 */
public class AppManager {

    private static AppManager instance;

    /**
     * The null check and the assignment are not synchronized, so the first call must not race on
     * two threads or two instances could be built.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public int screenWidth, screenHeight;
    public Typeface typeface;
    public String jsonFile;
    public String[] locks;
    public String promoPackage, promoName;

    /**
     * DownloadGrid keeps this list index-aligned with imagePaths, so entry i of each names the
     * same file, and the viewer indexes both with one number.
     */
    public ArrayList<Uri> imageUris = new ArrayList<>();
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Filled by CropScreen before it starts EditActivity; it stays referenced here until the next
     * picture replaces it.
     */
    public Bitmap selectedBitmap;

    // Previous/Next presses and style taps between two interstitials.
    public int pageViewCount = 0, pageViewLimit = 3;
    public int clickCount = 0, clickLimit = 5;

    public String pathPrefix, pathSuffix;

    InterstitialAd interstitial;

    public void initialize(Context context) {
        // The ad is built with the first context passed in; later contexts are ignored, so that
        // first context stays referenced as long as the ad does.
        if (interstitial == null) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getString(R.string.interstitial_id));
        }
    }

    public void prepare(Context context) {
        pathPrefix = context.getString(R.string.server_path_prefix);
        pathSuffix = context.getString(R.string.server_path_suffix);
    }

    public String getServerHost(Context context) {
        return context.getString(R.string.server_host);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Maps a length laid out for a 720-pixel-wide screen: on a 1080-wide screen 100 becomes 100 *
     * 1080 / 720 = 150. Multiplying before dividing keeps precision, and integer division
     * truncates, so 1 on a 1000-wide screen gives 1.
     */
    public int scaleWidth(int value) {
        return value * screenWidth / 720;
    }

    /**
     * The same for a 1280-pixel-high layout: 64 on a 1920-high screen gives 64 * 1920 / 1280 = 96.
     */
    public int scaleHeight(int value) {
        return value * screenHeight / 1280;
    }

    /**
     * Text follows the width scale only, so a taller screen of the same width gets the same text
     * size.
     */
    public int getScaledTextSize(int value) {
        return scaleWidth(value);
    }

    /**
     * Callers append a package name; the market scheme opens the store app, and the http form
     * below is the web link used when no store app can take it.
     */
    public String getMarketUrl() {
        return "market://details?id=";
    }

    public String getPlayStoreUrl() {
        return "http://play.google.com/store/apps/details?id=";
    }

    /** With preload true the interstitial is prepared; with false the prepared one is shown. */
    public void showInterstitial(Context context, boolean preload) {
        initialize(context);
        if (preload) {
            // Loading only when nothing is loaded keeps a ready ad from being discarded; a show
            // call made before loading finishes shows nothing and starts no load.
            if (!interstitial.isLoaded()) {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        } else if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /** Puts a banner (a large one when asked) into the frame and loads it. */
    public void showAdInFrame(Context context, FrameLayout frame, boolean large) {
        // A new AdView is added on every call, so calling twice with the same frame puts two
        // banners in it.
        AdView adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.banner_id));
        adView.setAdSize(large ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER);
        frame.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
