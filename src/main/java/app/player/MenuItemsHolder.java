/*
 * The floating player as the app holds it: closing it ends the floating player service and tells
 * the Dart side that the floating player closed.
 */
package app.player;

import android.content.Intent;

import com.example.shortplay.FloatingPlayerService;
import com.example.shortplay.MainActivity;

public final class MenuItemsHolder {
    public final MainActivity activity;

    public MenuItemsHolder(MainActivity activity) {
        this.activity = activity;
    }

    public void close() {
        activity.stopService(new Intent(activity, FloatingPlayerService.class));
        new PlaybackAction(activity, 2).invoke();
    }
}
