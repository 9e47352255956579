/*
 * Shows the images listed in the shared AppManager in a full-screen pager, starting at the
 * position passed in the INDEX extra. imageUris and imagePaths are read as parallel lists by the
 * same index. The page-change listener keeps imageUri and imagePath on the visible page, so the
 * share buttons send the right file. The previous and next buttons move the pager and feed a page
 * counter in the manager, which requests an interstitial once it passes pageViewLimit. A banner
 * loads into a hidden ad bar, and a Handler shows the bar when BannerAdListener reports the load.
 * Sizes are scaled from a 720x1280 reference to the screen dimensions held by the manager.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class DownloadImageActivity extends Activity implements View.OnClickListener {

  

    /**
     * Singleton shared with other screens; its typeface, screen size, image lists and page counter
     * are read here.
     */
    AppManager manager = AppManager.getInstance();
    ImageView backButton,topShareButton;
    Button shareButton,nextButton,previousButton,startButton;
    TextView titleText;
    FrameLayout topFrame, adBar;
    LinearLayout bottomFrame;

    String imagePath;
    PagerImageAdapter adapter;

    ViewPager pager;
    Uri imageUri;

    /**
     * Created in initAdBar before the banner listener is built, so the listener receives this
     * handler rather than null.
     */
    Handler handler;
    /**
     * Assigned in loadBannerAd during onCreate and destroyed in onDestroy.
     */
    AdView mAdView;

   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager_screen);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initViews must run first, because it fills the view fields that the adapter, the pager
        // setup and initAdBar use.
        initViews();

        adapter = new PagerImageAdapter();
        pager.setAdapter(adapter);

        // The starting Intent must carry extras, since getExtras returns null when there are none.
        // A missing INDEX key yields 0. The index must be valid for both image lists, or get
        // throws IndexOutOfBoundsException.
        int index = this.getIntent().getExtras().getInt("INDEX");
        pager.setCurrentItem(index);
        // The page listener is attached only after setCurrentItem, so the initial selection never
        // reaches onPageSelected; the current uri and path are therefore set by hand here.
        imageUri = manager.imageUris.get(index);
        imagePath = manager.imagePaths.get(index);

        // Runs after initViews because it hides adBar and attaches the banner to it.
        initAdBar();

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                imageUri = manager.imageUris.get(position);
                imagePath = manager.imagePaths.get(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        manager.showInterstitial(getApplicationContext(), true);
        // Any failure while finding or filling the extra ad frame is swallowed, so the screen
        // still opens without it.
        try {
            final FrameLayout adFrame = (FrameLayout) findViewById(R.id.ad_appnext);
            manager.showAdInFrame(getApplicationContext(), adFrame, false);
        } catch (Exception e) {
        }
    }

    private void initViews(){

        topFrame = (FrameLayout) findViewById(R.id.top_frame);
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title_text);
        topShareButton = (ImageView) findViewById(R.id.sharetop);
        pager = (ViewPager) findViewById(R.id.pager);
        previousButton = (Button) findViewById(R.id.previous);
        nextButton = (Button) findViewById(R.id.next);
        adBar = (FrameLayout) findViewById(R.id.ad_bar);
        bottomFrame = (LinearLayout) findViewById(R.id.bottom_frame);

        startButton = (Button) findViewById(R.id.start);
        startButton.setVisibility(View.GONE);
        shareButton = (Button) findViewById(R.id.share);


        titleText.setTypeface(manager.typeface);
        shareButton.setTypeface(manager.typeface);
        startButton.setTypeface(manager.typeface);

        // Text sizes are in pixels scaled from a 720-px-wide design. On a 1080-px-wide screen the
        // title is 45 * 1080 / 720 = 67 px (67.5 truncated by integer division), and the buttons
        // are 44 * 1080 / 720 = 66 px.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                45 * manager.screenWidth / 720);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                44 * manager.screenWidth / 720);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                44 * manager.screenWidth / 720);


        layoutViews();

        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        topShareButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Each size multiplies before dividing, so small factors are not lost to integer truncation.
     */
    private void layoutViews(){

        // On a 1920-px-tall screen, topH = 90 * 1920 / 1280 = 135 px. The same params object
        // serves the top and bottom bars, so both get that height.
        int topH = 90 * manager.screenHeight / 1280;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                topH);
        topFrame.setLayoutParams(lp);
        bottomFrame.setLayoutParams(lp);

        // With a 1920-px height, the arrow buttons are 80 * 1920 / 1280 = 120 px wide and 110 *
        // 1920 / 1280 = 165 px tall, pinned to the left and right edges.
        int buttonLarge = 110 * manager.screenHeight / 1280;
        int buttonSmall = 80 * manager.screenHeight / 1280;

        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                buttonSmall, buttonLarge, Gravity.CENTER | Gravity.LEFT);
        previousButton.setLayoutParams(dlp);

        dlp = new FrameLayout.LayoutParams(
                buttonSmall, buttonLarge, Gravity.CENTER | Gravity.RIGHT);

        nextButton.setLayoutParams(dlp);

        // The icon is 65 * 1920 / 1280 = 97 px (97.5 truncated). Its side margin scales with
        // width, for example 20 * 1080 / 720 = 30 px.
        int backSize = 65 * manager.screenHeight / 1280;
        dlp = new FrameLayout.LayoutParams(backSize, backSize,
                Gravity.CENTER | Gravity.LEFT);
        dlp.leftMargin = 20 * manager.screenWidth / 720;
        backButton.setLayoutParams(dlp);

        int shareSize = 65 * manager.screenHeight / 1280;
        dlp = new FrameLayout.LayoutParams(shareSize, shareSize,
                Gravity.CENTER | Gravity.RIGHT);
        dlp.rightMargin = 20 * manager.screenWidth / 720;
        topShareButton.setLayoutParams(dlp);

        // The divider is 2 px wide on a 720-px-wide screen and 3 px on a 1080-px one, and
        // stretches to the full height of its parent.
        ImageView line = (ImageView) findViewById(R.id.line);
        int lineWidth = 2 * manager.screenWidth / 720;
        LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(lineWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        line.setLayoutParams(lip);
    }



    @Override
    public void onClick(View v) {
        // Both share controls send the file for the page currently shown, since imagePath follows
        // the pager.
        if (v == topShareButton || v == shareButton) {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/text");
            // The image goes as a file uri built from the stored path, and the text carries a
            // store page link built from this app's package name.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"
                    + imagePath));
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "http://play.google.com/store/apps/details?id="
                            + getPackageName());
            this.startActivity(Intent.createChooser(shareIntent,
                    "Share Image by..."));

        }
        else if (v == previousButton)
        {
            // At page 0 the request is -1, which ViewPager keeps in range. countPageView still
            // runs on every press, whether or not the page moved; the same holds for next at the
            // last page.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            countPageView();
        }
        else if (v == nextButton)
        {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            countPageView();
        }

        else if (v == backButton) {
            manager.showInterstitial(getApplicationContext(), false);
            finish();
        }

    }

    /**
     * Builds one page per entry in manager.imagePaths. Each page's key object is its own root
     * view, which is what isViewFromObject compares.
     */
    private class PagerImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return manager.imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = DownloadImageActivity.this.getLayoutInflater()
                    .inflate(R.layout.image_list_item, container, false);

            assert itemView != null;
            FrameLayout mainFrame = (FrameLayout) itemView
                    .findViewById(R.id.main_frame);
            ImageView image = (ImageView) itemView.findViewById(R.id.image);
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            mainFrame.setLayoutParams(lp);

            // Inner margin on every side, for example 7 * 1920 / 1280 = 10 px on a 1920-px-tall
            // screen.
            int margin = 7 * manager.screenHeight / 1280;
            lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = margin;
            lp.bottomMargin = margin;
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            image.setLayoutParams(lp);

            // The branch is chosen by path suffix only, matched case-sensitively: "a.gif" loads as
            // an animation, while "a.GIF" takes the bitmap branch.
            if (manager.imagePaths.get(position).endsWith("gif")) {
                // Memory and disk caching are both off, so each page decodes its file fresh from
                // storage every time it is created.
                Glide
                        .with(DownloadImageActivity.this.getApplicationContext())
                        .load(new File(manager.imagePaths.get(position))).asGif()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).into(image);

            } else {
                Glide
                        .with(DownloadImageActivity.this.getApplicationContext())
                        .load(new File(manager.imagePaths.get(position))).asBitmap()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
            }

            // The same view is returned as the key object that destroyItem and isViewFromObject
            // later receive.
            container.addView(itemView, 0);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                               Object object) {
            // The key object is the page view itself, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }


    @Override
    protected void onDestroy() {
        // mAdView is assigned in onCreate through initAdBar, so it exists by the time the activity
        // is destroyed.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; then the same interstitial request as the
        // back button is made.
        super.onBackPressed();
        manager.showInterstitial(getApplicationContext(), false);
    }

    /**
     * Keeps the bar hidden until a banner arrives. The handler reacts only to what == 123, the
     * code BannerAdListener sends from onAdLoaded, and it returns false so the Handler's own
     * handleMessage still runs.
     */
    private void initAdBar() {

        adBar.setVisibility(View.GONE);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 123) {
                    adBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // handler must be assigned before this call, because loadBannerAd passes it to the
        // listener.
        loadBannerAd(adBar);

    }

    private void loadBannerAd(FrameLayout adFrame) {

        // The unit id comes from the banner_id string resource, and both it and the standard
        // banner size are set before loadAd is called.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
        mAdView.setAdSize(AdSize.BANNER);

        // Listen to ad events:
        final BannerAdListener adListener = new BannerAdListener(this, handler);
        mAdView.setAdListener(adListener);

        // Add the AdView to the view hierarchy:
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        adFrame.addView(mAdView, lp);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The counter lives in the singleton manager, so it persists across openings of this screen.
     * With pageViewLimit 3 the count goes 1, 2, 3; at 4 it exceeds the limit, resets to 0 and
     * requests an interstitial, giving one every limit + 1 presses.
     */
    private void countPageView() {
        manager.pageViewCount = manager.pageViewCount + 1;
        if (manager.pageViewCount > manager.pageViewLimit) {
            manager.pageViewCount = 0;
            manager.showInterstitial(getApplicationContext(), false);
        }
    }

}
