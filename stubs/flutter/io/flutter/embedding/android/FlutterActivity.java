package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's FlutterActivity, which no registry here serves. The Flutter engine is not
 * rebuilt: this is a plain Activity so that MainActivity builds and can be started.
 */
public class FlutterActivity extends Activity {
}
