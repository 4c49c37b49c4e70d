/*
 * Logs every change in the hosting window's visibility, tagged with the owning floating window's
 * tag, so the floating player's show and hide transitions can be traced.
 */
package app.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

import app.util.AppLog;

public final class VisibilityFrameLayout extends FrameLayout {

    public final FloatingWindow window;

    public VisibilityFrameLayout(FloatingWindow floatingWindow, Context context) {
        super(context);
        this.window = floatingWindow;
    }

    @Override // android.view.View
    public final void onWindowVisibilityChanged(int i2) {
        super.onWindowVisibilityChanged(i2);
        // Only 0 is given a name here; any other visibility code is logged as its raw number, so 8
        // appears as "8".
        String str = i2 != 0 ? String.valueOf(i2) : "VISIBLE";
        List list = FloatingWindow.logs;
        FloatingWindow floatingWindow = this.window;
        AppLog.log("[" + floatingWindow.tag + "] onWindowVisibilityChanged=" + str);
    }
}
