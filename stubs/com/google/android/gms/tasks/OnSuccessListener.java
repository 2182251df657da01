/* Stand-in for ML Kit: its barcode detector is native Android code that cannot load on the JVM, so this hands the decoding on to ZXing. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
