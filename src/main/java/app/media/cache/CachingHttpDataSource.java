/*
 * Opens media requests in one of two ways: progressive http(s) requests that pass the path and
 * field checks are read through a MediaStream, and every other request goes to a data source made
 * by the factory. A stream that fails with a reopenable HttpDataException is also handed to such a
 * delegate. Once a delegate exists, read, getResponseHeaders and getUri defer to it; otherwise
 * they serve from the stream. Position and bytesRemaining track progress so that a switch to a
 * delegate can resume where the stream stopped. Listeners collected through addTransferListener are
 * attached to every delegate and get onTransferStart, onBytesTransferred and onTransferEnd calls
 * when a stream transfer starts, moves bytes and ends; open must precede read, and close resets
 * everything but the listener list.
 */
package app.media.cache;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Data source adapter that uses a {@link MediaStream} for progressive http(s) media
 * requests, while delegating all other requests to a data source created by the factory.
 */
public final class CachingHttpDataSource implements DataSource {

    /**
     * Built once in the static block and shared by every MediaStream this class opens.
     */
    public static final OkHttpClient sharedClient;

    public final DataSource.Factory factory;
    /**
     * Kept across close, so listeners registered once apply to every later request and to every
     * delegate created for it.
     */
    public final ArrayList listeners = new ArrayList();
    /**
     * Non-null means the current request is served by a factory-made source, and all reads bypass
     * the stream.
     */
    public DataSource delegate;
    public DataSpec dataSpec;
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
     * Byte read ahead in open to learn the length; the next read returns it before the stream is
     * touched again.
     */
    public Byte pendingByte;

    public CachingHttpDataSource(DataSource.Factory factory) {
        this.factory = factory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException, NoSuchAlgorithmException {
        // Closing first drops any stream or delegate from a previous request and sends its end
        // notice, so open may be called repeatedly on one instance.
        close();
        this.dataSpec = dataSpec;
        position = dataSpec.position;

        String scheme = dataSpec.uri.getScheme();
        String rawPath = dataSpec.uri.getPath();
        if (rawPath == null) {
            rawPath = "";
        }
        // Root-locale lowercasing keeps the extension checks independent of the device language.
        String path = rawPath.toLowerCase(Locale.ROOT);

        boolean isCachableProgressive;
        // Only http(s) URIs whose lowercased path ends in neither .m3u8 nor .mpd and whose httpMethod is
        // GET qualify; non-empty httpRequestHeaders then also disqualifies the request.
        isCachableProgressive = ("http".equals(scheme) || "https".equals(scheme))
                && !StringsKt.endsWith(path, ".m3u8", false)
                && !StringsKt.endsWith(path, ".mpd", false)
                && dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET;
        if (isCachableProgressive && !dataSpec.httpRequestHeaders.isEmpty()) {
            isCachableProgressive = false;
        }

        if (!isCachableProgressive) {
            // The delegate receives every listener before open, so it reports this request itself,
            // and its return value is passed through unchanged.
            DataSource delegateSource = factory.createDataSource();
            delegate = delegateSource;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                delegateSource.addTransferListener((TransferListener) iterator.next());
            }
            return delegateSource.open(dataSpec);
        }

        String entryKey = dataSpec.uri.toString();
        EntryMetadata metadata = MediaCache.getMetadata(entryKey);
        Long totalLength = metadata != null ? metadata.totalLength : null;

        // An explicit length wins; with -1, the cached total gives the rest of the entry, e.g.
        // total 1000 and start 200 give 800, never below 0, and missing metadata leaves it -1.
        long length = dataSpec.length;
        if (length == -1L) {
            length = totalLength != null
                    ? Math.max(0L, totalLength - dataSpec.position)
                    : -1L;
        }
        bytesRemaining = length;

        String uriString = dataSpec.uri.toString();
        long start = dataSpec.position;
        // The end offset is inclusive: start 200 with length 100 requests up to byte 299, while an
        // unbounded request passes null.
        MediaStream mediaStream = new MediaStream(uriString, start, sharedClient,
                dataSpec.length > 0L ? Long.valueOf((start + dataSpec.length) - 1) : null, null, null, null, 240);
        connection = mediaStream;

        // Only an unknown length needs the one-byte probe; a known one goes straight to the start
        // notice.
        if (bytesRemaining == -1L) {
            try {
                // Read one byte ahead so that the response length becomes known.
                byte[] firstByte = new byte[1];
                int probed = mediaStream.read(firstByte, 0, 1);
                if (probed > 0) {
                    pendingByte = firstByte[0];
                }
                Number contentLength = mediaStream.contentLength;
                // The content length minus the start gives the remainder; without a content
                // length, an immediate end (probed < 0) means nothing is left and otherwise the length
                // stays unknown.
                bytesRemaining = contentLength != null
                        ? Math.max(0L, contentLength.longValue() - dataSpec.position)
                        : (probed < 0 ? 0L : -1L);
            } catch (HttpDataException exception) {
                // Without an active URL there is nothing to reopen, so the error propagates.
                if (exception.reopenable && mediaStream.activeUrl() != null) {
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
            ((TransferListener) iterator.next()).onTransferStart(dataSpec, true);
        }
        return bytesRemaining;
    }

    @Override
    public void close() throws IOException {
        MediaStream mediaStream = connection;
        if (mediaStream != null) {
            mediaStream.cancel();
        }
        connection = null;
        pendingByte = null;
        // The delegate is closed inside try so the finally block still resets the fields and sends
        // the end notice when that close throws.
        try {
            DataSource delegate = this.delegate;
            if (delegate != null) {
                delegate.close();
            }
        } finally {
            this.delegate = null;
            DataSpec dataSpec = this.dataSpec;
            this.dataSpec = null;
            bytesRemaining = -1L;
            if (transferStarted) {
                transferStarted = false;
                if (dataSpec != null) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        ((TransferListener) iterator.next()).onTransferEnd(dataSpec, true);
                    }
                }
            }
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Registering on the live delegate as well lets a listener added mid-request observe that
        // request.
        listeners.add(transferListener);
        DataSource delegate = this.delegate;
        if (delegate != null) {
            delegate.addTransferListener(transferListener);
        }
    }

    @Override
    public Map getResponseHeaders() {
        Map empty = MapsKt.emptyMap();
        DataSource delegate = this.delegate;
        if (delegate != null) {
            Map responseHeaders = delegate.getResponseHeaders();
            if (responseHeaders != null) {
                return responseHeaders;
            }
        }

        MediaStream mediaStream = connection;
        if (mediaStream != null) {
            Response httpResponse = mediaStream.response;
            if (httpResponse != null) {
                Headers headers = httpResponse.headers();
                if (headers != null) {
                    // Names are lowercased into a case-insensitive map, so repeated headers, such
                    // as two Set-Cookie lines, end up in one list in response order.
                    TreeMap result = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 0; i < headers.size(); i++) {
                        String name = headers.name(i);
                        String key = name.toLowerCase(Locale.US);
                        List values = (List) result.get(key);
                        if (values == null) {
                            values = new ArrayList(2);
                            result.put(key, values);
                        }
                        values.add(headers.value(i));
                    }
                    return result;
                }
            }
        }

        // Reached when there are no delegate headers and no response yet, for example before open or
        // after close.
        return empty;
    }

