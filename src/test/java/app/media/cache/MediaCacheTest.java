/*
 * Tests MediaCache's block store directly. download feeds a CacheEntryWriter one entry's bytes
 * from a start offset in 7000-byte chunks; the tests then read back through MediaCache.read and
 * inspect the files under the entry directory. They cover four cases: partial blocks are dropped,
 * meta.json holds the length and ETag, a corrupt block ends a read and is deleted, an expired
 * entry reads as null, and trimCache removes the oldest blocks.
 */
package app.media.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;
import kotlin.io.FilesKt;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String URL = "http://127.0.0.1/v.mp4";

    @Before public void setUp() { MediaCache.cacheDir = tmp.getRoot(); }

    /**
     * A fixed seed gives the same bytes on every run, and each test uses its own seed so contents
     * differ between tests.
     */
    static byte[] data(int n, int seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }

    /** Feeds bytes from start to the end in odd-sized chunks, as a download would. */
    static void download(byte[] d, int start) {
        CacheEntryWriter w = new CacheEntryWriter(URL, start, d.length, "\"e1\"");
        // 7000 does not divide 32768, so chunks straddle block boundaries the way a real download
        // would.
        for (int p = start; p < d.length; p += 7000) w.write(d, p, Math.min(7000, d.length - p));
    }

    static File blocks() throws Exception { return new File(MediaCache.entryDir(URL), "blocks"); }

    @Test public void writerStoresOnlyBlocksReceivedFromTheirFirstByte() throws Exception {
        byte[] d = data(100000, 1);
        download(d, 40000);
        String[] names = blocks().list();
        Arrays.sort(names);
        // block 1 (32768..65535) was joined at 40000, so only blocks 2 and the short last one 3 are kept
        assertArrayEquals(new String[] {"2.blk", "3.blk"}, names);
        JSONObject meta = new JSONObject(FilesKt.readText(new File(MediaCache.entryDir(URL), "meta.json"), kotlin.text.Charsets.UTF_8));
        assertEquals(100000, meta.getLong("totalLength"));
        assertEquals("\"e1\"", meta.getString("etag"));
        // A read from 65536 asking for 50000 bytes gets only the 34464 bytes up to the total
        // length of 100000.
        assertArrayEquals(Arrays.copyOfRange(d, 65536, 100000), MediaCache.read(URL, 65536, 50000, false));
        // 40000 falls in block 1, which was not kept, so the read gives null rather than partial
        // data.
        assertNull(MediaCache.read(URL, 40000, 100, false));
    }

    @Test public void readStopsAtACorruptBlockAndGivesNullWhenExpired() throws Exception {
        byte[] d = data(100000, 2);
        download(d, 0);
        File b1 = new File(blocks(), "1.blk");
        byte[] raw = FilesKt.readBytes(b1);
        // Flipping one bit at byte 100 of block 1 is enough for the block to fail its check on
        // read.
        raw[100] ^= 1;
        FilesKt.writeBytes(b1, raw);
        // The read from 0 returns only block 0's 32768 bytes, stops at the corrupt block and
        // deletes it.
        assertArrayEquals(Arrays.copyOf(d, 32768), MediaCache.read(URL, 0, 100000, false));
        assertFalse(b1.exists());
        File meta = new File(MediaCache.entryDir(URL), "meta.json");
        // meta.json is rewritten with expiresAt one millisecond in the past, so the entry must now
        // read as null.
        FilesKt.writeText(meta, "{\"version\":1,\"totalLength\":100000,\"expiresAt\":" + (System.currentTimeMillis() - 1) + "}", kotlin.text.Charsets.UTF_8);
        assertNull(MediaCache.read(URL, 0, 100, false));
    }

    @Test public void trimDeletesOldestBlocksUntilUnderTheLimit() throws Exception {
        // The block directory sits under a 64-character entry directory directly in the cache
        // root.
        File dir = new File(tmp.getRoot(), "ab".repeat(32) + "/blocks");
        assertTrue(dir.mkdirs());
        long[] ages = {3, 0, 2, 1}; // minutes old: 0.blk and 2.blk are the oldest
        for (int i = 0; i < 4; i++) {
            File f = new File(dir, i + ".blk");
            // Each file is set to 110 MiB without writing data, so the test uses no real disk
            // space.
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(110L << 20); } // sparse
            f.setLastModified(1_600_000_000_000L - ages[i] * 60_000);
        }
        // 4 × 110 = 440 MiB. Dropping the oldest, 0.blk (3 minutes), leaves 330, still over 300;
        // dropping 2.blk (2 minutes) leaves 220, so trimming stops there.
        MediaCache.trimCache();
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"1.blk", "3.blk"}, left); // 440 MiB: two go to get under 300
    }
}
