/* Stand-in for ML Kit: its barcode detector is native Android code that cannot load on the JVM, so this hands the decoding on to ZXing. */
package com.google.mlkit.vision.barcode.common;

import com.google.zxing.Result;

/** One code found in an image: its text. */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    /**
     * Keeps only the text, unlike ML Kit's Barcode, which also gives bounds.
     */
    private final String rawValue;

    /** A code that ZXing read. */
    public Barcode(Result result) {
        rawValue = result.getText();
    }

    public String getRawValue() {
        return rawValue;
    }
}