    @Override
    public Uri getUri() {
        DataSource delegate = this.delegate;
        if (delegate != null) {
            Uri uri = delegate.getUri();
            if (uri != null) {
                return uri;
            }
        }

        MediaStream mediaStream = connection;
        // Falls back from the delegate URI to the stream's active URL, and then to the request
        // URI.
        String activeUrl = mediaStream != null ? mediaStream.activeUrl() : null;
        Uri activeUri = activeUrl != null ? Uri.parse(activeUrl) : null;
        if (activeUri != null) {
            return activeUri;
        }
        DataSpec dataSpec = this.dataSpec;
        return dataSpec != null ? dataSpec.uri : null;
    }

    /**
     * Drops the current stream and continues the request at the current position
     * with a delegate data source, using the given URI.
     */
    public final long openWithUri(String uri) {
        try {
            DataSpec dataSpec = this.dataSpec;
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
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((TransferListener) iterator.next()).onTransferEnd(dataSpec, true);
                }
            }

            DataSource delegate = factory.createDataSource();
            this.delegate = delegate;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                delegate.addTransferListener((TransferListener) iterator.next());
            }

            // The new request starts at the current position with the remaining length: start 0,
            // position 1500 and 500 remaining give start 1500 and length 500, while an unchanged
            // spec is reused.
            long delta = position - dataSpec.position;
            long updatedRemaining = bytesRemaining;
            DataSpec updated = delta != 0L || dataSpec.length != updatedRemaining
                    ? new DataSpec(dataSpec.uri, dataSpec.httpMethod, dataSpec.httpBody, dataSpec.httpRequestHeaders,
                    dataSpec.position + delta,
                    updatedRemaining,
                    dataSpec.key)
                    : dataSpec;

            // Only the URI is swapped for the given one; all other fields come from the adjusted
            // spec.
            return delegate.open(new DataSpec(Uri.parse(uri), updated.httpMethod, updated.httpBody, updated.httpRequestHeaders,
                    updated.position, updated.length, updated.key));
        } catch (Throwable throwable) {
            // Checked exceptions such as an IOException from delegate.open propagate unchanged even
            // though this method declares none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException,
            EOFException,
            InterruptedIOException,
            HttpDataException {
        DataSource delegate = this.delegate;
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
            DataSpec dataSpec = this.dataSpec;
            if (dataSpec != null) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ((TransferListener) iterator.next()).onBytesTransferred(dataSpec, true, 1);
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
            DataSource delegateSource = this.delegate;
            return delegateSource.read(buffer, offset, length);
        }
        if (bytesRemaining >= 0L) {
            bytesRemaining -= read;
        }
        position += read;
        DataSpec dataSpec = this.dataSpec;
        if (dataSpec != null) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((TransferListener) iterator.next()).onBytesTransferred(dataSpec, true, read);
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(3L, TimeUnit.SECONDS);
        builder.readTimeout(8L, TimeUnit.SECONDS);
        builder.callTimeout(0L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(false);
        // The builder drops its route database only when the proxy actually differs from the one already set.
        builder.proxy(Proxy.NO_PROXY);
        sharedClient = builder.build();
    }
}
