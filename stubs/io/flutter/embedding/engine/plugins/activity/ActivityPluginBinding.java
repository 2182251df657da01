/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the engine hands an ActivityAware plug-in: the attached activity. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
