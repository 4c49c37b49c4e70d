/*
 * Stand-in for the Flutter engine, which is not rebuilt here: it holds the parts the app talks
 * to (the JNI bridge, the renderer and the messenger that carries channels to the Dart side).
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    public final FlutterJNI flutterJNI;
    public final FlutterRenderer renderer;
    public final BinaryMessenger dartExecutor = new BinaryMessenger();

    public FlutterEngine(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
        this.renderer = new FlutterRenderer(flutterJNI);
    }
}
