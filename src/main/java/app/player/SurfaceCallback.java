/*
 * Forwards the player view's drawing surface to the shared surface listener. Both creation and
 * every size or format change hand over the holder's current surface, so the player always draws
 * to the latest one. Destruction hands over null, so the player leaves the released surface.
 */
package app.player;

import android.view.SurfaceHolder;

import com.example.shortplay.FloatingPlayerService;

import kotlin.jvm.internal.Intrinsics;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        if (listener != null) {
            listener.invoke(surfaceHolder.getSurface());
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        if (listener != null) {
            listener.invoke(surfaceHolder.getSurface());
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        if (listener != null) {
            listener.invoke(null);
        }
    }
}
