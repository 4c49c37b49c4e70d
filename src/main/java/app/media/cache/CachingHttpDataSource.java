/*
 * Opens media requests in one of two ways: progressive http(s) requests that pass the path and
 * field checks are read through a MediaStream, and every other request goes to a data source made
 * by the factory. A stream that fails with a reopenable HttpDataException is also handed to such a
 * delegate. Once a delegate exists, read, g and j defer to it; otherwise they serve from the
 * stream. Position and bytesRemaining track progress so that a switch to a delegate can resume
 * where the stream stopped. Listeners collected through d are attached to every delegate and get
 * e, c and d calls when a stream transfer starts, moves bytes and ends; b must precede read, and
 * close resets everything but the listener list.
 */
package app.media.cache;

import P1.r_2;

import Q.A_2;
import Q.s;
import Q.w_2;
import Q.z_2;

import android.net.Uri;

import g2.n_2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import q2.p_2;
import q2.q_2;
import q2.t_2;

/**
 * Data source adapter that uses a {@link MediaStream} for progressive http(s) media
 * requests, while delegating all other requests to a data source created by the factory.
 */
public final class CachingHttpDataSource implements Q.h_2 {

    /**
     * Built once in the static block and shared by every MediaStream this class opens.
     */
    public static final q_2 defaultConfig;

    public final Q.g_2 factory;
    /**
     * Kept across close, so listeners registered once apply to every later request and to every
     * delegate created for it.
     */
    public final ArrayList listeners = new ArrayList();
    /**
     * Non-null means the current request is served by a factory-made source, and all reads bypass
     * the stream.
     */
    public Q.h_2 delegate;
    public Q.j_2 dataSpec;
    public volatile MediaStream connection;
    public boolean transferStarted;
    /**
     * Absolute offset of the next byte to hand out; openWithUri resumes the request from here.
     */
    public long position;
    /**
     * A value of -1 means the length is unknown; reads are then not clamped and end only when the
     * stream reports its end.
     */
    public long bytesRemaining = -1L;
    /**
     * Byte read ahead in b to learn the length; the next read returns it before the stream is
     * touched again.
     */
    public Byte pendingByte;

    public CachingHttpDataSource(Q.g_2 factory) {
        this.factory = factory;
    }

    @Override
    public long b(Q.j_2 dataSpec) throws IOException, NoSuchAlgorithmException {
        // Closing first drops any stream or delegate from a previous request and sends its end
        // notice, so b may be called repeatedly on one instance.
        close();
        this.dataSpec = dataSpec;
        position = dataSpec.e;

        String scheme = dataSpec.a.getScheme();
        String lowerCase = dataSpec.a.getPath();
        if (lowerCase == null) {
            lowerCase = "";
        }
        // Root-locale lowercasing keeps the extension checks independent of the device language.
        String path = lowerCase.toLowerCase(Locale.ROOT);

        boolean isCachableProgressive;
        // Only http(s) URIs whose lowercased path passes both n_2.f0 checks and whose b field is 1
        // qualify; a non-empty d then also disqualifies the request.
        isCachableProgressive = ("http".equals(scheme) || "https".equals(scheme))
                && !n_2.f0(path, ".m3u8", false)
                && !n_2.f0(path, ".mpd", false)
                && dataSpec.b == 1;
        if (isCachableProgressive && !dataSpec.d.isEmpty()) {
            isCachableProgressive = false;
        }

        if (!isCachableProgressive) {
            // The delegate receives every listener before b, so it reports this request itself,
            // and its return value is passed through unchanged.
            Q.h_2 delegateSource = factory.t();
            delegate = delegateSource;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                delegateSource.d((z_2) iterator.next());
            }
            return delegateSource.b(dataSpec);
        }

        String entryKey = dataSpec.a.toString();
        EntryMetadata metadata = MediaCache.getMetadata(entryKey);
        Long totalLength = metadata != null ? metadata.totalLength : null;

        // An explicit length wins; with -1, the cached total gives the rest of the entry, e.g.
        // total 1000 and start 200 give 800, never below 0, and missing metadata leaves it -1.
        long length = dataSpec.f;
        if (length == -1L) {
            length = totalLength != null
                    ? Math.max(0L, totalLength - dataSpec.e)
                    : -1L;
        }
        bytesRemaining = length;

        String uriString = dataSpec.a.toString();
        long start = dataSpec.e;
        q_2 config = defaultConfig;
        long length2 = dataSpec.f;
        // The end offset is inclusive: start 200 with length 100 requests up to byte 299, while an
        // unbounded request passes null.
        MediaStream mediaStream = new MediaStream(uriString, start, config,
                length2 > 0L ? Long.valueOf((start + length2) - 1) : null, null, null, null, 240);
        connection = mediaStream;

