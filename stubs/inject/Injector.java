/*
 * Stand-in for the Flutter embedding's FlutterInjector, which no registry here serves: the shared
 * executor and the loader that starts the engine.
 */
package inject;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import engine.ShellArgsRunner;

public final class Injector {
    private static Injector instance;

    public final ExecutorService executor = Executors.newCachedThreadPool();
    public ShellArgsRunner loader = new ShellArgsRunner(new FlutterJNI(), executor);

    public static synchronized Injector instance() {
        if (instance == null) instance = new Injector();
        return instance;
    }
}
