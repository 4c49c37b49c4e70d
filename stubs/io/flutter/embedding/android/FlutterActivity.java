/*
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: it starts
 * the engine through the injector's loader, shows the Flutter surface view attached to the
 * engine's renderer, and lets the subclass register its channels in configureFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public FlutterEngine flutterEngine;
    public FrameLayout flutterContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterLoader loader = FlutterInjector.instance().loader;
        loader.ensureInitialized(getApplicationContext(), null);
        flutterEngine = new FlutterEngine(loader.flutterJNI);
        FlutterSurfaceView flutterView = new FlutterSurfaceView(this);
        flutterView.attachToRenderer(flutterEngine.renderer);
        flutterContainer = new FrameLayout(this);
        flutterContainer.addView(flutterView);
        setContentView(flutterContainer);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
