/*
 * Drives the plug-in through FlutterHost as the Dart side would and checks the events it streams
 * back, each a map keyed by purposeData. Every test gets a new host, since JUnit makes a new
 * instance per test. connect plugs in a camera, calls initCamera, and reads the camera back from
 * the plug-in by reflection. Time moves only when host.run idles the main looper. Delayed camera
 * reports (frames every 100 ms, a 100 ms focus, a 200 ms transfer) therefore show up only after
 * enough simulated milliseconds.
 */
package brinonia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.ImageView
import brinonia.FlutterHost.Companion.NOT_IMPLEMENTED
import brinonia.FlutterHost.Companion.scene
import cameracontrol.Camera
import cameracontrol.CameraHandler
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BrinoNiaPluginTest {
    private val host = FlutterHost()

    /**
     * The camera is plugged in before initCamera because init connects only what is plugged in at
     * that moment. Calling connect again disconnects the earlier camera and starts the new one.
     */
    private fun connect(name: String = "Canon EOS 80D", scene: Bitmap = scene(), vararg args: Pair<String, Any?>): Camera {
        host.plugIn(name, scene)
        host.call("initCamera", *args)
        return camera()
    }

    /**
     * Reads the plug-in's private field named camera, so renaming that field breaks these tests.
     * The cast fails if the field holds null.
     */
    private fun camera() = host.plugin.javaClass.getDeclaredField("camera").let { it.isAccessible = true; it.get(host.plugin) as Camera }

    /**
     * 500 ms covers the camera's 100 ms focus plus its 200 ms transfer, whichever way the shot is
     * taken. last() throws if no picture event arrived.
     */
    private fun picture(vararg args: Pair<String, Any?>): Map<*, *> {
        host.call("takePicture", *args)
        host.run(500)
        return host.events("takePicture").last()
    }

    /**
     * decodeByteArray gives null for bytes that are not an image, and that null fails here at the
     * return.
     */
    private fun decode(event: Map<*, *>): Bitmap = (event["data"] as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Splits a packed colour into red, green and blue so tests can destructure the three values.
     */
    private fun rgb(pixel: Int) = listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))

    @Test
    fun getPlatformVersionAnswersTheRelease() {
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion"))
    }

    @Test
    fun initCameraConnectsThePluggedInCamera() {
        host.plugIn("Canon EOS 80D")
        // The answer echoes the timestamp argument. The camera's zero-delay start report,
        // delivered during the call's 10 ms of looper time, gives one cameraStarted true.
        assertEquals("Init Camera 42", host.call("initCamera", "timestamp" to "42"))
        assertEquals(listOf(true), host.events("cameraStarted").map { it["data"] })
    }

    @Test
    fun initCameraWithNoCameraReportsNoCameraFound() {
        // Nothing is plugged in, so the handler reports no camera found and never a start.
        host.call("initCamera")
        assertEquals(listOf(true), host.events("onNoCameraFound").map { it["data"] })
        assertTrue(host.events("cameraStarted").isEmpty())
    }

    @Test
    fun liveViewStartsWithFramesAndStops() {
        connect()
        host.call("startLiveView")
        // Frames come every 100 ms after startLiveView, so 300 ms brings at least two, and the
        // test expects a checkDeviceBusy event with each frame.
        host.run(300)
        assertEquals(mapOf("purposeData" to "liveView", "data" to true, "cameraName" to "Canon EOS 80D"), host.events("liveView")[0])
        assertTrue(host.events("checkDeviceBusy").size >= 2)
        host.call("stopLiveView")
        assertEquals(false, host.events("liveView")[1]["data"])
        val frames = host.events("checkDeviceBusy").size
        // 500 more milliseconds without a new busy report shows that stopping cancelled the
        // repeating frame.
        host.run(500)
        assertEquals(frames, host.events("checkDeviceBusy").size)
    }

    @Test
    fun nativePictureViewShowsTheNewestFrame() {
        connect(scene = scene(64, 32))
        host.call("startLiveView")
        // startLiveView at about 10 ms posts the first frame for about 110 ms. Running until about
        // 170 ms lets exactly one frame through, hence the single busy report below.
        host.run(150)
        // The factory hands back the plug-in's own view, so its ImageView must already hold the
        // frame delivered above.
        val view = host.registry.getViewFactory("native_picture_view").create(host.app, 0, null).view as ImageView
        val shown = (view.drawable as BitmapDrawable).bitmap
        assertTrue(shown.sameAs(scene(64, 32)))
        assertEquals(listOf(false), host.events("checkDeviceBusy").map { it["data"] })
    }

    @Test
    fun takePictureSendsTheJpegAtItsQuality() {
        connect()
        val best = picture("quality" to 100)
        assertEquals("IMG_0001.JPG", best["filename"])
        assertEquals(1, best["orientation"])
        // capturedDate must follow the camera's yyyy:MM:dd HH:mm:ss form, for example 2026:12:16
        // 10:00:00.
        assertTrue((best["capturedDate"] as String).matches(Regex("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals((best["data"] as ByteArray).size, best["size"])
        val bitmap = decode(best)
        // The default scene is 80 by 40, and the JPEG must keep that full size.
        assertEquals(listOf(80, 40), listOf(bitmap.width, bitmap.height))
        assertEquals(listOf(80, 40), listOf(best["width"], best["height"]))
        val worst = picture("quality" to 5)
        // For the same scene, quality 5 must encode to fewer bytes than quality 100.
        assertTrue((worst["data"] as ByteArray).size < (best["data"] as ByteArray).size)
    }

    @Test
    fun filtersGrayOrTintThePicture() {
        connect()
        // Pixel (10, 20) lies in the scene's light yellow left half, (230, 230, 120). Gray must
        // bring the three channels within 6 of each other and keep red above 150.
        val (r, g, b) = rgb(decode(picture("filter" to "BW")).getPixel(10, 20))
        assertTrue(Math.abs(r - g) < 6 && Math.abs(g - b) < 6 && r > 150)
        val (tr, tg, tb) = rgb(decode(picture("filter" to "Vintage")).getPixel(10, 20))
        // Vintage must tint warm: red above green by more than 4, and green above blue by more
        // than 15.
        assertTrue(tr > tg + 4 && tg > tb + 15)
        val (pr, pg, pb) = rgb(decode(picture()).getPixel(10, 20))
        // With no filter the yellow survives JPEG roughly: red and green above 200, and blue near
        // 120, under 150.
        assertTrue(pr > 200 && pg > 200 && pb < 150)
    }

    @Test
    fun orientationCodesTurnThePicture() {
        connect()
        // The scene's right half is blue; the last value tells whether blue ends up at the top left.
        for ((code, expected) in listOf(6 to listOf(90, 40, 80, true), 3 to listOf(180, 80, 40, true), 8 to listOf(270, 40, 80, false), 5 to listOf(5, 80, 40, false))) {
            // Calls the listener method directly with an 8 by 4 thumbnail and the 80 by 40 scene,
            // skipping the camera's transfer delay. The event is therefore read at once, without
            // running the looper.
            host.plugin.onPictureTaken(1, "IMG_0001.JPG", "2026:12:16 10:00:00", scene(8, 4), scene(), code)
            val event = host.events("takePicture").last()
            val bitmap = decode(event)
            assertEquals(expected, listOf(event["orientation"], bitmap.width, bitmap.height, Color.blue(bitmap.getPixel(5, 5)) > 180))
        }
    }

    @Test
    fun mirrorFlipsLeftAndRight() {
        connect()
        val bitmap = decode(picture("isMirror" to true))
        // Mirrored, the blue half must sit at x 5, and the yellow, whose blue channel is about
        // 120, at x 75.
        assertTrue(Color.blue(bitmap.getPixel(5, 20)) > 180 && Color.blue(bitmap.getPixel(75, 20)) < 150)
    }

    @Test
    fun rawFilesSendNothing() {
        connect()
        // A .CR2 name must yield no event, even though a full bitmap is supplied.
        host.plugin.onPictureTaken(1, "IMG_0001.CR2", "2026:12:16 10:00:00", scene(8, 4), scene(), 1)
        assertTrue(host.events("takePicture").isEmpty())
    }

    @Test
    fun takeLiveViewPictureSendsTheCurrentFrame() {
        // The timestamp given to initCamera becomes the capturedDate of live-view pictures.
        connect(scene = scene(64, 32), args = arrayOf("timestamp" to "7"))
        host.call("startLiveView")
        host.run(150)
        host.call("takeLiveViewPicture")
        val event = host.events("takePicture").single()
        // Live-view pictures are named by thirteen digits plus .JPG, not by the camera's IMG
        // counter.
        assertTrue((event["filename"] as String).matches(Regex("\\d{13}\\.JPG")))
        assertEquals("7", event["capturedDate"])
        // The picture has the live frame's 64 by 32 size, not the default 80 by 40.
        assertEquals(listOf(64, 32), decode(event).let { listOf(it.width, it.height) })
    }

    @Test
    fun changeSettingSetsTheProperties() {
        val camera = connect()
        host.call("changeSetting", "exp" to 3, "iso" to 100, "wb" to 4, "av" to 5, "tv" to 6)
        // Expects exp to land on property 16, iso on 3, wb on 4, av on 2 and tv on 1. Each is
        // reported by name with its value, in call order.
        assertEquals(listOf(3, 100, 4, 5, 6), listOf(16, 3, 4, 2, 1).map { camera.getProperty(it) })
        assertEquals(listOf("EXP_3", "ISO_100", "WB_4", "AV_5", "TV_6"), host.events("onPropertyChanged").map { it["data"] })
    }

    @Test
    fun propertyReportsNameTheirProperty() {
        connect()
        host.plugin.onPropertyDescChanged(3, intArrayOf(100, 200))
        host.plugin.onPropertyDescChanged(99, intArrayOf(1))
        host.plugin.onPropertyChanged(5, 2)
        host.plugin.onPropertyChanged(99, 2)
        // drop(1) skips connect's cameraStarted event. A known property is reported as its name
        // plus the value or values; unknown property 99 gives an event with no data key.
        assertEquals(listOf(mapOf("purposeData" to "onPropertyDescChanged", "data" to "ISO_[100, 200]"),
            mapOf("purposeData" to "onPropertyDescChanged"),
            mapOf("purposeData" to "onPropertyChanged", "data" to "SHOOTINGMODE_2"),
            mapOf("purposeData" to "onPropertyChanged")), host.events.drop(1))
    }

    @Test
    fun focusAndUnfocus() {
        val camera = connect()
        host.call("focus")
        // 150 ms passes the camera's 100 ms focus delay.
        host.run(150)
        assertTrue(camera.isFocused())
        host.call("unfocus")
        assertFalse(camera.isFocused())
    }

    @Test
    fun isOldDslrTellsTheOldModels() {
        // With no camera connected the answer is false.
        assertEquals(false, host.call("isOldDslr"))
        connect("Canon EOS 80D")
        assertEquals(false, host.call("isOldDslr"))
        // connect again replaces the 80D with a 1300D on the same host.
        connect("Canon EOS 1300D")
        assertEquals(true, host.call("isOldDslr"))
    }

    @Test
    fun oldDslrsShootWithFocusAndKeepTheirFocus() {
        val camera = connect("Canon EOS 1200D")
        val reports = mutableListOf<String>()
        // Replaces the handler's listener with a proxy that records each callback's name and then
        // forwards the call, so the plug-in still gets every report. args is null for callbacks
        // without parameters, hence the empty array.
        CameraHandler.getInstance(host.app).setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Camera.Listener::class.java)) { _, method, args ->
            reports.add(method.name)
            method.invoke(host.plugin, *(args ?: arrayOf()))
        } as Camera.Listener)
        assertEquals("IMG_0001.JPG", picture()["filename"])
        // On the camera only focus() reports onSettingChanged, so this picture must have been
        // taken without that path.
        assertFalse(reports.contains("onSettingChanged"))
        host.call("unfocus")
        // For this model, unfocus must leave the focus held.
        assertTrue(camera.isFocused())
    }

    @Test
    fun checkDeviceBusySendsTheBusyState() {
        connect()
        host.call("checkDeviceBusy")
        host.call("takePicture")
        host.call("checkDeviceBusy")
        // The camera turns busy as soon as a focus or shot is requested, so the check after
        // takePicture reads true.
        assertEquals(listOf(false, true), host.events("checkDeviceBusy").map { it["data"] })
    }

    @Test
    fun shutdownAndCloseUsbConnectionDisconnect() {
        val camera = connect()
        host.call("shutdownCamera")
        assertFalse(camera.isConnected())
        connect()
        host.call("closeUsbConnection")
        // connect reports true each time, and both shutdownCamera and closeUsbConnection must
        // report false.
        assertEquals(listOf(true, false, true, false), host.events("cameraStarted").map { it["data"] })
    }

    private fun qrCodes(vararg texts: String): Bitmap {
        // Each text gets a 200 px square tile, and its 180 px code sits 10 px in from the tile's
        // edges on a white margin. Two texts give a 400 by 200 image.
        val bitmap = Bitmap.createBitmap(200 * texts.size, 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        texts.forEachIndexed { i, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180)
            // matrix[x, y] is ZXing's BitMatrix get, true where a module is dark.
            for (x in 0 until 180) for (y in 0 until 180) if (matrix[x, y]) bitmap.setPixel(200 * i + 10 + x, 10 + y, Color.BLACK)
        }
        return bitmap
    }

    @Test
    fun qrScannerSendsEachCodeUntilDisabledOrStopped() {
        connect(scene = qrCodes("first code", "second code"), args = arrayOf("isQrScanner" to true))
        host.call("startLiveView")
        host.run(100)
        // One frame must yield both codes. The set ignores the order they are found in.
        assertEquals(setOf("first code", "second code"), host.events("qrScanner").map { it["data"] }.toSet())
        assertEquals(2, host.events("qrScanner").size)
        host.call("disableQRScanner")
        host.run(300)
        // After disableQRScanner, 300 ms of frames must bring no new code.
        assertEquals(2, host.events("qrScanner").size)
        connect(scene = qrCodes("third"), args = arrayOf("isQrScanner" to true))
        host.call("startLiveView")
        host.run(100)
        assertEquals("third", host.events("qrScanner")[2]["data"])
        host.call("stopLiveView")
        host.call("startLiveView")
        host.run(300)
        // After stopLiveView and a restart, scanning must stay off until initCamera asks for it
        // again.
        assertEquals(3, host.events("qrScanner").size)
    }

    @Test
    fun experienceFramesComeAtMostOncePerGap() {
        connect(args = arrayOf("isGenerateExp" to true, "experienceDirPath" to "/exp", "expMillisecondsGap" to 60000))
        host.call("startLiveView")
        // 1000 ms brings about ten frames, but the 60000 ms gap must let only one through.
        host.run(1000)
        val frame = host.events("sendExpImage").single()
        assertEquals("/exp", frame["expDirPath"])
        assertEquals(listOf(80, 40), decode(frame).let { listOf(it.width, it.height) })
    }

    @Test
    fun experienceFramesNeedADirectoryAndNoCapture() {
        connect(args = arrayOf("isGenerateExp" to true, "expMillisecondsGap" to 0))
        host.call("startLiveView")
        host.run(350)
        host.call("stopLiveView")
        // Without experienceDirPath nothing is sent, even with a gap of 0.
        assertTrue(host.events("sendExpImage").isEmpty())
        connect(args = arrayOf("isGenerateExp" to true, "experienceDirPath" to "/exp", "expMillisecondsGap" to 0))
        host.call("startLiveView")
        host.call("takePicture")
        host.run(250)
        // While the requested capture is under way no experience frames may come; by 500 ms they
        // must.
        assertTrue(host.events("sendExpImage").isEmpty())
        host.run(250)
        assertTrue(host.events("sendExpImage").isNotEmpty())
    }

    @Test
    fun usbDetachedReportsBusyFromDetached() {
        host.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // No camera is connected. 10 ms lets the main looper deliver the broadcast, and the only
        // event must be a busy report marked as coming from the detach.
        host.run(10)
        assertEquals(listOf(mapOf("purposeData" to "checkDeviceBusy", "data" to true, "isFromDetached" to true)), host.events)
    }

    @Test
    fun eventsAreDroppedAfterCancel() {
        connect()
        // onCancel drops the sink, so this first check is lost. listen subscribes again, so only
        // the later check arrives.
        host.streamHandler().onCancel(null)
        host.call("checkDeviceBusy")
        host.listen()
        host.call("checkDeviceBusy")
        assertEquals(1, host.events("checkDeviceBusy").size)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Both methods must answer notImplemented rather than success.
        assertEquals(NOT_IMPLEMENTED, host.call("formatCard"))
        assertEquals(NOT_IMPLEMENTED, host.call("deletePictureFromSdCard"))
    }

    @Test
    fun detachRemovesTheHandlers() {
        // Detaching must unregister the handlers of both channels.
        host.plugin.onDetachedFromEngine(host.binding)
        assertNull(host.messenger.getMessageHandler(FlutterHost.METHOD_CHANNEL))
        assertNull(host.messenger.getMessageHandler(FlutterHost.EVENT_CHANNEL))
    }
}
