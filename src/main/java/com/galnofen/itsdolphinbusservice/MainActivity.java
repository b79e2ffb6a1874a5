package com.galnofen.itsdolphinbusservice;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Main Activity for Implements FlutterActivity 
 */
public final class MainActivity extends FlutterActivity {

}
