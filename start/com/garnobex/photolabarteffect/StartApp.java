/*
 * Runs as a JUnit test only to get Robolectric's Android environment. The effect server is started
 * first and stopped in a finally block. The launcher activity is built through its lifecycle, and
 * its decor view is drawn at AppManager's screen size before the visible texts are printed depth
 * first.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import effectserver.EffectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app (not a test): the effect server stand-in on this machine, then the app in
 * Robolectric from its manifest (MainApplication and the launcher activity). It writes a
 * screenshot of the first screen to target/main-screen.png and prints the texts it shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 8080 is fixed, so a port already in use makes start fail. The route parts come from
        // the app's own string resources.
        HttpServer server = EffectServer.start(8080, context.getString(R.string.server_path_prefix),
                context.getString(R.string.server_path_suffix));
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class name is loaded by reflection; asSubclass throws ClassCastException if the
            // launcher is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("Started " + context.getClass().getSimpleName() + " and " + launcher.getSimpleName());

            View root = activity.getWindow().getDecorView();
            AppManager manager = AppManager.getInstance();
            // Measured and laid out at exactly AppManager's screen size, so the tree fills a
            // bitmap made from the same numbers. A width or height of 0 would make createBitmap
            // throw.
            root.measure(View.MeasureSpec.makeMeasureSpec(manager.screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(manager.screenHeight, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, manager.screenWidth, manager.screenHeight);
            Bitmap screen = Bitmap.createBitmap(manager.screenWidth, manager.screenHeight, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // FileOutputStream does not create folders, so target must exist under the working
            // directory.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
            printTexts(root);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Skips any view that is not VISIBLE, along with all its children. It prints every TextView
     * with text, buttons included since they extend TextView, turning line breaks into spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
