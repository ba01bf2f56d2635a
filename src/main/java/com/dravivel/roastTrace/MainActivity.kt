/*
 * Declares an Android activity that hosts Flutter by inheriting FlutterFragmentActivity without
 * overrides.
 */
package com.dravivel.roastTrace

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity()
