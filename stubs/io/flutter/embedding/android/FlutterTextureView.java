/*
 * Stand-in for the Flutter embedding's FlutterTextureView, which no registry here serves: a
 * TextureView whose surface, once available, is handed to an attached renderer.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.Surface;
import android.view.TextureView;

import app.player.FlutterTextureListener;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterTextureView extends TextureView {
    public FlutterRenderer renderer;
    public boolean detached;
    public boolean surfaceAvailable;
    public Surface surface;

    public FlutterTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(new FlutterTextureListener(1, this));
    }

    public void attachToRenderer(FlutterRenderer renderer) {
        this.renderer = renderer;
        if (surfaceAvailable) connectSurfaceToRenderer();
    }

    public void connectSurfaceToRenderer() {
        if (surface != null) surface.release();
        surface = new Surface(getSurfaceTexture());
        renderer.startRenderingToSurface(surface);
    }
}
