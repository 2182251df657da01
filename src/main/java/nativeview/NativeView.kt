/*
 * Holds one ImageView as the Flutter platform view and puts each frame's bitmap into it. getView
 * always returns that same ImageView, so whoever holds it sees later frames as well.
 */
package nativeview

import android.content.Context
import android.view.View
import android.widget.ImageView

import io.flutter.plugin.platform.PlatformView

import liveview.LiveViewData

/** The live-view screen: shows the newest frame that the plug-in hands it. */
class NativeView(context: Context) : PlatformView {
    private val imageView: ImageView = ImageView(context)

    fun setLiveViewData(liveViewData: LiveViewData?) {
        imageView.setImageBitmap(liveViewData?.bitmap)
    }

    override fun getView(): View {
        return imageView
    }

    // The one view is handed out again by the factory, so disposing keeps it.
    override fun dispose() {}
}
