/*
 * Stand-in for the app's native decryption library (JNI), which is not here. It does NOT decrypt:
 * it reads the URL's bytes for real over HTTP (MediaStream, through HttpBridge) and hands them on
 * as they are, with the handle-based calls the app makes. A failing prewarm gives -1 and a failing
 * open gives the handle 0, as the callers check.
 */
package com.example.shortplay;

import app.media.cache.MediaStream;
import app.player.CancellationToken;
import app.player.HttpStreamHolder;
import app.player.StreamLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CryptoNative {
    public static final CryptoNative INSTANCE = new CryptoNative();

    static final class Stream {
        final String url;
        final CancellationToken token;
        volatile MediaStream media;
        volatile boolean active = true;

        Stream(String url, CancellationToken token) {
            this.url = url;
            this.token = token;
        }
    }

    static final ConcurrentHashMap<Long, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong();

    public int prewarm(String url, String keyHex) {
        return warm(url, 32768);
    }

    public int prewarmHeaderOnly(String url, String keyHex) {
        return warm(url, 1024);
    }

    /** Reads the first bytes (into the media cache); 0 when they came, -1 otherwise. */
    private static int warm(String url, int size) {
        try {
            MediaStream stream = new HttpStreamHolder(url, 0).stream;
            try {
                byte[] buffer = new byte[size];
                int filled = 0;
                for (int n; filled < size && (n = stream.read(buffer, filled, size - filled)) > 0; ) filled += n;
                return filled > 0 ? 0 : -1;
            } finally {
                stream.cancel();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static long nativePlayerStreamOpen(String url, String keyHex) {
        StreamLoader loader = HttpBridge.currentLoader();
        Stream stream = new Stream(url, loader != null ? loader.token : new CancellationToken());
        try {
            stream.media = HttpBridge.openStream(url, 0, stream.token);
        } catch (Exception e) {
            return 0;
        }
        long handle = nextHandle.incrementAndGet();
        streams.put(handle, stream);
        return handle;
    }

    /** The whole length, from the first byte's range response when no length is known yet. */
    public static long nativePlayerStreamSize(long handle) {
        Stream stream = streams.get(handle);
        if (stream == null) return -1;
        MediaStream media = stream.media;
        try {
            if (media.contentLength == null) {
                media.contentLength = MediaStream.parseRange(media.openRange(media.activeUrl(), 0, 0L), 0, 0L).total;
                media.closeResponse();
            }
            return media.contentLength;
        } catch (Exception e) {
            media.closeResponse();
            return -1;
        }
    }

    public static void nativePlayerStreamSeek(long handle, long position) {
        Stream stream = streams.get(handle);
        if (stream == null) return;
        stream.media.cancel();
        try {
            stream.media = HttpBridge.openStream(stream.url, position, stream.token);
        } catch (Exception ignored) {
        }
    }

    /** Bytes read, 0 at the end, -1 on a failure. */
    public static int nativePlayerStreamRead(long handle, byte[] buffer, int length) {
        Stream stream = streams.get(handle);
        if (stream == null) return -1;
        try {
            int read = stream.media.read(buffer, 0, length);
            return read < 0 ? 0 : read;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void nativePlayerStreamSetActive(long handle, boolean active) {
        Stream stream = streams.get(handle);
        if (stream != null) stream.active = active;
    }

    public static void nativePlayerStreamClose(long handle) {
        Stream stream = streams.remove(handle);
        if (stream != null) stream.media.cancel();
    }
}
