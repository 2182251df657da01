/* Stand-in for ML Kit: its barcode detector is native Android code that cannot load on the JVM, so this hands the decoding on to ZXing. */
package com.google.mlkit.vision.barcode;

/** Makes barcode scanners. */
public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
