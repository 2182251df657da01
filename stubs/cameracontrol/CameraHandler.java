/* Stand-in for the USB camera and its driver: no camera can be attached here, so this plays one whose sensor sees a given scene. */
package cameracontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

/** Finds the plugged-in camera and passes the camera's reports to the listener on the main looper. */
public class CameraHandler {
    private static CameraHandler instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera.Listener listener;
    private String pluggedName;
    private Bitmap pluggedScene;
    private Camera camera;

    private CameraHandler(Context context) {
        this.context = context;
    }

    /** The one handler of the application (Robolectric starts a new application for each test). */
    public static synchronized CameraHandler getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new CameraHandler(application);
        }
        return instance;
    }

    /** Device side: plugs in a camera named deviceName whose sensor sees scene. */
    public void plugIn(String deviceName, Bitmap scene) {
        pluggedName = deviceName;
        pluggedScene = scene;
    }

    public void setListener(Camera.Listener listener) {
        this.listener = listener;
    }

    /** Connects the plugged-in camera anew, or reports that there is none. */
    public void init(Context context, Intent intent) {
        if (camera != null) {
            camera.disconnect();
        }
        if (pluggedName == null) {
            report(0, Camera.Listener::onNoCameraFound);
        } else {
            Camera started = new Camera(pluggedName, pluggedScene, this);
            camera = started;
            report(0, l -> l.onCameraStarted(started));
        }
    }

    /** Disconnects the camera. */
    public void shutdown() {
        Camera stopped = camera;
        if (stopped != null) {
            camera = null;
            stopped.disconnect();
            report(0, l -> l.onCameraStopped(stopped));
        }
    }

    void report(long delayMillis, Consumer<Camera.Listener> call) {
        mainHandler.postDelayed(() -> {
            if (listener != null) {
                call.accept(listener);
            }
        }, delayMillis);
    }

    void cancel(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    void post(long delayMillis, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
