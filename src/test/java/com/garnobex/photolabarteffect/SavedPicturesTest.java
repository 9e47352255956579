/*
 * Robolectric tests of the saved-pictures screens. The main screen's saved button opens
 * DownloadGrid, which lists image files from the Photo Effect folder under Pictures into
 * AppManager. A grid item opens DownloadImageActivity on that index. The viewer pages through the
 * pictures, shares the current one and counts page clicks in AppManager toward an interstitial.
 */
package com.garnobex.photolabarteffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class SavedPicturesTest extends AppFlow {

    @Test
    public void withNothingSavedTheGridIsEmpty() {
        startMain().findViewById(R.id.saved).performClick();
        assertEquals(0, ((GridView) next(DownloadGrid.class).findViewById(R.id.grid)).getAdapter().getCount());
        assertTrue(AppManager.getInstance().imagePaths.isEmpty());
    }

    @Test
    public void savedPicturesOpenInAViewerThatPagesCountsAndShares() throws Exception {
        // Two pictures plus a text file that must not be listed. The png gets the older time
        // (1,000,000 ms) and the gif the newer one (2,000,000 ms).
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Effect");
        dir.mkdirs();
        File png = new File(dir, "photoeffect_1.png"), gif = new File(dir, "photoeffect_2.gif");
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "gif", gif);
        new File(dir, "notes.txt").createNewFile();
        png.setLastModified(1_000_000);
        gif.setLastModified(2_000_000);

        startMain().findViewById(R.id.saved).performClick();
        DownloadGrid grid = next(DownloadGrid.class);
        AppManager manager = AppManager.getInstance();
        // Newest first, so the gif comes before the png; paths and URIs are parallel lists in the
        // same order.
        assertEquals(Arrays.asList(gif.getPath(), png.getPath()), manager.imagePaths);
        assertEquals(Arrays.asList(Uri.fromFile(gif), Uri.fromFile(png)), manager.imageUris);
        GridView thumbnails = grid.findViewById(R.id.grid);
        assertEquals(2, thumbnails.getAdapter().getCount());
        // Position 1 is the png; the viewer gets it as the INDEX extra and opens its pager there.
        thumbnails.performItemClick(null, 1, 1);

        DownloadImageActivity viewer = next(DownloadImageActivity.class);
        assertEquals(1, viewer.getIntent().getIntExtra("INDEX", -1));
        assertEquals(1, viewer.pager.getCurrentItem());
        waitUntil(() -> viewer.pager.getChildCount() == 2
                && ((ImageView) viewer.pager.getChildAt(0).findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) viewer.pager.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.VISIBLE, viewer.adBar.getVisibility());

        // Counted from zero here. Previous makes 1, and the two nexts make 2 and 3, though the
        // second cannot move past the last page; at 3 the interstitial is loaded. The next click
        // shows it, since in the InterstitialAd stub only show() clears loaded, and the count
        // restarts at 0.
        manager.pageViewCount = 0;
        viewer.previousButton.performClick();
        assertEquals(0, viewer.pager.getCurrentItem());
        // Both share buttons send the page now shown, the gif at index 0.
        viewer.topShareButton.performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + gif.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.shareButton.performClick();
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + gif.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.nextButton.performClick();
        viewer.nextButton.performClick();
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals(3, manager.pageViewCount);
        assertTrue(manager.interstitial.isLoaded());
        viewer.previousButton.performClick();
        assertEquals(0, manager.pageViewCount);
        assertFalse(manager.interstitial.isLoaded());

        viewer.backButton.performClick();
        assertTrue(viewer.isFinishing());
    }
}
