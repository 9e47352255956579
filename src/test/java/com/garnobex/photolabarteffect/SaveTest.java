/*
 * Robolectric tests of the editor's save flow, driven by clicks on views and checked through
 * EditActivity fields read directly. The save button opens a dialog: its exit button writes a
 * still picture, and its later button opens GIF options, where save encodes an animated GIF behind
 * a progress dialog. Both paths end in one save dialog, and the last test works through its
 * buttons. Background work is awaited with waitUntil before its results are asserted.
 */
package com.garnobex.photolabarteffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

public class SaveTest extends AppFlow {

    /**
     * Shared start of the first and third tests: save, then exit in the dialog that appears, which
     * is the still-picture path. The returned activity holds the saved path and the open save
     * dialog.
     */
    static EditActivity savedPicture() {
        EditActivity edit = editorWithEffect();
        edit.saveButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        return edit;
    }

    @Test
    public void savePictureWritesTheEffectAndShowsItInTheSaveDialog() {
        EditActivity edit = savedPicture();
        File saved = new File(edit.savedPath);
        assertEquals("Photo Effect", saved.getParentFile().getName());
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        // Compares pixel (30, 30) of the first effect frame with the same pixel read back from
        // disk. Each checked channel may differ by up to 12, so a frame red of 200 accepts a
        // written red from 188 to 212. Green is not compared.
        int effect = edit.frameBitmaps[0].getPixel(30, 30), pixel = written.getPixel(30, 30);
        assertEquals(Color.red(effect), Color.red(pixel), 12);
        assertEquals(Color.blue(effect), Color.blue(pixel), 12);

        assertTrue(edit.saveDialog.isShowing());
        // Any of these five titles passes.
        assertTrue(Arrays.asList("Looks Awesome!", "Looks Fantastic!", "Looks Fabulous!", "Looks Great!",
                "Mind Blowing Effect!").contains(edit.saveTitle.getText().toString()));
        // Checked before waiting: the ad bar stays hidden while the progress view shows, and it is
        // visible once loading ends, as the asserts after the wait show.
        assertEquals(View.GONE, edit.saveDialogAdBar.getVisibility());
        waitUntil(() -> edit.saveDialogProgress.getVisibility() == View.GONE);
        assertTrue(edit.saveDialogImage.getDrawable() != null);
        assertEquals(View.VISIBLE, edit.saveDialogAdBar.getVisibility());
    }

    @Test
    public void gifOptionsPreviewTheFadeAndSaveAnAnimatedGif() throws Exception {
        EditActivity edit = editorWithEffect();
        edit.saveButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick();
        Dialog options = edit.gifOptionsDialog;
        assertTrue(options.isShowing());
        ImageView slow = options.findViewById(R.id.slow_icon), fast = options.findViewById(R.id.fast_icon);
        fast.performClick();
        // Each speed icon sets frameDelay (fast 50 ms, slow 150 ms) and swaps the on and off
        // drawables, which Robolectric's shadow reports by resource id.
        assertEquals(50, edit.frameDelay);
        assertEquals(R.drawable.on, shadowOf(fast.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.off, shadowOf(slow.getDrawable()).getCreatedFromResId());
        slow.performClick();
        assertEquals(150, edit.frameDelay);
        assertEquals(R.drawable.on, shadowOf(slow.getDrawable()).getCreatedFromResId());

        // The preview is an AnimationDrawable of 60 frames, each lasting the delay chosen last
        // (150 ms here), and it is already running.
        options.findViewById(R.id.preview).performClick();
        AnimationDrawable fade = (AnimationDrawable) edit.previewImage.getDrawable();
        assertEquals(60, fade.getNumberOfFrames());
        assertEquals(150, fade.getDuration(0));
        assertTrue(fade.isRunning());

        // Back to fast before saving, so each GIF frame should carry a 50 ms delay.
        fast.performClick();
        options.findViewById(R.id.save).performClick();
        // The progress dialog shows at once; its text is checked only after the save dialog
        // appears.
        assertTrue(edit.nativeDialog.isShowing());
        waitUntil(() -> edit.saveDialog != null && edit.saveDialog.isShowing());
        assertTrue(edit.nativeDescText.getText().toString().startsWith("Creating GIF... "));

        File gif = new File(edit.savedPath);
        assertTrue(gif.getName().endsWith(".gif"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(60, reader.getNumImages(true));
        assertEquals(60, reader.getWidth(0));
        IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        // GIF delays count hundredths of a second, so the 50 ms fast delay is stored as 5.
        assertEquals("5", ((IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        waitUntil(() -> edit.saveDialogImage.getDrawable() != null);
    }

    @Test
    public void saveDialogSharesSetsAsRatesClosesAndGoesHome() {
        EditActivity edit = savedPicture();
        Dialog save = edit.saveDialog;
        save.findViewById(R.id.share_btn).performClick();
        // The started intent wraps, in EXTRA_INTENT, an ACTION_SEND whose stream is the saved
        // file.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file:///" + edit.savedPath), send.getParcelableExtra(Intent.EXTRA_STREAM));

        save.findViewById(R.id.whatsapp_btn).performClick();
        // Without com.whatsapp installed, only a toast appears. Installing the package through the
        // shadow package manager lets the second click start an ATTACH_DATA (set as) intent aimed
        // at it.
        assertEquals("Whatsapp is not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        save.findViewById(R.id.whatsapp_btn).performClick();
        Intent setAs = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", setAs.getAction());
        assertEquals("com.whatsapp", setAs.getPackage());
        assertEquals(Uri.parse("file:///" + edit.savedPath), setAs.getData());

        save.findViewById(R.id.rate_btn).performClick();
        // Rating opens the store page of this app's package through a market: URI.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        save.findViewById(R.id.close).performClick();
        assertFalse(save.isShowing());
        // Home still responds after close dismissed the dialog, because performClick runs the
        // listener whether or not the view is shown. It finishes the editor.
        save.findViewById(R.id.home).performClick();
        assertTrue(edit.isFinishing());
    }
}
