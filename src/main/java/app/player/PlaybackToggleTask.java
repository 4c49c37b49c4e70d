/*
 * Runs a playback change for one player instance. Kind 0 toggles between playing and paused; any
 * other kind pauses.
 */
package app.player;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackToggleTask implements Runnable {

    public final int kind;

    public final PlayerInstance instance;

    public PlaybackToggleTask(PlayerInstance instance, int kind) {
        this.kind = kind;
        this.instance = instance;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Any failure from the engine is swallowed, so a bad player state cannot break the
                // thread that runs this task.
                try {
                    ExoPlayer engine = this.instance.player;
                    if (engine.isPlaying()) {
                        engine.setPlaying(false);
                    } else {
                        engine.setPlaying(true);
                    }
                } catch (Throwable ignored) {
                }
                return;
            default:
                try {
                    // setPlaying(false) is applied even when the player is already paused.
                    this.instance.player.setPlaying(false);
                } catch (Throwable ignored) {
                }
                return;
        }
    }
}
