/*
 * Every create call returns the same NativeView and ignores context, id and args; if the view is
 * null, create throws a NullPointerException.
 */
package nativeview

import android.content.Context

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Hands out the plug-in's single NativeView for each native_picture_view. */
class NativeViewFactory(private val liveView: NativeView?) : PlatformViewFactory(null) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return liveView!!
    }
}
