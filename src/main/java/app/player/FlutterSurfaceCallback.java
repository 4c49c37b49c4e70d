/*
 * SurfaceHolder counterpart of the texture listener, with the same two modes. Variant 0 logs
 * events and passes the holder's Surface to FlutterHost.surfaceCallback on creation and on every
 * change, so the consumer can receive the same Surface several times. Other variants drive a
 * FlutterSurfaceView. They mark surfaceAvailable, and connect and resize only while a
 * renderer exists and the controller is not detached.
 */
package app.player;

import android.view.SurfaceHolder;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import app.util.AppLog;
import io.flutter.embedding.android.FlutterSurfaceView;

public final class FlutterSurfaceCallback implements SurfaceHolder.Callback {

    public final int variant;

    public final Object target;

    public FlutterSurfaceCallback(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        switch (this.variant) {
            case 0:
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] surfaceChanged " + width + "x" + height);
                ActivityCallback consumer = FlutterHost.surfaceCallback;
                if (consumer != null) {
                    consumer.accept(holder.getSurface());
                }
                break;
            default:
                FlutterSurfaceView controller = (FlutterSurfaceView) this.target;
                FlutterRenderer flutterRenderer = controller.renderer;
                if (flutterRenderer != null && !controller.detached) {
                    // A size that arrives while no renderer is attached is dropped, not kept for a
                    // later connection.
                    flutterRenderer.flutterJNI.onSurfaceChanged(width, height);
                }
                break;
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
        switch (this.variant) {
            case 0:
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] surfaceCreated valid=" + holder.getSurface().isValid());
                ActivityCallback consumer = FlutterHost.surfaceCallback;
                if (consumer != null) {
                    // Creation and change both forward the Surface, so a consumer set only after
                    // creation still receives it on the next change.
                    consumer.accept(holder.getSurface());
                }
                break;
            default:
                FlutterSurfaceView controller = (FlutterSurfaceView) this.target;
                // Recorded before the renderer check, so availability is tracked even when no
                // connection is made here.
                controller.surfaceAvailable = true;
                if (controller.renderer != null && !controller.detached) {
                    controller.connectSurfaceToRenderer();
                }
                break;
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
        switch (this.variant) {
            case 0:
                AppLog.log("[" + ((FlutterHost) this.target).tag + "] surfaceDestroyed");
                break;
            default:
                FlutterSurfaceView controller = (FlutterSurfaceView) this.target;
                // Unlike the texture mode, no Surface is released here. This mode only clears the
                // flag and, with an attached renderer, calls stopRenderingToSurface on it.
                controller.surfaceAvailable = false;
                FlutterRenderer flutterRenderer = controller.renderer;
                if (flutterRenderer != null && !controller.detached) {
                    flutterRenderer.stopRenderingToSurface();
                }
                break;
        }
    }
}
