/*
 * Receives each new Surface of the native host view; the app points it at the player controller.
 */
package app.player;

import android.view.Surface;

public interface ActivityCallback {
    void accept(Surface surface);
}
