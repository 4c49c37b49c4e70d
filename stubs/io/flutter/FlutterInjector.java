/*
 * Stand-in for the Flutter embedding's FlutterInjector, which no registry here serves: the shared
 * executor and the loader that starts the engine.
 */
package io.flutter;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static FlutterInjector instance;

    public final ExecutorService executor = Executors.newCachedThreadPool();
    public FlutterLoader loader = new FlutterLoader(new FlutterJNI(), executor);

    public static synchronized FlutterInjector instance() {
        if (instance == null) instance = new FlutterInjector();
        return instance;
    }
}
