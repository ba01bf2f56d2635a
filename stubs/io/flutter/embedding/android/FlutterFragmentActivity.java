/*
 * Stand-in for Flutter's engine host, which no reachable registry serves. It is a plain Activity
 * with no engine, so that MainActivity starts unchanged.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterFragmentActivity extends Activity {
}
