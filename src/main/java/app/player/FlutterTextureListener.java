/*
 * Listens to a TextureView in one of two modes chosen by variant. Variant 0 logs events with the
 * FlutterHost tag and, when the static FlutterHost.surfaceCallback is set, hands it a new Surface
 * built on the texture. Any other variant drives a FlutterTextureView. It tracks
 * surfaceAvailable, connects the surface to the renderer and forwards size changes, and on
 * destruction releases the controller's Surface. The renderer calls happen only while a renderer
 * is present and the controller is not detached.
 */
package app.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import app.util.AppLog;
import io.flutter.embedding.android.FlutterTextureView;

public final class FlutterTextureListener implements TextureView.SurfaceTextureListener {

    public final int variant;

    public final Object target;

    public FlutterTextureListener(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }


    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        switch (this.variant) {
            case 0:
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] texture available " + width + "x" + height);
                ActivityCallback consumer = FlutterHost.surfaceCallback;
                if (consumer != null) {
                    // A fresh Surface wraps the texture each time it becomes available, and this
                    // listener keeps no reference to it.
                    consumer.accept(new Surface(surfaceTexture));
                }
                break;
            default:
                FlutterTextureView controller = (FlutterTextureView) this.target;
                // The flag is set even with no renderer or while detached, so surfaceAvailable
                // records that a surface exists whether or not it was connected here.
                controller.surfaceAvailable = true;
                if (controller.renderer != null && !controller.detached) {
                    controller.connectSurfaceToRenderer();
                }
                break;
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        switch (this.variant) {
            case 0:
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] texture destroyed");
                // Returning true tells the TextureView to release the SurfaceTexture itself after
                // this callback.
                return true;
            default:
                FlutterTextureView controller = (FlutterTextureView) this.target;
                controller.surfaceAvailable = false;
                FlutterRenderer flutterRenderer = controller.renderer;
                if (flutterRenderer != null && !controller.detached) {
                    flutterRenderer.stopRenderingToSurface();
                    // The Surface is nulled right after release, so the later check cannot release
                    // it a second time.
                    Surface surface = controller.surface;
                    if (surface != null) {
                        surface.release();
                        controller.surface = null;
                    }
                }
                // Covers the case where no renderer was attached or the controller was detached:
                // the Surface is still released and cleared.
                Surface surface = controller.surface;
                if (surface != null) {
                    surface.release();
                    controller.surface = null;
                }
                return true;
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        switch (this.variant) {
            case 0:
                // In this mode a size change is only logged; the consumer is not handed the
                // surface again.
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] texture sizeChanged " + width + "x" + height);
                break;
            default:
                FlutterTextureView controller = (FlutterTextureView) this.target;
                FlutterRenderer flutterRenderer = controller.renderer;
                // Without a renderer, or while detached, the new size is dropped rather than
                // stored.
                if (flutterRenderer != null && !controller.detached) {
                    flutterRenderer.flutterJNI.onSurfaceChanged(width, height);
                }
                break;
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
