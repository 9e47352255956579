/*
 * Offers a rewarded video that unlocks an effect, and reports the outcome to the caller as the
 * activity result. The result is RESULT_OK once onRewarded fires, or RESULT_CANCELED when the user
 * presses Close. A rewarded ad is requested at creation. The Watch button shows the ad if it has
 * loaded; otherwise it requests the ad again and polls through waitForVideo behind a progress
 * dialog. The timer, dialog and ad are released in onDestroy.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class VideoScreen extends Activity {
    AppManager manager = AppManager.getInstance();

    RewardedVideoAd rewardedAd;
    ProgressDialog progressDialog;
    CountDownTimer timer;
    /**
     * Number of one-second checks made in the current wait; reset to 0 each time Watch starts a
     * new wait.
     */
    int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit);

        // rewardListener is a field initialised at construction, so it is already set when
        // registered here, before the first load begins.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        rewardedAd.loadAd(getResources().getString(R.string.video_id),
                new AdRequest.Builder().build());

        LinearLayout mainView = (LinearLayout) findViewById(R.id.main_linear);
        TextView titleText = (TextView) findViewById(R.id.title);
        TextView descText = (TextView) findViewById(R.id.desc);
        LinearLayout buttonLine = (LinearLayout) findViewById(R.id.button_linear);
        TextView exitButton = (TextView) findViewById(R.id.exit);
        TextView watchButton = (TextView) findViewById(R.id.rate);
        TextView closeButton = (TextView) findViewById(R.id.later);

        // Text sizes scale with width from a 720-px design. On a 1080-px-wide screen the title is
        // 45 * 1080 / 720 = 67 px and the buttons are 33 * 1080 / 720 = 49 px.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * manager.screenWidth / 720);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * manager.screenWidth / 720);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * manager.screenWidth / 720);
        watchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * manager.screenWidth / 720);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * manager.screenWidth / 720);

        // On a 1920-px-tall screen buttonH is 100 * 1920 / 1280 = 150 px; it sets both the title
        // height and the button row height.
        int buttonH = 100 * manager.screenHeight / 1280;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, buttonH);
        lp.bottomMargin = 15 * manager.screenHeight / 1280;
        titleText.setLayoutParams(lp);

        // On a 1080-px-wide screen the button row is 670 * 1080 / 720 = 1005 px wide.
        int buttonW = 670 * manager.screenWidth / 720;
        lp = new LinearLayout.LayoutParams(buttonW, buttonH);
        lp.bottomMargin = 15 * manager.screenHeight / 1280;
        lp.topMargin = 55 * manager.screenHeight / 1280;
        buttonLine.setLayoutParams(lp);

        // Equal weights divide the row between the buttons. exitButton is hidden with GONE below,
        // so it takes no share.
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        exitButton.setLayoutParams(lp);
        closeButton.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Watch gets its own params object so that only it carries the right margin separating it
        // from Close.
        lp.rightMargin = 20 * manager.screenWidth / 720;
        watchButton.setLayoutParams(lp);

        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        flayout.leftMargin = flayout.rightMargin = 10 * manager.screenWidth / 720;

        mainView.setLayoutParams(flayout);

        exitButton.setVisibility(View.GONE);

        titleText.setText("Unlock Effect!");
        descText.setText("Watch video to unlock new Awesome art effect.");
        watchButton.setText("Watch");
        closeButton.setText("Close");

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no connection, nothing is requested and only a toast is shown.
                if (manager.isNetworkAvailable(getApplicationContext())) {
                    if (rewardedAd.isLoaded())
                        rewardedAd.show();
                    else {
                        // A failed or used-up load is not retried by itself, so ask again here.
                        rewardedAd.loadAd(getResources().getString(R.string.video_id),
                                new AdRequest.Builder().build());
                        // The dialog stays up until waitForVideo dismisses it on success or after
                        // giving up, or until onDestroy dismisses it.
                        progressDialog = ProgressDialog.show(VideoScreen.this, "", "Loading...");
                        retryCount = 0;
                        waitForVideo();
                    }
                } else {
                    Toast.makeText(VideoScreen.this,
                            "Please check your internet connection!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * onRewarded is the only event that ends the screen with success. The other callbacks,
     * including a failed load, leave the screen open.
     */
    RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
        @Override
        public void onRewarded(RewardItem item) {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void e() {
        }

        @Override
        public void a() {

        }

        @Override
        public void b() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {

        }

        @Override
        public void c() {

        }

        @Override
        public void d() {

        }
    };

    // Polls once a second until the video is loaded, giving up after 8 retries
    void waitForVideo() {
        // Any earlier timer is cancelled first, so only one check is pending at a time.
        cancelTimer();
        // A one-second countdown with a one-second interval, so onFinish fires once after about a
        // second.
        timer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Trace: the count goes 1 through 8, arming a new wait each time. On the ninth
                // check it is 9, which is greater than 8, so the dialog is dismissed and the user
                // is told after about nine seconds.
                retryCount ++;
                if (rewardedAd.isLoaded()){
                    cancelTimer();
                    // Any exception from dismissing is ignored, so the video is still shown.
                    try{
                        progressDialog.dismiss();
                    }catch (Exception ex){}
                    rewardedAd.show();
                }
                else if (retryCount > 8){
                    try{
                        progressDialog.dismiss();
                    }catch (Exception ex){}
                    Toast.makeText(VideoScreen.this,"Sorry! No video available. Please try again!",Toast.LENGTH_SHORT).show();
                }
                else
                    waitForVideo();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending check so it cannot touch the ad or the dialog after the activity ends.
        cancelTimer();
        // A dialog exists only if Watch ever had to wait for a load.
        if (progressDialog != null)
            progressDialog.dismiss();
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


}
