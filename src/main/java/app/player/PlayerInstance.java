/*
 * Value holder tying a player id to its media Player, texture entry, shared PlayerState and
 * Surface, with field-by-field equality, hashing and a debug string.
 */
package app.player;

import android.view.Surface;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import androidx.media3.exoplayer.ExoPlayer;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerInstance {
    public final int playerId;
    public final ExoPlayer player;
    public final FlutterRenderer.SurfaceTextureRegistryEntry textureEntry;
    /**
     * The only field treated as nullable: equals compares it null-safely and hashCode counts null
     * as 0.
     */
    public final PlayerState streams;
    public final Surface surface;

    public PlayerInstance(int playerId, ExoPlayer player, FlutterRenderer.SurfaceTextureRegistryEntry textureEntry, PlayerState streams, Surface surface) {
        this.playerId = playerId;
        this.player = player;
        this.textureEntry = textureEntry;
        this.streams = streams;
        this.surface = surface;
    }

    @Override
    public final boolean equals(Object other) {
        // A reference to itself is equal at once; otherwise all five fields must match.
        if (this != other) {
            if (other instanceof PlayerInstance) {
                PlayerInstance that = (PlayerInstance) other;
                if (this.playerId == that.playerId && this.player.equals(that.player) && this.textureEntry.equals(that.textureEntry) && Intrinsics.areEqual(this.streams, that.streams) && this.surface.equals(that.surface)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in declaration order by multiplying by 31 and adding the next
        // field's hash.
        int result = Integer.hashCode(this.playerId) * 31;
        int result2 = (this.player.hashCode() + result) * 31;
        int result3 = (this.textureEntry.hashCode() + result2) * 31;
        PlayerState playerState = this.streams;
        int i = 0;
        if (playerState != null) {
            i = playerState.hashCode();
        }
        return (31 * (i + result3)) + this.surface.hashCode();
    }

    @Override
    public final String toString() {
        return "PlayerInstance(id=" + this.playerId + ", player=" + this.player + ", textureEntry=" + this.textureEntry + ", streams=" + this.streams + ", surface=" + this.surface + ')';
    }
}
