/*
 * Hands a surface, or null, to the activity's player controller and returns the unit value. The
 * click listeners and surface callback reach it through the shared listener field.
 */
package app.player;

import android.view.Surface;

import com.example.shortplay.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SurfaceSinkFunction implements Function1 {

    public final int kind;

    public final MainActivity activity;

    public SurfaceSinkFunction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Casting null succeeds, so a null argument reaches setSurface as null; the dismiss and
        // open-app listeners rely on this to detach.
        Surface surface = (Surface) obj;
        switch (this.kind) {
            case 0:
                PlayerController playerController = this.activity.playerController;
                // Without a controller the surface is dropped, and the unit value is still
                // returned.
                if (playerController != null) {
                    playerController.setSurface(surface);
                }
                return Unit.INSTANCE;
            default:
                PlayerController controller = this.activity.playerController;
                if (controller != null) {
                    controller.setSurface(surface);
                }
                return Unit.INSTANCE;
        }
    }
}
