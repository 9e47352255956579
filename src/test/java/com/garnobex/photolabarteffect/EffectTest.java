/*
 * Checks the editor end to end against the local effect server. The tests cover both ways a
 * picture comes in and the crop that results, a style tap that fetches and caches an effect, the
 * failure messages, and the offline warning. They also cover the opacity blend, the rewarded-video
 * unlock and the banners. Each test starts from openEditor, editorWithEffect or MainScreen, with
 * AppFlow's server already running. Pixel checks rely on the known centred square of
 * AppFlow.photo.
 */
package com.garnobex.photolabarteffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import effectserver.EffectServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class EffectTest extends AppFlow {

    /**
     * The middle colour of AppFlow.photo, which falls in the centre of the crop.
     */
    static final int GREEN = Color.rgb(40, 200, 90);

    static Bitmap shown(EditActivity edit) {
        // The editor image must hold a BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) edit.editedImage.getDrawable()).getBitmap();
    }

    /** The centred 60 x 60 square of photo(): red up to x 14, green to 44, blue from 45. */
    static void assertCroppedPhoto(Bitmap picture) {
        // The crop starts at photo column 15, so photo columns 29, 30 and 60 become 14, 15 and 45,
        // and each check sits on a colour boundary.
        assertEquals(60, picture.getWidth());
        assertEquals(60, picture.getHeight());
        assertEquals(Color.RED, picture.getPixel(14, 30));
        assertEquals(GREEN, picture.getPixel(15, 30));
        assertEquals(Color.BLUE, picture.getPixel(45, 30));
    }

    @Test
    public void galleryPickIsCroppedAndShownInTheEditor() {
        assertCroppedPhoto(shown(openEditor()));
    }

    @Test
    public void cameraCaptureIsCroppedAndShownInTheEditor() {
        MainScreen main = startMain();
        // 200 is the camera request code; the capture intent carries the output Uri the camera
        // writes to, which is why the photo is registered under that Uri.
        main.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        offer(output, photo());
        // The result intent is null, so the picture must be found through the saved output Uri
        // rather than through returned data.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(output, next(CropScreen.class).getIntent().getData());
        assertCroppedPhoto(shown(next(EditActivity.class)));
    }

    @Test
    public void styleTapShowsTheServersPictureAndASecondTapReusesIt() {
        EditActivity edit = openEditor();
        // Save stays disabled until an effect has been shown.
        assertFalse(edit.saveButton.isEnabled());
        edit.styleImages[0].performClick();
        // The wait dialog opens at the tap itself, before the server replies.
        assertTrue(edit.nativeDialog.isShowing());
        waitUntil(() -> edit.frameBitmaps[0] != null && !edit.nativeDialog.isShowing());
        Bitmap effect = shown(edit);
        // assertSame shows that the cached bitmap itself is displayed, not a copy of it.
        assertSame(edit.frameBitmaps[0], effect);
        // The centre pixel no longer matches the photo's green, so the server's reply changed the
        // picture.
        assertNotEquals(GREEN, effect.getPixel(30, 30));
        assertTrue(edit.saveButton.isEnabled());
        assertEquals(View.VISIBLE, edit.alphaSeekBar.getVisibility());

        edit.styleImages[1].performClick();
        waitUntil(() -> edit.frameBitmaps[1] != null && !edit.nativeDialog.isShowing());
        // Different styles give different centre pixels, so each tap asks for its own style.
        assertNotEquals(effect.getPixel(30, 30), edit.frameBitmaps[1].getPixel(30, 30));

        edit.styleImages[0].performClick();
        // A style that was already fetched is shown from the cache at once, with no dialog and no
        // request.
        assertFalse(edit.nativeDialog.isShowing());
        assertSame(effect, shown(edit));
    }

    @Test
    public void serverErrorsEndInTheBusyMessages() throws Exception {
        EditActivity edit = openEditor();
        // Changing the prefix after the editor opened still takes effect, so the path is read when
        // each request is built; a path the server doesn't serve ends in the alert's message.
        AppManager.getInstance().pathPrefix = "retired";
        edit.styleImages[0].performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Servers are too busy, please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the server speaks TLS with EffectServer.tls and
        // answers every path with an HTML page, never an image.
        HttpsServer noImage = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noImage.setHttpsConfigurator(new HttpsConfigurator(EffectServer.tls()));
        noImage.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        noImage.start();
        // Sends the editor's next requests to this server instead of the one on 8080.
        edit.serverPort = noImage.getAddress().getPort();
        edit.styleImages[1].performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        noImage.stop(0);
        // One tap made six requests before the toast, so a reply that is not an image is retried
        // before the editor gives up.
        assertEquals(6, requests.get());
        assertEquals("Servers are too busy, please try again after a few minutes.", ShadowToast.getTextOfLatestToast());
        // A failed fetch caches nothing, so tapping style 1 again would send a new request.
        assertNull(edit.frameBitmaps[1]);

        // The test server has stopped, but serverPort still points at it, so this request cannot
        // connect; a connection failure ends in the same toast, a second time.
        edit.styleImages[3].performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Servers are too busy, please try again after a few minutes.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineStyleTapSlidesInTheInternetWarning() {
        EditActivity edit = openEditor();
        assertEquals(View.GONE, edit.internetWarning.getVisibility());
        goOffline();
        edit.styleImages[0].performClick();
        // The network is checked before any request: the warning slides in at once, and no wait
        // dialog is shown (it may not even exist yet).
        assertEquals(View.VISIBLE, edit.internetWarning.getVisibility());
        assertNotNull(edit.internetWarning.getAnimation());
        assertFalse(edit.nativeDialog != null && edit.nativeDialog.isShowing());
    }

    @Test
    public void opacityBarBlendsThePhotoAndTheEffect() {
        EditActivity edit = editorWithEffect();
        // At progress 50 the photo is weighted 128 and the effect 127 out of 255: with the photo's
        // red 40 and an effect red of 200, that gives (40*128 + 200*127) / 255 = 119, allowed to
        // be off by 3.
        edit.alphaSeekBar.setProgress(50);
        int effect = edit.frameBitmaps[0].getPixel(30, 30), blend = shown(edit).getPixel(30, 30);
        assertEquals((Color.red(GREEN) * 128 + Color.red(effect) * 127) / 255, Color.red(blend), 3);
        assertEquals((Color.green(GREEN) * 128 + Color.green(effect) * 127) / 255, Color.green(blend), 3);
        assertEquals((Color.blue(GREEN) * 128 + Color.blue(effect) * 127) / 255, Color.blue(blend), 3);
    }

    @Test
    public void videoScreenWithoutAVideoSaysSoAndCloseCancels() {
        EditActivity edit = openEditor();
        // Style 4 starts locked, so the tap opens VideoScreen with request code 701 instead of
        // fetching.
        edit.styleImages[4].performClick();
        ShadowActivity.IntentForResult unlock = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(701, unlock.requestCode);
        VideoScreen video = Robolectric.buildActivity(VideoScreen.class, unlock.intent).setup().get();
        video.findViewById(R.id.rate).performClick();
        // Ten seconds of looper time let the video screen's attempt run its course before it shows
        // the no-video toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Sorry! No video available. Please try again!", ShadowToast.getTextOfLatestToast());

        goOffline();
        video.findViewById(R.id.rate).performClick();
        // The network is checked first, so this message comes without any wait.
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());

        video.findViewById(R.id.later).performClick();
        // Close reports RESULT_CANCELED; the editor then keeps lock 4 at 1 and leaves its icon
        // showing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
        assertTrue(video.isFinishing());
        shadowOf(edit).receiveResult(unlock.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1", AppManager.getInstance().locks[4]);
        assertEquals(View.VISIBLE, edit.lockIcons[4].getVisibility());
    }

    @Test
    public void rewardedVideoAfterAFailedLoadUnlocksTheStyleAndStoresIt() {
        EditActivity edit = openEditor();
        assertEquals(View.VISIBLE, edit.lockIcons[4].getVisibility());
        edit.styleImages[4].performClick();
        ShadowActivity.IntentForResult unlock = shadowOf(edit).getNextStartedActivityForResult();
        VideoScreen video = Robolectric.buildActivity(VideoScreen.class, unlock.intent).setup().get();
        // No ad has loaded at this point; after supplyVideo, the press ends in RESULT_OK within
        // two seconds of looper time.
        assertFalse(video.rewardedAd.isLoaded());
        video.rewardedAd.supplyVideo();
        video.findViewById(R.id.rate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertTrue(video.isFinishing());

        // RESULT_OK clears lock 4 to 0, hides its icon and stores the whole array through
        // MainApplication in Arrays.toString form, hence the "[0, 0, ..." prefix.
        shadowOf(edit).receiveResult(unlock.intent, Activity.RESULT_OK, null);
        assertEquals("0", AppManager.getInstance().locks[4]);
        assertEquals(View.GONE, edit.lockIcons[4].getVisibility());
        assertTrue(MainApplication.getLock().startsWith("[0, 0, 0, 0, 0, 0,"));
    }

    @Test
    public void editorAndWaitDialogBannersAppearWhenLoaded() {
        startMain();
        AppManager.getInstance().selectedBitmap = photo();
        // Only create runs here; startMain came first so AppManager already has the screen size
        // and locks, and selectedBitmap must be set before create.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).create().get();
        edit.minLoadingDelay = 0;
        // The banner bar stays gone until its ad finishes loading, which happens only when the
        // main looper runs.
        assertEquals(View.GONE, edit.adBar.getVisibility());
        idle();
        assertEquals(View.VISIBLE, edit.adBar.getVisibility());

        edit.styleImages[0].performClick();
        // The wait dialog's ad frame also shows only after its load; the final wait keeps the
        // fetch from still running when the test ends.
        assertEquals(View.GONE, edit.nativeAdFrame.getVisibility());
        idle();
        assertEquals(View.VISIBLE, edit.nativeAdFrame.getVisibility());
        waitUntil(() -> edit.frameBitmaps[0] != null);
    }
}
