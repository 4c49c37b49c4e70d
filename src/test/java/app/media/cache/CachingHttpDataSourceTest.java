/*
 * Tests CachingHttpDataSource against local MockWebServer instances. Each load builds a fresh
 * source, opens it at a position, drains it in 10000-byte reads and counts transfer callbacks in a
 * shared array. The tests check four cases: a full read fills the on-disk cache so a second load
 * sends no request; a playlist URL bypasses the cache; a server that ignores Range is handed to
 * the delegate; and a route that fails mid-stream gives way to a listed alternative that is then
 * kept as preferred.
 */
package app.media.cache;

import static org.junit.Assert.*;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.datasource.TransferListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachingHttpDataSourceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final MockWebServer a = new MockWebServer(), b = new MockWebServer();
    /**
     * The counts are never reset within a test, so a second load adds to them; the first test
     * checks them after exactly one load.
     */
    final long[] events = new long[3]; // transfer starts, bytes, ends

    /**
     * MediaCache.cacheDir and CacheIndex.entries are static, so each test points the cache at its
     * own temporary folder and empties the index, or entries would leak between tests.
     */
    @Before public void setUp() { MediaCache.cacheDir = new File(tmp.getRoot(), "media"); CacheIndex.entries.clear(); }

    @After public void tearDown() throws Exception { a.shutdown(); b.shutdown(); }

    byte[] load(String url) throws Exception { return load(url, 0); }

    /**
     * A new source is made on every call, so anything a second load reuses must come from the
     * static cache or index rather than from the source object.
     */
    byte[] load(String url, long position) throws Exception {
        CachingHttpDataSource source = new CachingHttpDataSource(new OkHttpDataSource.Factory(CachingHttpDataSource.sharedClient));
        source.addTransferListener(new TransferListener() {
            @Override public void onTransferStart(DataSpec s, boolean n) { events[0]++; }
            @Override public void onBytesTransferred(DataSpec s, boolean n, int bytes) { events[1] += bytes; }
            @Override public void onTransferEnd(DataSpec s, boolean n) { events[2]++; }
        });
        source.open(new DataSpec(Uri.parse(url), position));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[10000];
        // read gives -1 at the end of the data; every earlier chunk is copied out whatever its
        // size.
        for (int n; (n = source.read(buf, 0, buf.length)) != -1; ) out.write(buf, 0, n);
        source.close();
        return out.toByteArray();
    }

    @Test public void readsIntoTheCacheAndServesTheSecondLoadFromIt() throws Exception {
        byte[] d = MediaCacheTest.data(100000, 5);
        a.setDispatcher(new MediaStreamTest.Ranged(d, "\"x\""));
        String url = a.url("/v.mp4").toString();
        assertArrayEquals(d, load(url));
        // One start, 100000 bytes and one end show that the listener sees the whole read as a
        // single transfer, even though it is stored as several blocks.
        assertArrayEquals(new long[] {1, 100000, 1}, events);
        File entry = MediaCache.entryDir(url);
        assertTrue(new File(entry, "meta.json").isFile());
        // With 32768-byte blocks, 100000 bytes fill 0..32767, 32768..65535 and 65536..98303, plus
        // a short 98304..99999, giving four block files.
        assertEquals(4, new File(entry, "blocks").list().length);
        int requests = a.getRequestCount();
        assertArrayEquals(d, load(url));
        // The second load is served from disk, so the server's request count does not change.
        assertEquals(requests, a.getRequestCount());
    }

    @Test public void playlistsGoToTheDelegate() throws Exception {
        byte[] d = "#EXTM3U\n".getBytes();
        a.setDispatcher(new MediaStreamTest.Ranged(d, null));
        String url = a.url("/live/index.m3u8").toString();
        assertArrayEquals(d, load(url));
        // The playlist request carries no Range header.
        assertNull(a.takeRequest().getHeader("Range"));
        // list() gives null because the entry directory was never created, so nothing was cached
        // for the playlist.
        assertNull(MediaCache.entryDir(url).list());
        assertArrayEquals(new long[] {1, d.length, 1}, events);
    }

    @Test public void aServerThatIgnoresTheRangeIsReadByTheDelegateFromThePosition() throws Exception {
        byte[] d = MediaCacheTest.data(5000, 7);
        // This server always answers 200 with the whole body, whatever Range was asked.
        a.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return new MockResponse().setBody(new Buffer().write(d)); }
        });
        // Opening at 1000 of 5000 bytes must still yield exactly bytes 1000..4999, now read by the
        // delegate.
        assertArrayEquals(Arrays.copyOfRange(d, 1000, 5000), load(a.url("/v.mp4").toString(), 1000));
        assertEquals(2, a.getRequestCount()); // the stream's request, then the delegate's
    }

    @Test public void aFailingRouteIsLeftForTheNextAndRememberedAsPreferred() throws Exception {
        byte[] d = MediaCacheTest.data(100000, 6);
        // Server a serves up to byte 65535 and answers 503 to any range starting at 65536 or
        // later, so the read must move to b to finish.
        a.setDispatcher(new MediaStreamTest.Ranged(d, null, 65536));
        b.setDispatcher(new MediaStreamTest.Ranged(d, null));
        String primary = a.url("/v.mp4").toString(), second = b.url("/v.mp4").toString();
        // The primary URL lists itself and b's URL as its routes.
        CacheIndex.putRoutes(primary, Arrays.asList(primary, second), 60_000);
        assertArrayEquals(d, load(primary)); // no ETags: the second route is taken on its first bytes' SHA-256
        assertEquals(second, ((CacheEntry) CacheIndex.entries.get(primary)).preferred);
        // Registering again with only the second URL still returns both routes with the primary
        // first, and the remembered preference is kept.
        assertEquals(Arrays.asList(primary, second), CacheIndex.putRoutes(primary, Arrays.asList(second), 60_000).urls);
        assertEquals(second, ((CacheEntry) CacheIndex.entries.get(primary)).preferred);
    }
}
