/*
 * Connects a USB camera to a Flutter app. Calls on one method channel drive a CameraHandler and
 * the Camera it reports, and camera callbacks go back as maps keyed by "purposeData" through a
 * single event sink. Live view frames are drawn into a NativeView that is registered as a platform
 * view. Depending on the flags initCamera stores, each frame is also either scanned for QR codes
 * or compressed and sent as an experience image, at most once per gap. takePicture stores the
 * output options and starts focusing, and the picture itself arrives later through onPictureTaken
 * and is transformed in saveTakenPicture. The capturing flag joins the two paths: takePicture sets
 * it, saveTakenPicture clears it, and while it is set no experience frames are emitted.
 */
package brinonia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import cameracontrol.Camera
import cameracontrol.CameraHandler

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import liveview.LiveViewData

import nativeview.NativeView
import nativeview.NativeViewFactory

import java.io.ByteArrayOutputStream

/** BrinoNiaPlugin */
class BrinoNiaPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler,
    Camera.Listener, ActivityAware {
    private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    private lateinit var channel: MethodChannel
    private lateinit var ctx: Context
    /**
     * Set by initCamera and used only for the shutdown calls.
     */
    private var cameraUsb: CameraHandler? = null
    private var activity: FlutterActivity? = null
    /**
     * Assigned only in onCameraStarted, so the branches that dereference it with !! need that
     * callback to have run first.
     */
    private var camera: Camera? = null
    /**
     * The newest live view frame, and the one before it: onLiveViewData shifts them on each frame,
     * and stopLiveView clears both.
     */
    private var currentLiveViewData: LiveViewData? = null
    private var previousLiveViewData: LiveViewData? = null
    private var liveView: NativeView? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel; every event is sent with ?. so events are dropped
     * while no listener is attached.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * JPEG quality for saveTakenPicture; takePicture sets it, defaulting to 100.
     */
    private var quality: Int = 100
    private var isLandscape: Boolean = false
    /**
     * True from takePicture until saveTakenPicture finishes, and suppresses experience frames
     * meanwhile.
     */
    private var capturing: Boolean = false
    private var isMirror: Boolean = false
    /**
     * Null means no filter, "BW" means plain grayscale, and any other value means grayscale with a
     * warm tint.
     */
    private var filter: String? = null
    private var isQrScanner: Boolean = false
    private var isGenerateExp: Boolean = false
    /**
     * Comes from initCamera and is used as the captured date for takeLiveViewPicture, which fails
     * with !! if it was never passed.
     */
    private var timestamp: String? = null
    /**
     * Zero means no experience frame has been sent yet, so the first eligible frame passes the gap
     * check at once.
     */
    private var lastExpTime: Long = 0
    private var experienceDirPath: String? = null
    /**
     * Minimum milliseconds between experience frames, for example with a gap of 1000 and the last
     * frame at 5000, a frame at 5800 is skipped and one at 6000 is sent.
     */
    private var expMillisecondsGap: Int = 1000

    private val integerList = mutableListOf<Int>()

    /**
     * Restricts the scanner to QR codes, so other barcode formats are not reported.
     */
    private var scannerOptions = BarcodeScannerOptions
        .Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()

    /**
     * Created lazily in onLiveViewData, or created fresh by initCamera, which closes the previous
     * one first.
     */
    private var barcodeScanner: BarcodeScanner? = null
    /**
     * Registered in onAttachedToEngine for attach and detach broadcasts, and unregistered in
     * onDetachedFromEngine.
     */
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                Log.d("CANON CAMERA", "ACTION_USB_ATTACHED")

            } else if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                // On detach, auto transfer is turned off and a busy state of true is reported,
                // with isFromDetached marking it apart from the busy reports sent on live view
                // frames.
                camera?.setAutoTransfer(false)
                Log.d("CANON CAMERA", "ACTION_USB_DETACHED")

                val usbDetached: MutableMap<String, Any> = mutableMapOf()
                usbDetached["purposeData"] = "checkDeviceBusy"
                usbDetached["data"] = true
                usbDetached["isFromDetached"] = true
                eventSink?.success(usbDetached)
            }
        }
    }

    override fun onError(message: String?) {
        Log.d("ONERROR", message!!)

    }

    /**
     * Reports the list of allowed values for a property as the code's prefix followed by the array
     * text, so property 3 with values 100 and 200 gives "ISO_[100, 200]" and a null array gives
     * "ISO_null"; for any other property code the map is sent without a "data" key.
     */
    override fun onPropertyDescChanged(property: Int, values: IntArray?) {
        Log.d("TEST", "onPropertyDescChanged")
        Log.d("TEST", values.contentToString())
        val propChanged: MutableMap<String, Any> = mutableMapOf()
        propChanged["purposeData"] = "onPropertyDescChanged"

        val prefix = when (property) {
            1 -> "TV_"
            2 -> "AV_"
            3 -> "ISO_"
            4 -> "WB_"
            16 -> "EXP_"
            5 -> "SHOOTINGMODE_"
            else -> null
        }
        if (prefix != null) {
            propChanged["data"] = prefix + values.contentToString()
        }

        eventSink?.success(propChanged)

    }

    /**
     * The stop is reported under the "cameraStarted" purpose with data false, so Flutter tracks
     * both transitions through one key.
     */
    override fun onCameraStopped(stoppedCamera: Camera?) {
        Log.d("TEST", "CAMERA STOPPED")
        val cameraStopped: MutableMap<String, Any> = mutableMapOf()
        cameraStopped["purposeData"] = "cameraStarted"
        cameraStopped["data"] = false

        // send to streamhandler Flutter

        eventSink?.success(cameraStopped)
    }

    override fun onPictureTaken(
        pictureId: Int,
        filename: String,
        capturedDate: String,
        thumbnail: Bitmap,
        bitmap: Bitmap,
        orientation: Int
    ) {
        // Only the full bitmap is passed on, while pictureId and thumbnail are ignored.
        saveTakenPicture(filename, capturedDate, bitmap, orientation)
    }

    override fun onLiveViewData(liveViewData: LiveViewData?) {
        // The frames are shifted before the new one is stored, so the previous frame stays
        // available as a fallback and is handed to the camera.
        previousLiveViewData = currentLiveViewData
        currentLiveViewData = liveViewData
        camera!!.setPreviousLiveViewData(previousLiveViewData)
        // A null frame updates only the history, and sends no event and draws nothing.
        if (currentLiveViewData != null) {
            val checkBusy: MutableMap<String, Any> = mutableMapOf()
            checkBusy["purposeData"] = "checkDeviceBusy"
            // The busy state is reported on every non-null frame, so Flutter receives it at the
            // live view frame rate.
            checkBusy["data"] = camera!!.isBusy()
            eventSink?.success(checkBusy)
            liveView!!.setLiveViewData(currentLiveViewData)
            // QR mode and experience frames exclude each other, and QR mode wins when both flags
            // are set.
            if (isQrScanner) {
                val image = InputImage.fromBitmap(currentLiveViewData!!.bitmap, 0)
                if (barcodeScanner == null) {
                    barcodeScanner = BarcodeScanning.getClient(scannerOptions)
                }
                // Processing is asynchronous, and each decoded code with a raw value sends its own
                // event, so a code kept in view is reported again on every frame it is found in.
                barcodeScanner!!.process(image)
                    .addOnSuccessListener { barcodes ->
                        barcodes.forEach {
                            val rawValue = it.rawValue
                            if (rawValue != null) {
                                val qrScanner: MutableMap<String, Any> = mutableMapOf()
                                qrScanner["purposeData"] = "qrScanner"
                                qrScanner["data"] = rawValue
                                eventSink?.success(qrScanner)
                            }
                        }
                    }
                    .addOnFailureListener {
                        Log.d("BARCODE BOS", it.message.toString())
                    }

            } else if (isGenerateExp && (lastExpTime == 0L || System.currentTimeMillis() - lastExpTime >= expMillisecondsGap) && !capturing) {
                // The time is recorded before the work, so a frame that fails below still uses up
                // its slot.
                lastExpTime = System.currentTimeMillis()

                try {
                    // The matrix is identity, so createBitmap yields an unrotated copy of the
                    // frame.
                    val matrix = Matrix()


                    // Use the image in the live view or the previous live view
                    val liveViewBitmap =
                        currentLiveViewData?.bitmap ?: previousLiveViewData?.bitmap
                    // If neither frame has a bitmap, the !! throws, the catch below swallows it,
                    // and the frame is dropped without an event.
                    val width = liveViewBitmap?.width!!
                    val height = liveViewBitmap?.height!!

                    val liveViewBitmapNew = Bitmap.createBitmap(
                        liveViewBitmap,
                        0,
                        0,
                        width,
                        height,
                        matrix,
                        true
                    )

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // Experience frames use a fixed quality of 50, regardless of the quality
                    // field.
                    liveViewBitmapNew.compress(
                        Bitmap.CompressFormat.JPEG,
                        50,
                        byteArrayOutputStream
                    )
                    val bytes: ByteArray = byteArrayOutputStream.toByteArray()


                    // Without a non-empty directory path, the compressed bytes are made but never
                    // sent.
                    if (experienceDirPath != null && experienceDirPath!!.isNotEmpty()) {
                        val sendExpImage: MutableMap<String, Any> = mutableMapOf()
                        sendExpImage["purposeData"] = "sendExpImage"
                        sendExpImage["data"] = bytes
                        sendExpImage["expDirPath"] = experienceDirPath!!
                        eventSink?.success(sendExpImage)
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    override fun onBulbExposureTime(exposureTime: Int) {
        Log.d("CANON CAMERA", "onBulbExposureTime")
    }

    /**
     * Uses the same prefixes as onPropertyDescChanged with a single value, so property 1 with
     * value 42 gives "TV_42"; an unknown code sends no "data".
     */
    override fun onPropertyChanged(property: Int, value: Int) {
        Log.d("TEST", "onPropertyChanged" + value)
        val propChanged: MutableMap<String, Any> = mutableMapOf()
        propChanged["purposeData"] = "onPropertyChanged"

        val prefix = when (property) {
            1 -> "TV_"
            2 -> "AV_"
            3 -> "ISO_"
            4 -> "WB_"
            16 -> "EXP_"
            5 -> "SHOOTINGMODE_"
            else -> null
        }
        if (prefix != null) {
            propChanged["data"] = prefix + value
        }

        eventSink?.success(propChanged)
    }

    override fun onSettingChanged(value: Int, state: Int) {
        // Only this one state passes the value on to takeShutter, and every other state is
        // ignored.
        if (state == 14337) {
            camera!!.takeShutter(value)
        }
    }

    /**
     * Stopping live view also ends QR mode and closes the scanner, so QR scanning resumes only
     * after a later initCamera requests it.
     */
    override fun onLiveViewStopped() {
        Log.d("LIVE", "STOPPED")
        val liveViewStopped: MutableMap<String, Any> = mutableMapOf()
        liveViewStopped["purposeData"] = "liveView"
        liveViewStopped["data"] = false
        isQrScanner = false
        barcodeScanner?.close()
        // send to streamhandler Flutter
        eventSink?.success(liveViewStopped)


    }

    override fun onLiveViewStarted() {
        Log.d("LIVE", "STARTED ")

        camera!!.setPreviousLiveViewData(previousLiveViewData)
        val liveViewStarted: MutableMap<String, Any> = mutableMapOf()
        liveViewStarted["purposeData"] = "liveView"
        // Reports the camera's actual live view state rather than a fixed true.
        liveViewStarted["data"] = camera!!.liveViewActive()
        liveViewStarted["cameraName"] = camera!!.deviceName
        // send to streamhandler Flutter
        eventSink?.success(liveViewStarted)
    }

    override fun onNoCameraFound() {
        Log.d("TEST", "NO CAMERA FOUND")
        val cameraNotFound: MutableMap<String, Any> = mutableMapOf()
        cameraNotFound["purposeData"] = "onNoCameraFound"
        cameraNotFound["data"] = true
        eventSink?.success(cameraNotFound)
    }

    override fun onBulbStarted() {
        Log.d("CANON CAMERA", "onBulbStarted")
    }

    override fun onFocusStarted() {
        Log.d("FOCUS STARTED", "SINI")
    }

    override fun onFocusPointSet() {
        Log.d("FOCUS POINT", "SINI")
    }

    override fun onFocusEnded(focused: Boolean) {
        Log.d("FOCUS ENDED", focused.toString())

    }

    override fun onBulbStopped() {
        Log.d("CANON CAMERA", "onBulbStopped")
    }

    /**
     * Only one sink is kept, so a later listen replaces the earlier one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }


    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is kept for initCamera, which reads its intent; the cast throws if the host
        // activity is not a FlutterActivity.
        activity = binding.activity as FlutterActivity

    }

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {

        // Sets up both channels, the USB receiver and the live view; this must run before any
        // method call, since ctx and liveView are first set here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "canon_camera")
        channel.setMethodCallHandler(this)
        val eventChannelStream =
            EventChannel(flutterPluginBinding.binaryMessenger, "canon_camera_event_channel_stream")
        eventChannel = eventChannelStream

        eventChannelStream.setStreamHandler(this)
        this.ctx = flutterPluginBinding.applicationContext
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)

        ctx.registerReceiver(usbReceiver, filter)
        this.flutterPluginBinding = flutterPluginBinding
        // This same NativeView instance is given to the factory and fed by onLiveViewData, so
        // frames appear in the platform view without going through the channel.
        liveView = NativeView(this.ctx)
        flutterPluginBinding
            .platformViewRegistry
            .registerViewFactory(
                "native_picture_view",
                NativeViewFactory(liveView)
            )


    }

    override fun onDetachedFromActivity() {
        Log.d("TEST", "DETACHED")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.d("TEST", "DETACHEDCONFIGCHANGES")
    }

    /**
     * Clears both handlers and the USB receiver, which undoes what onAttachedToEngine set up.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        channel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        ctx.unregisterReceiver(usbReceiver)

    }

    /**
     * Each branch yields the value passed to result.success, and the two notImplemented branches
     * return early so the result is not answered twice.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {

        result.success(
            if (call.method == "getPlatformVersion") {
                "Android ${Build.VERSION.RELEASE}"

            } else if (call.method == "startLiveView") {
                // Does nothing without a camera, and the real outcome arrives later as a
                // "liveView" event from onLiveViewStarted.
                camera?.setLiveView(true)
                "Start Live View"
            } else if (call.method == "stopLiveView") {
                // The frames are cleared only when live view is active, so a later session does
                // not start from a stale frame.
                if (camera != null) {
                    if (camera!!.liveViewActive()) {
                        currentLiveViewData = null
                        previousLiveViewData = null
                        camera!!.setLiveView(false)
                    }

                }
                "Stop Live View"

            } else if (call.method == "shutdownCamera") {
                // Errors while shutting down are swallowed, and the call is still answered with
                // its fixed text.
                if (cameraUsb != null) {
                    try {
                        cameraUsb!!.shutdown()

                    } catch (e: Exception) {

                    }
                }

                "Shutdown Camera"
            } else if (call.method == "closeUsbConnection") {
                if (camera != null) {
                    cameraUsb!!.shutdown()
                }

                "Close USB Connection"
            } else if (call.method == "disableQRScanner") {
                // Only clears the flag and leaves the scanner open; onLiveViewStopped is what
                // closes it.
                if (camera != null) {
                    isQrScanner = false
                }

                "Disable QR Scanner"
            } else if (call.method == "takeLiveViewPicture") {

                if (camera != null) {


                    // Saves the current frame under a millisecond timestamp name with orientation
                    // 1, which saveTakenPicture leaves unrotated. The mirror, filter and quality
                    // settings left from the last takePicture still apply, and a missing timestamp
                    // or frame throws.
                    saveTakenPicture(
                        "${System.currentTimeMillis()}" + ".JPG",
                        timestamp!!,
                        currentLiveViewData!!.bitmap,
                        1
                    )
                }

                "takeLiveViewPicture"
            } else if (call.method == "checkDeviceBusy") {
                // The answer goes through the event sink as a "checkDeviceBusy" event, while the
                // method result is only a fixed text.
                if (camera != null) {
                    val deviceBusy: MutableMap<String, Any> = mutableMapOf()
                    deviceBusy["purposeData"] = "checkDeviceBusy"
                    deviceBusy["data"] = camera!!.isBusy()
                    eventSink?.success(deviceBusy)
                }

                "Check Device Busy"
            } else if (call.method == "focus") {
                camera?.focus()
                "Focus"
            } else if (call.method == "unfocus") {
                if (camera != null) {
                    // For device names containing either of the two model strings, the focus
                    // release is skipped.
                    if (!camera!!.getDeviceName().lowercase().contains("1200d") && !camera!!.getDeviceName().lowercase().contains("1300d")) {
                        camera!!.releaseFocus()

                    }

                }

                "Unfocus"
            } else if (call.method == "changeSetting") {


                // Each setting is optional and applied in the order exp, iso, wb, av, tv, and an
                // exception stops the rest from being applied.
                val exp: Int? = call.argument("exp")
                val iso: Int? = call.argument("iso")
                val wb: Int? = call.argument("wb")
                val av: Int? = call.argument("av")
                val tv: Int? = call.argument("tv")
                // Property codes: 16 exposure compensation, 3 ISO, 4 white balance, 2 aperture, 1 shutter speed
                try {
                    if (camera != null) {
                        if (exp != null) {
                            camera!!.setProperty(16, exp)
                        }
                        if (iso != null) {
                            camera!!.setProperty(3, iso)

                        }
                        if (wb != null) {
                            camera!!.setProperty(4, wb)
                        }
                        if (av != null) {
                            camera!!.setProperty(2, av)
                        }
                        if (tv != null) {
                            camera!!.setProperty(1, tv)
                        }
                    }

                } catch (e: Exception) {
                    Log.d("FAILED TO SETTING", e.toString())
                }

                "Change Settings"
            } else if (call.method == "takePicture") {
                // These options are stored for saveTakenPicture, which runs only when
                // onPictureTaken delivers the picture.
                quality = call.argument("quality") ?: 100
                isLandscape = call.argument("isLandscape") ?: false
                isMirror = call.argument("isMirror") ?: false
                filter = call.argument("filter")
                // Devices matching the two model strings shoot with focus in one call, while
                // others only start focusing here.
                if (camera!!.getDeviceName().lowercase().contains("1200d") ||
                    camera!!.getDeviceName().lowercase().contains("1300d")
                ) {
                    camera!!.shootWithFocus()
                } else {
                    camera!!.focus()
                }
                // Set after the request, and cleared again only by saveTakenPicture.
                capturing = true
                true
            } else if (call.method == "isOldDslr") {
                (camera?.getDeviceName()
                    ?.lowercase()?.contains("1200d") == true || camera?.getDeviceName()
                    ?.lowercase()?.contains("1300d") == true)

            } else if (call.method == "initCamera") {
                // The camera itself arrives later through onCameraStarted, so on a first init
                // camera is still null and the property logs below throw, which the catch absorbs.
                val handler = CameraHandler.getInstance(this.ctx)
                this.cameraUsb = handler
                handler.setListener(this);
                // Needs an attached activity, since its intent is passed to init.
                handler.init(this.ctx, this.activity!!.intent);
                isQrScanner = call.argument("isQrScanner") ?: false
                isGenerateExp = call.argument("isGenerateExp") ?: false
                timestamp = call.argument("timestamp")
                experienceDirPath = call.argument("experienceDirPath")
                expMillisecondsGap = call.argument("expMillisecondsGap") ?: 1000

                // A fresh scanner replaces any earlier one so the QR mode starts clean.
                if (isQrScanner) {
                    barcodeScanner?.close()
                    barcodeScanner = BarcodeScanning.getClient(scannerOptions)
                }
                try {
                    Log.d("SETTING ISO Speed", camera!!.getProperty(3)
                        .toString())
                    Log.d(
                        "SETTING Shutter Speed",
                        camera!!.getProperty(1).toString()
                    )
                    Log.d("SETTING WB", camera!!.getProperty(4).toString())
                    Log.d(
                        "SETTING Exp C",
                        camera!!.getProperty(16).toString()
                    )
                } catch (e: Exception) {
                    Log.d("ERROR SETTINGS", e.toString())
                }
                "Init Camera $timestamp"
            } else if (call.method == "deletePictureFromSdCard") {
                // Nothing deletes on the card yet, so the call is answered as not implemented.
                result.notImplemented()
                return
            } else {
                result.notImplemented()
                return
            }
        )
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d("TEST", "REATTACHED")
    }

    /**
     * Clears the sink, so later events are dropped until onListen runs again.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        eventChannel = null
    }

    override fun onCameraStarted(startedCamera: Camera?) {
        Log.d("TEST", "CAMERA STARTED")
        camera = startedCamera

        // Auto transfer is turned off, and the connection state is reported as the "cameraStarted"
        // data.
        camera!!.setAutoTransfer(false)
        val cameraStarted: MutableMap<String, Any> = mutableMapOf()
        cameraStarted["purposeData"] = "cameraStarted"
        cameraStarted["data"] = camera!!.isConnected()
        eventSink?.success(cameraStarted)


    }

    /**
     * Rotates, mirrors and optionally filters the bitmap, then sends it as a takePicture event. A
     * filename containing ".CR" is skipped: no event is sent, and capturing is cleared.
     */
    private fun saveTakenPicture(
        filename: String,
        capturedDate: String,
        bitmap: Bitmap,
        orientation: Int,
    ) {
        // Maps 6 to 90, 3 to 180 and 8 to 270 degrees, and keeps any other value as given, so 1
        // stays 1 and gets no rotation.
        var orientationCase = orientation
        when (orientation) {
            6 -> {
                orientationCase = 90
            }
            3 -> {
                orientationCase = 180
            }
            8 -> {
                orientationCase = 270
            }
            else -> {
                orientationCase = orientation
            }
        }

        // RAW files (.CR*) are not converted
        if (!filename.contains(".CR")) {

            val matrix = Matrix()

            // Each turn rotates back by its angle: 90 by -90, 180 by -180 and 270 by -270 degrees. A
            // 6000x4000 frame with orientation 6 comes out 4000x6000.
            if (orientationCase == 90 || orientationCase == 180 || orientationCase == 270) {
                matrix.postRotate(-orientationCase.toFloat())
            }

            if (isMirror) {
                // Mirrors horizontally about the bitmap's center, applied after any rotation in
                // the same matrix.
                matrix.postScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f)
            }
            val rotatedBitmap =
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )

            var rotatedBitmapNew = rotatedBitmap

            // The filter draws the unrotated original onto a new ARGB canvas and then applies the
            // same matrix, so the filtered output is rotated and mirrored too and replaces
            // rotatedBitmap.
            if (filter != null) {
                val bmpGrayscale =
                    Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val c = Canvas(bmpGrayscale)
                val cm = ColorMatrix()
                val tint = ColorMatrix()
                cm.setSaturation(0f)
                // "BW" keeps the plain grayscale, while any other non-null filter name gets the
                // warm tint.
                if (filter != "BW") {
                    cm.setSaturation(0f)
                    // Warm tint on top of the grayscale
                    tint.setScale(1f, 0.95f, 0.82f, 1f)
                    // setConcat(tint, cm) applies the grayscale first and the scale second, so a
                    // gray of 200 becomes R 200, G 190, B 164.
                    cm.setConcat(tint, cm)
                }
                val paint = Paint()
                paint.colorFilter = ColorMatrixColorFilter(cm)
                c.drawBitmap(bitmap, 0f, 0f, paint)

                rotatedBitmapNew =
                    Bitmap.createBitmap(
                        bmpGrayscale,
                        0,
                        0,
                        bmpGrayscale.width,
                        bmpGrayscale.height,
                        matrix,
                        true
                    )
            }

            val byteArrayOutputStream = ByteArrayOutputStream()
            // Uses the quality set by takePicture, which defaults to 100.
            rotatedBitmapNew.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                byteArrayOutputStream
            )
            val bytes: ByteArray = byteArrayOutputStream.toByteArray()


            // The event reports the mapped angle and the output size after rotation, so an
            // orientation 6 frame of 6000x4000 is reported as 90 with width 4000 and height 6000.
            val takePicture: MutableMap<String, Any> = mutableMapOf()
            takePicture["purposeData"] = "takePicture"
            takePicture["filename"] = filename
            takePicture["data"] = bytes
            takePicture["orientation"] = orientationCase
            takePicture["capturedDate"] = capturedDate
            takePicture["size"] = bytes.size
            takePicture["width"] = rotatedBitmapNew.width
            takePicture["height"] = rotatedBitmapNew.height
            eventSink?.success(takePicture)


        }
        // Clearing capturing only after the event is sent, or the RAW file skipped, lets
        // onLiveViewData resume experience frames.
        capturing = false
    }
}
