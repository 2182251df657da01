/* Stand-in for ML Kit: its barcode detector is native Android code that cannot load on the JVM, so this hands the decoding on to ZXing. */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Finds the QR codes in an image, the one format this stand-in reads. */
public class BarcodeScanner implements Closeable {
    private final BarcodeScannerOptions options;
    private boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /** Every QR code in the image; none found is a success with an empty list. Fails once closed. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Task.forException(new IllegalStateException("This detector is already closed!"));
        }
        List<Barcode> barcodes = new ArrayList<>();
        // Only QR codes are ever read here, unlike ML Kit, which also reads many other formats.
        if ((options.getFormats() & Barcode.FORMAT_QR_CODE) == 0) {
            return Task.forResult(barcodes);
        }
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // Decodes at once on the calling thread, where ML Kit completes the task later.
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(binary)) {
                barcodes.add(new Barcode(result));
            }
        } catch (NotFoundException e) {
            // No QR code in this image.
        }
        return Task.forResult(barcodes);
    }

    @Override
    public void close() {
        closed = true;
    }
}
