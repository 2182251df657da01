/*
 * Prints one whole session: each call's answer, then every streamed event, with byte arrays shown
 * only by their length so a JPEG or frame stays one short line. A camera is plugged in first,
 * because initCamera only connects what is already there.
 */
package brinonia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The example: one session of the plug-in as a Flutter app drives it. Run with the README's command. */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    @Test
    fun session() {
        val host = FlutterHost { event ->
            println("event " + event.mapValues { (_, v) -> if (v is ByteArray) "${v.size} bytes" else v })
        }
        host.plugIn("Canon EOS 80D")
        fun call(method: String, vararg args: Pair<String, Any?>) {
            println("$method -> " + host.call(method, *args))
            // 500 simulated ms after each call lets frames, focus and the 200 ms picture transfer
            // arrive before the next call.
            host.run(500)
        }
        call("initCamera", "timestamp" to "20261216")
        call("startLiveView")
        call("changeSetting", "iso" to 100, "wb" to 2)
        call("takePicture", "quality" to 90)
        call("stopLiveView")
        call("shutdownCamera")
    }
}
