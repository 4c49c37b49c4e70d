/*
 * Drives player jobs end to end against local RangeServer files. It covers plain and encrypted
 * videos through the media cache, failover between routes, refusing a route with other bytes,
 * toggling, prewarming, and cancelling streams on release. Each test calls listenEvents so that
 * events land in received. play waits until the player has read to the end or the controller has
 * dropped it, and event takes events of one type in order, keeping its place in seen. Lower-level
 * cases build CryptoDataSource and PlayerState directly.
 */
package com.example.shortplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.media.cache.CacheEntry;
import app.media.cache.CacheIndex;
import app.media.cache.MediaCache;
import app.media.cache.MediaStream;
import app.player.CryptoDataSource;
import app.player.PlayerInstance;
import app.player.PlayerState;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private Dart dart;

    @Before
    public void start() {
        dart = new Dart();
        // Subscribes to events so that the videoSize and error events checked below reach
        // received.
        dart.call("listenEvents");
    }

    private ExoPlayer play(String method, int playerId, String url) {
        // The key goes with every open method, and the plain openVideo cases send it too.
        dart.call(method, "playerId", playerId, "url", url, "key", "00ff");
        PlayerInstance instance = dart.activity.playerController.players.get(playerId);
        // The wait ends when the player has read to the end, or when the controller has removed
        // the id. The failure cases rely on the removal because their players never end.
        Dart.await(() -> instance.player.ended || !dart.activity.playerController.players.containsKey(playerId));
        return instance.player;
    }

    /**
     * Index in dart.received just past the last entry returned by event.
     */
    private int seen;

    /** The next event of the type after those already taken. */
    private Map<?, ?> event(String type) {
        // Waits for a match after seen, then moves seen up to it, so entries passed on the way are
        // never returned later. For example, with received holding a videoSize and then an error
        // and seen at 0, event("error") returns the second entry and sets seen to 2, and a later
        // event("videoSize") waits for a new one.
        Dart.await(() -> dart.received.stream().skip(seen).anyMatch(e -> e instanceof Map && type.equals(((Map<?, ?>) e).get("type"))));
        while (!(dart.received.get(seen) instanceof Map && type.equals(((Map<?, ?>) dart.received.get(seen)).get("type")))) seen++;
        return (Map<?, ?>) dart.received.get(seen++);
    }

    @Test
    public void plainVideoPlaysThroughTheCacheAndReopensFromIt() throws Exception {
        RangeServer server = new RangeServer(RangeServer.video(100000, 3));
        String url = server.url("/a.mp4");
        // 100000 bytes loaded means the whole file was read.
        assertEquals(100000, play("openVideo", 1, url).bytesLoaded);
        Map<?, ?> size = event("videoSize");
        // The 640 and 360 come from the track header that RangeServer.video writes at the start of
        // each file.
        assertEquals(Arrays.asList("videoSize", 640, 360), Arrays.asList("videoSize", size.get("width"), size.get("height")));
        File entry = MediaCache.entryDir(url);
        assertTrue(new File(entry, "meta.json").isFile());
        // The entry holds its metadata file and 4 block files for the 100000 bytes.
        assertEquals(4, new File(entry, "blocks").list().length);

        int requests = server.server.getRequestCount();
        assertEquals(100000, play("openVideo", 2, url).bytesLoaded);
        // A second player on the same URL makes no new request and reads from the cache.
        assertEquals(requests, server.server.getRequestCount());

        play("openVideo", 3, server.url("/list.m3u8"));
        RecordedRequest request;
        // Earlier requests are skipped until the playlist request, which must carry no Range
        // header.
        do request = server.server.takeRequest(); while (!request.getPath().equals("/list.m3u8"));
        assertNull(request.getHeader("Range"));
    }

    @Test
    public void routesFailOverRefuseOtherBytesAndStopOnAHardFailure() throws Exception {
        byte[] video = RangeServer.video(100000, 4);
        RangeServer first = new RangeServer(video), second = new RangeServer(video), other = new RangeServer(RangeServer.video(100000, 5));
        // The first server fails from byte 65536 on, so the read has to move to second, which
        // serves the same bytes.
        first.failFrom = 65536;
        String url = first.url("/v.mp4");
        dart.call("setRoutes", "url", url, "routes", Arrays.asList(second.url("/v.mp4")), "ttlMs", 60000);
        assertEquals(100000, play("openVideo", 1, url).bytesLoaded);
        // After the failover, the cache entry prefers the second route.
        assertEquals(second.url("/v.mp4"), ((CacheEntry) CacheIndex.entries.get(url)).preferred);

        String url2 = first.url("/w.mp4");
        dart.call("setRoutes", "url", url2, "routes", Arrays.asList(other.url("/w.mp4")), "ttlMs", 60000);
        // first still fails from 65536, and the other route serves a file made with seed 5. Its
        // byte 100 is 100*31 plus the seed cut to a byte, so its ETag is "100000-33" against
        // "100000-32" here, and the player stops without ending.
        assertFalse(play("openVideo", 2, url2).ended);
        assertEquals("CDN content anchor differs", event("error").get("value"));

        RangeServer missing = new RangeServer(video);
        missing.status = 404;
        assertFalse(play("openVideo", 3, missing.url("/gone.mp4")).ended);
        assertEquals("All media routes failed", event("error").get("value"));
        // Only one request was made, so the 404 was not retried.
        assertEquals(1, missing.server.getRequestCount());
        // With no url at all, the call still produces an error event that carries a message
        // string.
        dart.call("openVideo", "playerId", 4);
        assertTrue(event("error").get("value") instanceof String);
    }

    @Test
    public void encryptedVideoTogglePrewarm() throws Exception {
        RangeServer server = new RangeServer(RangeServer.video(70000, 6));
        assertEquals(70000, play("openEncryptedVideo", 1, server.url("/e.bin")).bytesLoaded);
        // The two toggles answer false and then true, and pause answers false.
        assertEquals(false, dart.call("toggle", "playerId", 1));
        assertEquals(true, dart.call("toggle", "playerId", 1));
        assertEquals(false, dart.call("pause", "playerId", 1));

        RangeServer down = new RangeServer(new byte[1]);
        // The server is shut down after starting, so its URL refuses connections and both prewarm
        // calls answer -1, while the live server gives 0.
        down.server.shutdown();
        for (String method : new String[] {"prewarm", "prewarmHeader"}) {
            assertEquals(0, dart.call(method, "url", server.url("/p.bin"), "key", "00"));
            assertEquals(-1, dart.call(method, "url", down.url("/p.bin"), "key", "00"));
        }
    }

    @Test
    public void releaseEndsTheBridgeStreamsOfThePlayerWithTheCancellationError() throws Exception {
        RangeServer server = new RangeServer(RangeServer.video(400000, 8));
        // At 4096 bytes per 100 ms, the 400000 bytes take about 9.8 s, which is longer than the 5
        // s wait below, so only release can end the reader.
        server.slow = true;
        dart.call("openEncryptedVideo", "playerId", 1, "url", server.url("/s.bin"), "key", "00ff");
        PlayerInstance instance = dart.activity.playerController.players.get(1);
        // one more stream in the player's request scope, as the native library opens them
        long handle = (Long) HttpBridge.INSTANCE.withRequestScope(instance.streams.loader,
                () -> CryptoNative.nativePlayerStreamOpen(server.url("/t.bin"), "00ff"));
        // The handle indexes CryptoNative.streams, where the stream's media side is kept.
        MediaStream stream = CryptoNative.streams.get(handle).media;
        byte[] buffer = new byte[4096];
        int read = stream.read(buffer, 0, 4096);
        // The first read must match the start of the served file.
        assertArrayEquals(Arrays.copyOf(server.body, read), Arrays.copyOf(buffer, read));
        Future<?> rest = Executors.newSingleThreadExecutor().submit(() -> {
            while (stream.read(buffer, 0, 4096) > 0) ;
            return null;
        });
        Dart.await(() -> instance.player.bytesLoaded > 0);

        dart.call("release", "playerId", 1);
        // release also cancels the extra stream opened in the player's scope, so the blocked
        // reader fails within 5 s with this message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> rest.get(5, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof InterruptedIOException);
        assertEquals("Playback request cancelled", e.getCause().getMessage());
        // A released player is not marked as ended.
        assertFalse(instance.player.ended);
    }

    @Test
    public void releasedPlayersCloseAndRefuseStreamsAndInactiveOnesAreMarked() throws Exception {
        RangeServer server = new RangeServer(RangeServer.video(5000, 7));
        PlayerState state = new PlayerState();
        CryptoDataSource source = new CryptoDataSource(server.url("/c.bin"), "00", state);
        // Opening at 4400 in a 5000-byte file returns the 600 bytes left, and reading until -1
        // yields exactly those 600.
        assertEquals(600, source.open(new DataSpec(Uri.parse(server.url("/c.bin")), 4400)));
        long handle = source.streamHandle;
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int read; (read = source.read(buffer, 0, 8192)) != -1; ) total += read;
        assertEquals(600, total);

        // Player 9 shares its state with the source above, so opening another player can mark that
        // state inactive.
        dart.activity.playerController.players.put(9, new PlayerInstance(9, new ExoPlayer(null, null, null),
                dart.activity.flutterEngine.renderer.createSurfaceTexture(), state, new android.view.Surface(new android.graphics.SurfaceTexture(1))));
        play("openVideo", 1, server.url("/d.mp4"));
        // Opening player 1 marks player 9's state and its open stream inactive.
        assertFalse(state.active);
        assertFalse(CryptoNative.streams.get(handle).active);
        // Resetting player 9 closes its stream and removes the handle, and a new source on the
        // same state is then refused with "player released".
        dart.activity.playerController.resetPlayer(9);
        assertNull(CryptoNative.streams.get(handle));
        try {
            new CryptoDataSource(server.url("/c.bin"), "00", state).open(new DataSpec(Uri.parse(server.url("/c.bin")), 0));
            throw new AssertionError("opened");
        } catch (IOException e) {
            assertEquals("player released", e.getMessage());
        }

        CryptoDataSource longer = new CryptoDataSource(server.url("/c.bin"), "00", new PlayerState());
        // The spec asks for 2000 bytes from position 4000, but the file has only 1000 bytes left
        // there.
        longer.open(new DataSpec(Uri.parse(server.url("/c.bin")), 1, null, java.util.Collections.emptyMap(), 4000, 2000, null));
        total = 0;
        try {
            while (true) total += longer.read(buffer, 0, 4096);
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
        // Exactly the 1000 available bytes arrive, and then reading throws an IOException rather
        // than returning -1.
        assertEquals(1000, total);
    }
}
