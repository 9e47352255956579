// Stand-in for androidndkgif's native GifEncoder (not served): writes a looping animated GIF
// through com.madgag:animated-gif-lib.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class GifEncoder {
    public enum EncodingType { ENCODING_TYPE_SIMPLE_FAST, ENCODING_TYPE_NORMAL_LOW_MEMORY, ENCODING_TYPE_STABLE_HIGH_MEMORY }

    private AnimatedGifEncoder encoder;
    private OutputStream out;
    private int width, height;

    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        encoder = new AnimatedGifEncoder();
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        // Colour quantizer sampling: 1 is best and slowest, 10 the library default.
        encoder.setQuality(type == EncodingType.ENCODING_TYPE_SIMPLE_FAST ? 20
                : type == EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY ? 1 : 10);
        encoder.start(out);
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) {
        Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height ? bitmap
                : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        encoder.setDelay(delayMs);
        encoder.addFrame(image);
    }

    /** Finishes the GIF and closes the file. */
    public void close() {
        boolean ok = encoder.finish();
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!ok) {
            throw new IllegalStateException("GIF not written");
        }
    }
}
