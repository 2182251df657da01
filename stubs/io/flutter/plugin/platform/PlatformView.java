/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.plugin.platform;

import android.view.View;

/** An Android view shown inside the Flutter app. */
public interface PlatformView {
    View getView();

    void dispose();
}
