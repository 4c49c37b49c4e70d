/*
 * Logs every change in the hosting window's visibility, tagged with the owning floating window's
 * tag, so the floating player's show and hide transitions can be traced.
 */
package app.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.util.AppLog;

public final class VisibilityFrameLayout extends FrameLayout {

    public final FloatingWindow window;

    public VisibilityFrameLayout(FloatingWindow window, Context context) {
        super(context);
        this.window = window;
    }

    @Override // android.view.View
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE is given a name here; any other visibility code is logged as its raw
        // number, so GONE appears as "8".
        String name = visibility != View.VISIBLE ? String.valueOf(visibility) : "VISIBLE";
        AppLog.log("[" + this.window.tag + "] onWindowVisibilityChanged=" + name);
    }
}
