/*
 * Keeps the app's players by id. Each player is an engine fed by a data source factory: the caching
 * HTTP source for plain videos, the crypto source for encrypted ones. It draws into a Flutter
 * texture, or into the surface set by the floating player or the native host view. Player events
 * (errors, video sizes) go to the Dart side through eventSink on the main thread.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.example.shortplay.CryptoNative;

import app.media.cache.CachingHttpDataSource;
import app.media.cache.RetryErrorPolicy;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import io.flutter.plugin.common.EventChannel;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.HashMap;

public final class PlayerController {
    public final Context context;
    public final FlutterRenderer renderer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<Integer, PlayerInstance> players = new HashMap<>();
    public volatile EventChannel.EventSink eventSink;
    public int currentId = -1;

    public PlayerController(Context context, FlutterRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    public void openVideo(long position, String url, int playerId) {
        OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(CachingHttpDataSource.sharedClient);
        open(playerId, url, () -> new CachingHttpDataSource(http), null, position);
    }

    public void openEncryptedVideo(int playerId, String url, String keyHex, long start) {
        PlayerState state = new PlayerState();
        open(playerId, url, new CryptoDataSourceFactory(this, url, keyHex, state), state, start);
    }

    private void open(int playerId, String url, DataSource.Factory factory, PlayerState state, long position) {
        resetPlayer(playerId);
        Uri uri = Uri.parse(url);
        FlutterRenderer.SurfaceTextureRegistryEntry entry = renderer.createSurfaceTexture();
        Surface surface = new Surface(entry.surfaceTexture);
        ExoPlayer player = new ExoPlayer(factory, new RetryErrorPolicy(3), new ExoPlayer.Listener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                handler.post(new VideoSizeReporter(PlayerController.this, playerId, width, height));
            }

            @Override
            public void onPlayerError(IOException error) {
                handler.post(() -> {
                    resetPlayer(playerId);
                    emitEvent(playerId, error.getMessage() != null ? error.getMessage() : "\u65e0\u6cd5\u64ad\u653e\u89c6\u9891", "error");
                });
            }
        });
        PlayerInstance instance = new PlayerInstance(playerId, player, entry, state, surface);
        players.put(playerId, instance);
        currentId = playerId;
        for (PlayerInstance other : players.values()) setActive(other, other == instance);
        player.setVideoSurface(surface);
        player.seekTo(position);
        player.prepare(uri);
        player.setPlaying(true);
    }

    /** An inactive player's native streams are marked inactive, and active again when it is current. */
    private void setActive(PlayerInstance instance, boolean active) {
        PlayerState state = instance.streams;
        if (state == null) return;
        synchronized (state.lock) {
            state.active = active;
            for (Object handle : state.activeStreams) CryptoNative.nativePlayerStreamSetActive((Long) handle, active);
        }
    }

    /** Releases the player: its open streams are closed and it refuses new ones. */
    public void resetPlayer(int playerId) {
        PlayerInstance instance = players.remove(playerId);
        if (instance == null) return;
        PlayerState state = instance.streams;
        if (state != null) {
            synchronized (state.lock) {
                state.released = true;
                for (Object handle : state.activeStreams) CryptoNative.nativePlayerStreamClose((Long) handle);
                state.activeStreams.clear();
            }
            state.loader.cancel();
        }
        instance.player.release();
        instance.surface.release();
        instance.textureEntry.release();
    }

    public void emitEvent(int playerId, Object value, String type) {
        handler.post(new SendPlayerEventTask(this, playerId, type, value));
    }

    /** Draws the current player into the given surface, or back into its texture for null. */
    public void setSurface(Surface surface) {
        PlayerInstance instance = currentCard();
        if (instance != null) instance.player.setVideoSurface(surface != null ? surface : instance.surface);
    }

    public PlayerInstance currentCard() {
        return players.get(currentId);
    }
}
