/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.embedding.android;

import android.app.Activity;

/** The activity that hosts the Flutter app. */
public class FlutterActivity extends Activity {}
