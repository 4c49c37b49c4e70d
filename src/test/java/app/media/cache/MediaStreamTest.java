/*
 * Tests MediaStream against MockWebServer dispatchers and hand-built okhttp responses. Ranged
 * serves a body's byte ranges as 206 with Content-Range, optionally with an ETag, and can refuse
 * ranges from an offset to force the stream onto an alternate route registered in CacheIndex. The
 * tests cover how parseRange checks status, Content-Range, body length and encoding against the
 * request. They also check that an alternate route is accepted only on a matching strong ETag or
 * matching first bytes, and that repeated failures end in the retry budget error.
 */
package app.media.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final MockWebServer a = new MockWebServer(), b = new MockWebServer(), c = new MockWebServer();

    /** Serves byte ranges of body, with etag when it is set; a range from failFrom on gets 503, and earlier ranges end before it. */
    public static final class Ranged extends Dispatcher {
        final byte[] body; final String etag; final long failFrom;
        public Ranged(byte[] body, String etag, long failFrom) { this.body = body; this.etag = etag; this.failFrom = failFrom; }
        /**
         * A failFrom of 1 << 30 is far beyond any body here, so this form never fails.
         */
        Ranged(byte[] body, String etag) { this(body, etag, 1 << 30); }
        @Override public MockResponse dispatch(RecordedRequest r) {
            String range = r.getHeader("Range");
            MockResponse res = new MockResponse();
            if (range == null) {
                res.setBody(new Buffer().write(body));
            } else {
                // Only "bytes=start-" and "bytes=start-end" are accepted; any other Range header
                // fails the test itself.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
                assertTrue(m.matches());
                long s = Long.parseLong(m.group(1));
                // A range starting at or after failFrom gets a bare 503 with no body.
                if (s >= failFrom) return new MockResponse().setResponseCode(503);
                // The end is the requested one, or the last byte, capped at min(length, failFrom)
                // - 1. With 100000 bytes and failFrom 65536, "bytes=0-" ends at 65535 and serves
                // 65536 bytes; the next request, from 65536, gets 503.
                long e = Math.min(m.group(2).isEmpty() ? body.length - 1 : Long.parseLong(m.group(2)), Math.min(body.length, failFrom) - 1);
                res.setResponseCode(206).setHeader("Content-Range", "bytes " + s + "-" + e + "/" + body.length)
                        .setBody(new Buffer().write(body, (int) s, (int) (e - s + 1)));
            }
            // When set, the ETag is sent on both full and ranged replies.
            return etag == null ? res : res.setHeader("ETag", etag);
        }
    }

    @Before public void setUp() { MediaCache.cacheDir = tmp.getRoot(); CacheIndex.entries.clear(); }

    @After public void tearDown() throws Exception { a.shutdown(); b.shutdown(); c.shutdown(); }

    /**
     * Builds a response for a fixed URL with the given status, optional Content-Range and
     * Content-Encoding, and a zero-filled body of bodyLength bytes.
     */
    static Response resp(int code, String contentRange, int bodyLength, String encoding) {
        Response.Builder r = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(new byte[bodyLength], null));
        if (contentRange != null) r.header("Content-Range", contentRange);
        if (encoding != null) r.header("Content-Encoding", encoding);
        return r.build();
    }

    /**
     * Returns what parseRange throws, cast to HttpDataException, and fails the test if the
     * response is accepted.
     */
    static HttpDataException parseFails(Response r, long start, Long end) {
        try { MediaStream.parseRange(r, start, end); } catch (Throwable t) { return (HttpDataException) t; }
        throw new AssertionError("accepted");
    }

    @Test public void parseRangeChecksTheResponseAgainstTheRequest() {
        // The expected ByteRange holds the total after the slash, 1000, and the 100 bytes served
        // from 100 through 199.
        assertEquals(new ByteRange(1000, 100), MediaStream.parseRange(resp(206, "bytes 100-199/1000", 100, null), 100, null));
        // A 200 without Content-Range is accepted when the request starts at 0 and the encoding is
        // identity; the body length of 50 gives both values.
        assertEquals(new ByteRange(50, 50), MediaStream.parseRange(resp(200, null, 50, "identity"), 0, null));
        // A 503 reports its status and stays retryable.
        HttpDataException e = parseFails(resp(503, null, 0, null), 0, null);
        assertEquals(Integer.valueOf(503), e.statusCode);
        assertFalse(e.nonRetryable);
        e = parseFails(resp(200, null, 1000, null), 100, null); // server ignored the range: hand over to a delegate
        assertTrue(e.reopenable && e.nonRetryable);
        // Rejected because the response starts at 0 while the request starts at 100.
        assertEquals("Mismatched media range", parseFails(resp(206, "bytes 0-99/1000", 100, null), 100, null).getMessage());
        // Rejected because the request ends at 149 but the response runs to 199.
        assertEquals("Mismatched media range", parseFails(resp(206, "bytes 100-199/1000", 100, null), 100, 149L).getMessage());
        // Rejected because the body holds 90 bytes while the Content-Range claims 100.
        assertEquals("Mismatched media range", parseFails(resp(206, "bytes 100-199/1000", 90, null), 100, null).getMessage());
        assertEquals("Invalid media Content-Range", parseFails(resp(206, "bytes */1000", 0, null), 100, null).getMessage());
        // A gzip-encoded range cannot be used as raw media bytes, so retrying is pointless.
        assertTrue(parseFails(resp(206, "bytes 100-199/1000", 100, "gzip"), 100, null).nonRetryable);
    }

    static byte[] readAll(MediaStream s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = s.read(buf, 0, buf.length)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Opens the URL from offset 0 on the shared client.
     */
    static MediaStream stream(String url) throws Exception {
        return new MediaStream(url, 0, CachingHttpDataSource.sharedClient, null, null, null, null, 240);
    }

    @Test public void aRouteWithOtherFirstBytesIsRefused() throws Exception {
        // other differs from d only in byte 10.
        byte[] d = MediaCacheTest.data(100000, 3), other = d.clone();
        other[10] ^= 1;
        a.setDispatcher(new Ranged(d, null, 65536));
        c.setDispatcher(new Ranged(other, null));
        String primary = a.url("/v").toString();
        // c is registered as the only alternate route for primary.
        CacheIndex.putRoutes(primary, Arrays.asList(c.url("/v").toString()), 60_000);
        MediaStream s = stream(primary);
        byte[] buf = new byte[65536];
        // Reads exactly the 65536 bytes that a serves before its 503; read may return fewer bytes
        // than asked, hence the loop.
        for (int got = 0; got < buf.length; ) got += s.read(buf, got, buf.length - got);
        try {
            // This read needs byte 65536, which a refuses, so the stream tries c; c's first bytes
            // differ at byte 10, so it is refused.
            s.read(buf, 0, 100);
            fail();
        } catch (Throwable t) {
            assertEquals("CDN content anchor differs", t.getMessage());
        }
        assertEquals(1, c.getRequestCount()); // only its first bytes were fetched
        // The refused route is not remembered, so the preference stays on the primary.
        assertEquals(primary, ((CacheEntry) CacheIndex.entries.get(primary)).preferred);
    }

    @Test public void aRouteWithTheSameStrongEtagIsTakenWithoutComparingBytes() throws Exception {
        byte[] d = MediaCacheTest.data(100000, 4), other = d.clone();
        other[10] ^= 1; // differs only where the ETag stands in for a byte comparison
        // Both servers send the same strong ETag, so the switch at 65536 skips the byte check. The
        // result still equals d, because byte 10 was read from a and both bodies match from 65536
        // on.
        a.setDispatcher(new Ranged(d, "\"v1\"", 65536));
        b.setDispatcher(new Ranged(other, "\"v1\""));
        String primary = a.url("/v").toString();
        CacheIndex.putRoutes(primary, Arrays.asList(b.url("/v").toString()), 60_000);
        assertArrayEquals(d, readAll(stream(primary)));
    }

    @Test public void failuresInARowUpToTheBudgetThrow() throws Exception {
        // Each of the four queued responses drops the connection at once, so every attempt fails
        // in a row; the read must end with the budget message, not a single connection error.
        for (int i = 0; i < 4; i++) a.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            readAll(stream(a.url("/v").toString()));
            fail();
        } catch (Throwable t) {
            assertEquals("Media retry budget exhausted", t.getMessage());
        }
    }
}
