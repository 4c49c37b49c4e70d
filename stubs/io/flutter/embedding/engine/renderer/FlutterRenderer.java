/*
 * Stand-in for the Flutter engine's FlutterRenderer, which no registry here serves: it hands a
 * surface to the engine (FlutterJNI) and creates the textures that native video is drawn into.
 */
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterRenderer {
    /** A texture that Flutter shows and native code draws into. */
    public static final class SurfaceTextureRegistryEntry {
        public final long id;
        public final SurfaceTexture surfaceTexture;

        SurfaceTextureRegistryEntry(long id) {
            this.id = id;
            this.surfaceTexture = new SurfaceTexture((int) id);
        }

        public void release() {
            surfaceTexture.release();
        }
    }

    public final FlutterJNI flutterJNI;
    public boolean rendering;
    private long nextTextureId;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public void startRenderingToSurface(Surface surface) {
        flutterJNI.onSurfaceCreated(surface);
        rendering = true;
    }

    public void stopRenderingToSurface() {
        flutterJNI.onSurfaceDestroyed();
        rendering = false;
    }

    public SurfaceTextureRegistryEntry createSurfaceTexture() {
        return new SurfaceTextureRegistryEntry(++nextTextureId);
    }
}
