/*
 * Stands in for the Flutter engine around the plug-in. The constructor attaches the plug-in to a
 * binding made from the Robolectric application, a messenger and a view registry, then to a
 * FlutterActivity, and only then subscribes to the event channel, since its handler exists only
 * after attachment. call sends a method to the handler registered on the method channel and
 * records the answer. Every event is both kept in events and passed to onEvent. Nothing delayed
 * happens until run advances the paused main looper.
 */
package brinonia

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import cameracontrol.CameraHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Flutter host's part: attaches the plug-in as the engine does and talks to it as the Dart side does. */
class FlutterHost(private val onEvent: (Map<*, *>) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val registry = PlatformViewRegistry()
    val plugin = BrinoNiaPlugin()
    val binding = FlutterPlugin.FlutterPluginBinding(app, messenger, registry)
    val events = mutableListOf<Map<*, *>>()

    init {
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        // The binding here only supplies the activity built above.
        plugin.onAttachedToActivity { activity }
        listen()
    }

    fun streamHandler() = messenger.getMessageHandler(EVENT_CHANNEL) as EventChannel.StreamHandler

    // Each event is cast to a map, so an event of any other type throws. Calling listen again
    // after onCancel subscribes a new sink.
    fun listen() = streamHandler().onListen(null) { events.add(it as Map<*, *>); onEvent(it) }

    /** Plugs a camera into the camera stand-in. */
    fun plugIn(name: String, scene: Bitmap = scene()) = CameraHandler.getInstance(app).plugIn(name, scene)

    /** Calls method through the messenger, then runs the main looper a little; gives the answer. */
    fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // NO_ANSWER tells "never answered" apart from a success with null, and NOT_IMPLEMENTED
        // from any real value. Both compare by identity.
        var answer: Any? = NO_ANSWER
        val handler = messenger.getMessageHandler(METHOD_CHANNEL) as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        // 10 ms of looper time delivers the zero-delay reports posted during the call before the
        // answer is returned.
        run(10)
        return answer
    }

    // Advances the paused main looper's clock by millis and runs every message that falls due by
    // then.
    fun run(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun events(purpose: String) = events.filter { it["purposeData"] == purpose }

    companion object {
        const val METHOD_CHANNEL = "canon_camera"
        const val EVENT_CHANNEL = "canon_camera_event_channel_stream"
        val NO_ANSWER = Any()
        val NOT_IMPLEMENTED = Any()

        /** A scene whose left half is light yellow and right half blue. */
        fun scene(width: Int = 80, height: Int = 40): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.rgb(230, 230, 120))
            // For width 80, columns 40 to 79 are blue (30, 60, 220) and the rest stay (230, 230,
            // 120). For an odd width such as 81, the blue part is one column wider.
            for (x in width / 2 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.rgb(30, 60, 220))
            return bitmap
        }
    }
}
