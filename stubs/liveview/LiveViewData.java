/* Stand-in for the USB camera and its driver: no camera can be attached here, so this plays one whose sensor sees a given scene. */
package liveview;

import android.graphics.Bitmap;

/** One live-view frame. */
public class LiveViewData {
    public final Bitmap bitmap;

    public LiveViewData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
