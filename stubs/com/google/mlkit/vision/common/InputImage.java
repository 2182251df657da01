/* Stand-in for ML Kit: its barcode detector is native Android code that cannot load on the JVM, so this hands the decoding on to ZXing. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image to scan. */
public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A QR code reads the same in any rotation, so rotationDegrees is not kept. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
