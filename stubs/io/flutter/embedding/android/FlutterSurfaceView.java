/*
 * Stand-in for the Flutter embedding's FlutterSurfaceView, which no registry here serves: a
 * SurfaceView whose surface, once created, is handed to an attached renderer.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

import app.player.FlutterSurfaceCallback;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterRenderer renderer;
    public boolean detached;
    public boolean surfaceAvailable;

    public FlutterSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(new FlutterSurfaceCallback(1, this));
    }

    public void attachToRenderer(FlutterRenderer renderer) {
        this.renderer = renderer;
        if (surfaceAvailable) connectSurfaceToRenderer();
    }

    public void connectSurfaceToRenderer() {
        renderer.startRenderingToSurface(getHolder().getSurface());
    }
}
