/* Stand-in for the USB camera and its driver: no camera can be attached here, so this plays one whose sensor sees a given scene. */
package cameracontrol;

import android.graphics.Bitmap;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import liveview.LiveViewData;

/** A connected camera: live view, properties, focus and shots. */
public class Camera {
    /** The camera's state once focused: ready to shoot. */
    private static final int STATE_FOCUSED = 14337;
    private static final long FRAME_MILLIS = 100;
    private static final long FOCUS_MILLIS = 100;
    private static final long TRANSFER_MILLIS = 200;

    private final String deviceName;
    private final Bitmap scene;
    private final CameraHandler handler;
    private final Map<Integer, Integer> properties = new HashMap<>();
    private boolean connected = true;
    private boolean busy;
    private boolean liveView;
    private boolean focused;
    private boolean autoTransfer = true;
    private LiveViewData previousLiveViewData;
    private int picturesTaken;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            LiveViewData data = new LiveViewData(scene.copy(Bitmap.Config.ARGB_8888, false));
            handler.report(0, l -> l.onLiveViewData(data));
            handler.post(FRAME_MILLIS, this);
        }
    };

    Camera(String deviceName, Bitmap scene, CameraHandler handler) {
        this.deviceName = deviceName;
        this.scene = scene;
        this.handler = handler;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    /** True from a focus or shot request until its picture is delivered. */
    public boolean isBusy() {
        return busy;
    }

    public void setAutoTransfer(boolean autoTransfer) {
        this.autoTransfer = autoTransfer;
    }

    public void setPreviousLiveViewData(LiveViewData previousLiveViewData) {
        this.previousLiveViewData = previousLiveViewData;
    }

    /** On, reports the start and then a frame every FRAME_MILLIS; off, stops the frames. */
    public void setLiveView(boolean on) {
        liveView = on;
        handler.cancel(frame);
        if (on) {
            handler.report(0, Listener::onLiveViewStarted);
            handler.post(FRAME_MILLIS, frame);
        } else {
            handler.report(0, Listener::onLiveViewStopped);
        }
    }

    public boolean liveViewActive() {
        return liveView;
    }

    public void setProperty(int property, int value) {
        properties.put(property, value);
        handler.report(0, l -> l.onPropertyChanged(property, value));
    }

    /** The value last set, 0 for one never set. */
    public int getProperty(int property) {
        Integer value = properties.get(property);
        return value == null ? 0 : value;
    }

    /** Focuses, then reports that it is ready to shoot the next picture. */
    public void focus() {
        focusThen(l -> l.onSettingChanged(picturesTaken + 1, STATE_FOCUSED));
    }

    public void releaseFocus() {
        focused = false;
    }

    /** Device side, for the example and tests: whether the camera holds its focus. */
    public boolean isFocused() {
        return focused;
    }

    /** Focuses, then takes the next picture. */
    public void shootWithFocus() {
        focusThen(l -> takeShutter(picturesTaken + 1));
    }

    private void focusThen(Consumer<Listener> next) {
        busy = true;
        handler.report(0, Listener::onFocusStarted);
        handler.report(FOCUS_MILLIS, l -> {
            focused = true;
            l.onFocusEnded(true);
            next.accept(l);
        });
    }

    /** Takes picture number pictureId and delivers it once transferred. */
    public void takeShutter(int pictureId) {
        busy = true;
        String capturedDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
        Bitmap picture = scene.copy(Bitmap.Config.ARGB_8888, false);
        handler.report(TRANSFER_MILLIS, l -> {
            picturesTaken = pictureId;
            busy = false;
            Bitmap thumbnail = Bitmap.createScaledBitmap(picture,
                    Math.max(1, picture.getWidth() / 8), Math.max(1, picture.getHeight() / 8), true);
            l.onPictureTaken(pictureId, String.format(Locale.US, "IMG_%04d.JPG", pictureId),
                    capturedDate, thumbnail, picture, 1);
        });
    }

    void disconnect() {
        connected = false;
        liveView = false;
        busy = false;
        handler.cancel(frame);
    }

    /** What the camera reports, on the main looper. */
    public interface Listener {
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        void onNoCameraFound();

        void onError(String message);

        void onPropertyChanged(int property, int value);

        void onPropertyDescChanged(int property, int[] values);

        void onSettingChanged(int value, int state);

        void onLiveViewStarted();

        void onLiveViewData(LiveViewData liveViewData);

        void onLiveViewStopped();

        void onFocusStarted();

        void onFocusPointSet();

        void onFocusEnded(boolean focused);

        void onBulbStarted();

        void onBulbExposureTime(int exposureTime);

        void onBulbStopped();

        void onPictureTaken(int pictureId, String filename, String capturedDate, Bitmap thumbnail,
                Bitmap bitmap, int orientation);
    }
}
