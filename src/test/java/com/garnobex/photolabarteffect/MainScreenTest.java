/*
 * Checks MainScreen from its first start. The tests cover the texts it shows and the lock array it
 * creates and stores through MainApplication. They also cover share, rate and more, with and
 * without a store app, plus the promo tiles, the exit dialog, the banner and the OneSignal open
 * handler. Store links are read from the data of the next started activity. Each click must
 * therefore be followed by exactly one nextUri call, or later reads get the wrong intent.
 */
package com.garnobex.photolabarteffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainScreenTest extends AppFlow {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String nextUri() {
        // Throws a NullPointerException if nothing was started.
        return shadowOf(app).getNextStartedActivity().getData().toString();
    }

    @Test
    public void firstRunShowsTheScreenAndStoresTheDefaultLocks() {
        // The test application is the app's own class, so its startup code has run before each
        // test.
        assertTrue(app instanceof MainApplication);
        View root = startMain().getWindow().getDecorView();
        assertEquals("Photo Lab Art Effect", text(root, R.id.title));
        for (int id : new int[] {R.id.camera_txt, R.id.gallery_txt, R.id.saved_txt, R.id.rate_txt, R.id.share_txt, R.id.more_txt}) {
            assertFalse(text(root, id).isEmpty());
        }
        assertEquals("Magic Photo\nLab Effect", text(root, R.id.valentine_gif_text));
        assertTrue(text(root, R.id.valentine_letter_text).startsWith("Monster Land"));

        String[] locks = AppManager.getInstance().locks;
        // The first 49 entries have 41 unlocked at 0, leaving 8 locked; every entry from index 49
        // on is locked at 1.
        assertEquals(150, locks.length);
        assertEquals(41, Arrays.stream(locks, 0, 49).filter("0"::equals).count());
        assertTrue(Arrays.stream(locks, 49, 150).allMatch("1"::equals));
        // The stored form is Arrays.toString text; the next test shows MainScreen parses that form
        // back on a later start.
        assertEquals(Arrays.toString(locks), MainApplication.getLock());
    }

    @Test
    public void laterRunRestoresTheStoredLocks() {
        // A stored array of any length is used as it is: four entries here, not 150.
        MainApplication.setLock("[0, 1, 0, 0]");
        startMain();
        assertArrayEquals(new String[] {"0", "1", "0", "0"}, AppManager.getInstance().locks);
    }

    @Test
    public void shareRateAndMoreOpenTheChooserAndTheStore() {
        MainScreen main = startMain();
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the web store link for the app's own package, on a line of its
        // own.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://play.google.com/store/apps/details?id=" + app.getPackageName()));
        main.findViewById(R.id.rate).performClick();
        // With activity checks off, the market link is started directly.
        assertEquals("market://details?id=" + app.getPackageName(), nextUri());
        main.findViewById(R.id.more).performClick();
        assertEquals("market://search?q=pub:Example%20Studio", nextUri());
    }

    @Test
    public void storeLinksFallBackToTheWebPageWithoutAStoreApp() {
        // Only a browser for http and https is registered and activity checks are on, so market
        // links can't resolve and each link falls back to its web form.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Web");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        MainScreen main = startMain();
        main.findViewById(R.id.rate).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), nextUri());
        main.findViewById(R.id.more).performClick();
        // The more link falls back to https, while app pages use http.
        assertEquals("https://play.google.com/store/search?q=pub:Example%20Studio", nextUri());
        main.findViewById(R.id.valentine_letter).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.garnobex.monster", nextUri());
    }

    @Test
    public void promoTilesKeepTheirBuiltInAppsAndOpenTheirStorePages() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Records exceptions from background threads during startup, such as the promo loading,
        // which would otherwise go unseen; the sleep gives that work time to run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        MainScreen main = startMain();
        Thread.sleep(300);
        idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
        assertEquals("Magic Photo\nLab Effect", text(main.getWindow().getDecorView(), R.id.valentine_gif_text));
        // promoPackage is empty because decryption always fails, so both tiles keep their built-in
        // store targets.
        assertEquals("", AppManager.getInstance().promoPackage);
        main.findViewById(R.id.valentine_gif).performClick();
        assertEquals("market://details?id=com.garnobex.magicphotoeffect", nextUri());
        main.findViewById(R.id.valentine_letter).performClick();
        assertEquals("market://details?id=com.garnobex.monster", nextUri());
    }

    @Test
    public void backShowsTheExitDialogWithAPulsingRate() {
        MainScreen main = startMain();
        // Later back presses show the same dialog instance again, and the rate button's pulse is
        // started each time.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.rate).getAnimation());
        dialog.findViewById(R.id.later).performClick();
        assertFalse(dialog.isShowing());
        // Later only closes the dialog; the activity stays.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertNotNull(dialog.findViewById(R.id.rate).getAnimation());
        dialog.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), nextUri());
        // Rate opens the store link and also closes the dialog.
        assertFalse(dialog.isShowing());

        main.onBackPressed();
        dialog.findViewById(R.id.exit).performClick();
        // Only Exit finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerBarAppearsWhenItsAdHasLoaded() {
        // Only create runs here, so the bar can be checked before the main looper has run the ad
        // load.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).create().get();
        View bar = main.findViewById(R.id.adbar);
        assertEquals(View.GONE, bar.getVisibility());
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void openedNotificationIsLoggedByTheAppsHandler() throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject().put("customkey", "spring-sale");
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = "open-offer";
        // The result goes to the handler the app registered, which logs under the OneSignalExample
        // tag: first the custom data key and value, then the id of the pressed button.
        OneSignal.openNotification(result);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OneSignalExample");
        assertEquals("customkey set with value: spring-sale", logs.get(0).msg);
        assertEquals("Button pressed with id: open-offer", logs.get(1).msg);
    }
}
