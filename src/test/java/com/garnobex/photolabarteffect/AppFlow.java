/*
 * The base class for the Robolectric tests. Each test gets the local effect server on port 8080,
 * started before and stopped after with the path prefix and suffix from the app's resources. The
 * helpers drive the app the way a user does. openEditor walks through MainScreen's gallery button,
 * the picker result, CropScreen and EditActivity in order, taking each started intent from the
 * application's queue. waitUntil pumps the main looper so background results get delivered.
 */
package com.garnobex.photolabarteffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import effectserver.EffectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** Runs the app as it runs: MainScreen first, then its screens, with the effect server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {

    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
    HttpServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = EffectServer.start(8080, app.getString(R.string.server_path_prefix),
                app.getString(R.string.server_path_suffix));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * setup runs create, start and resume, so the screen is fully up before the test touches it.
     */
    static MainScreen startMain() {
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    /**
     * Takes the oldest started intent not yet consumed, so calls must follow the order in which
     * the app started activities; if none is queued, the intent is null.
     */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A 90 x 60 photo: red left third, green middle, blue right third. */
    static Bitmap photo() {
        // The column alone decides the colour: x 0 to 29 red, 30 to 59 the green that EffectTest
        // checks, 60 to 89 blue.
        Bitmap photo = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 90; x++) {
            for (int y = 0; y < 60; y++) {
                photo.setPixel(x, y, x < 30 ? Color.RED : x < 60 ? Color.rgb(40, 200, 90) : Color.BLUE);
            }
        }
        return photo;
    }

    static void offer(Uri uri, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so the screens decode exactly these pixels; the
        // registered stream can be read only once.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
    }

    /** Gallery -> picker -> CropScreen -> EditActivity, as MainScreen hands them on. */
    static EditActivity openEditor() {
        MainScreen main = startMain();
        main.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // 100 is the gallery request code; the started intent is a chooser whose EXTRA_INTENT
        // holds the GET_CONTENT request.
        assertEquals(100, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        offer(PICKED, photo());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        CropScreen crop = next(CropScreen.class);
        assertEquals(PICKED, crop.getIntent().getData());
        // CropScreen finishes inside onCreate, so by this point it has already stored the crop and
        // started the editor.
        assertTrue(crop.isFinishing());
        EditActivity edit = next(EditActivity.class);
        edit.minLoadingDelay = 0;
        return edit;
    }

    static EditActivity editorWithEffect() {
        EditActivity edit = openEditor();
        edit.styleImages[0].performClick();
        // Waits for both the first effect picture and the closing of the wait dialog, so callers
        // start from the finished state.
        waitUntil(() -> edit.frameBitmaps[0] != null && !edit.nativeDialog.isShowing());
        return edit;
    }

    static void goOffline() {
        // A null active network makes AppManager.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTask, Glide, Picasso) finish and deliver on the main looper. */
    static void waitUntil(BooleanSupplier done) {
        // Thirty seconds of wall time is the cap; a condition that never comes true fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advancing the looper clock by 100 ms runs posted and delayed main-thread work; the
            // 20 ms real sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
