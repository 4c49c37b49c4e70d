/*
 * Stand-in for the Flutter embedding's FlutterLoader, which no registry here serves: it loads the
 * app's compiled Dart library (getLibraryName) and starts the engine with the shell arguments.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public class FlutterLoader {
    public final FlutterJNI flutterJNI;
    public final ExecutorService executor;

    public FlutterLoader(FlutterJNI flutterJNI, ExecutorService executor) {
        this.flutterJNI = flutterJNI;
        this.executor = executor;
    }

    public void ensureInitialized(Context context, String[] args) {
        flutterJNI.init(args);
    }

    public String getLibraryName() {
        return "libapp.so";
    }
}
