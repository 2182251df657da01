/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that is told when an activity attaches and detaches. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