        // Only an unknown length needs the one-byte probe; a known one goes straight to the start
        // notice.
        if (bytesRemaining == -1L) {
            try {
                // Read one byte ahead so that the response length becomes known.
                byte[] firstByte = new byte[1];
                int b = mediaStream.read(firstByte, 0, 1);
                if (b > 0) {
                    pendingByte = firstByte[0];
                }
                Number contentLength = mediaStream.contentLength;
                // The content length minus the start gives the remainder; without a content
                // length, an immediate end (b < 0) means nothing is left and otherwise the length
                // stays unknown.
                bytesRemaining = contentLength != null
                        ? Math.max(0L, contentLength.longValue() - dataSpec.e)
                        : (b < 0 ? 0L : -1L);
            } catch (HttpDataException exception) {
                if (exception.reopenable) {
                    // Position still equals the start here because the probed byte was not
                    // counted, so openWithUri drops it and the delegate reads it again from the
                    // same offset.
                    return openWithUri(mediaStream.activeUrl());
                }
                close();
                throw exception;
            } catch (IOException exception) {
                close();
                throw exception;
            }
        }

        // Set only once the stream is usable, so close and openWithUri send the end notice only
        // for transfers that were announced.
        transferStarted = true;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ((c0.g_2) iterator.next()).e(dataSpec, true);
        }
        return bytesRemaining;
    }

    @Override
    public void close() throws Q.a_2, Q.d_2, Q.p_2, s, w_2 {
        MediaStream mediaStream = connection;
        if (mediaStream != null) {
            mediaStream.cancel();
        }
        connection = null;
        pendingByte = null;
        // The delegate is closed inside try so the finally block still resets the fields and sends
        // the end notice when that close throws.
        try {
            Q.h_2 delegate = this.delegate;
            if (delegate != null) {
                delegate.close();
            }
        } finally {
            this.delegate = null;
            Q.j_2 dataSpec = this.dataSpec;
            this.dataSpec = null;
            bytesRemaining = -1L;
            if (transferStarted) {
                transferStarted = false;
                if (dataSpec != null) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        ((c0.g_2) iterator.next()).d(dataSpec, true);
                    }
                }
            }
        }
    }

    @Override
    public void d(z_2 transferListener) {
        // Registering on the live delegate as well lets a listener added mid-request observe that
        // request.
        listeners.add(transferListener);
        Q.h_2 delegate = this.delegate;
        if (delegate != null) {
            delegate.d(transferListener);
        }
    }

    @Override
    public Map g() {
        Map empty = r_2.j;
        Q.h_2 delegate = this.delegate;
        if (delegate != null) {
            Map responseHeaders = delegate.g();
            if (responseHeaders != null) {
                return responseHeaders;
            }
        }

        MediaStream mediaStream = connection;
        if (mediaStream != null) {
            t_2 httpResponse = mediaStream.response;
            if (httpResponse != null) {
                q2.l_2 headers = httpResponse.o;
                if (headers != null) {
                    // Names are lowercased into a case-insensitive map, so repeated headers, such
                    // as two Set-Cookie lines, end up in one list in response order.
                    Comparator comparator = String.CASE_INSENSITIVE_ORDER;
                    TreeMap result = new TreeMap(comparator);
                    for (int i = 0; i < headers.size(); i++) {
                        String name = headers.b(i);
                        Locale locale = Locale.US;
                        String key = name.toLowerCase(locale);
                        List values = (List) result.get(key);
                        if (values == null) {
                            values = new ArrayList(2);
                            result.put(key, values);
                        }
                        values.add(headers.d(i));
                    }
                    return result;
                }
            }
        }

        // Reached when there are no delegate headers and no response yet, for example before b or
        // after close.
        return empty;
    }

    @Override
    public Uri j() {
        Q.h_2 delegate = this.delegate;
        if (delegate != null) {
            Uri uri = delegate.j();
            if (uri != null) {
                return uri;
            }
        }

        MediaStream mediaStream = connection;
        // Falls back from the delegate URI to the stream's active URL, and then to the request
        // URI.
        Uri uri2 = mediaStream != null ? Uri.parse(mediaStream.activeUrl()) : null;
        if (uri2 != null) {
            return uri2;
        }
        Q.j_2 dataSpec = this.dataSpec;
        return dataSpec != null ? dataSpec.a : null;
    }

    /**
     * Drops the current stream and continues the request at the current position
     * with a delegate data source, using the given URI.
     */
    public final long openWithUri(String uri) {
        try {
            Q.j_2 dataSpec = this.dataSpec;
            if (dataSpec == null) {
                throw new IOException("Missing media request");
            }
            MediaStream mediaStream = connection;
            if (mediaStream != null) {
                mediaStream.cancel();
            }
            connection = null;
            pendingByte = null;

            // Ends the stream's transfer notice before the delegate starts its own, so listeners
            // never see the two overlap.
            if (transferStarted) {
                transferStarted = false;
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((c0.g_2) it.next()).d(dataSpec, true);
                }
            }

            Q.h_2 delegate = factory.t();
            this.delegate = delegate;
            Iterator it2 = listeners.iterator();
            while (it2.hasNext()) {
                delegate.d((z_2) it2.next());
            }

            // The new request starts at the current position with the remaining length: start 0,
            // position 1500 and 500 remaining give start 1500 and length 500, while an unchanged
            // spec is reused.
            long delta = position - dataSpec.e;
            long updatedRemaining = bytesRemaining;
            Q.j_2 updated = delta != 0L || dataSpec.f != updatedRemaining
                    ? new Q.j_2(dataSpec.a, dataSpec.b, dataSpec.c, dataSpec.d,
                    dataSpec.e + delta,
                    updatedRemaining,
                    dataSpec.g)
                    : dataSpec;

            // Only the URI is swapped for the given one; all other fields come from the adjusted
            // spec.
            return delegate.b(new Q.j_2(Uri.parse(uri), updated.b, updated.c, updated.d,
                    updated.e, updated.f, updated.g));
        } catch (Throwable throwable) {
            // Checked exceptions such as an IOException from delegate.b propagate unchanged even
            // though this method declares none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws A_2,
            Q.a_2,
            Q.d_2,
            Q.p_2,
            s,
            w_2,
            EOFException,
            InterruptedIOException,
            HttpDataException {
        Q.h_2 delegate = this.delegate;
        if (delegate != null) {
            return delegate.read(buffer, offset, length);
        }

        // A zero-length read returns 0 without consuming the pending byte or touching the stream.
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0L) {
            return -1;
        }

        Byte pendingByte = this.pendingByte;
        // The probed byte is returned on its own, as one byte even when length is larger, and is
        // counted like any other read.
        if (pendingByte != null) {
            byte nextByte = pendingByte.byteValue();
            this.pendingByte = null;
            buffer[offset] = nextByte;
            if (bytesRemaining > 0L) {
                bytesRemaining -= 1L;
            }
            position += 1L;
            Q.j_2 dataSpec = this.dataSpec;
            if (dataSpec != null) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((c0.g_2) iterator.next()).c(dataSpec, true, 1);
                }
            }
            return 1;
        }

        int read;
        try {
            MediaStream mediaStream = connection;
            if (mediaStream == null) {
                return -1;
            }
            // Clamping to bytesRemaining keeps the stream inside the requested range: 5 remaining
            // and a 4096 length ask for 5, and with -1 the full length is asked.
            int maxBytesToRead = bytesRemaining >= 0L
                    ? (int) Math.min(bytesRemaining, length)
                    : length;
            read = mediaStream.read(buffer, offset, maxBytesToRead);
            if (read < 0) {
                return -1;
            }
        } catch (HttpDataException exception) {
            if (!exception.reopenable) {
                throw exception;
            }
            // Without an active URL there is nothing to reopen, so the error propagates.
            String activeUrl = null;
            MediaStream mediaStream = connection;
            if (mediaStream != null) {
                activeUrl = mediaStream.activeUrl();
            }
            if (activeUrl == null) {
                throw exception;
            }
            // After the switch, this read and all later ones go to the new delegate, which starts
            // at the current position.
            openWithUri(activeUrl);
            Q.h_2 delegateSource = this.delegate;
            return delegateSource.read(buffer, offset, length);
        }
        if (bytesRemaining >= 0L) {
            bytesRemaining -= read;
        }
        position += read;
        Q.j_2 dataSpec = this.dataSpec;
        if (dataSpec != null) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((c0.g_2) iterator.next()).c(dataSpec, true, read);
            }
        }
        return read;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Shared client settings: fixed timeouts, no connection retries, no proxy.
        p_2 request = new p_2();
        request.x = r2.b_2.b(3L);
        request.y = r2.b_2.b(8L);
        request.w = r2.b_2.b(0L);
        request.f = false;
        Proxy proxy = Proxy.NO_PROXY;
        // request.B is cleared only when the proxy actually differs from the one already set.
        if (!proxy.equals(request.l)) {
            request.B = null;
        }
        request.l = proxy;
        defaultConfig = new q_2(request);
    }
}
