/*
 * Closes the floating player when tapped: it first hands a null surface to the shared surface
 * listener, then closes the player if one exists.
 */
package app.player;

import android.view.View;

import com.example.shortplay.FloatingPlayerService;

public final class PlayerDismissClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        if (listener != null) {
            listener.invoke(null);
        }
        MenuItemsHolder menuItemsHolder = FloatingPlayerService.player;
        if (menuItemsHolder != null) {
            menuItemsHolder.close();
        }
    }
}
