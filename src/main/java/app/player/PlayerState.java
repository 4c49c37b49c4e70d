/*
 * Per-player state shared by that player's data sources; lock guards released, active and the set
 * of open stream handles.
 */
package app.player;

import java.util.HashSet;

public final class PlayerState {
    public final Object lock = new Object();
    public final StreamLoader loader = new StreamLoader();
    public final HashSet activeStreams = new HashSet();
    public boolean active = true;
    public boolean released;
}
