/*
 * Stand-in for AndroidX Media3's ExoPlayer, which no registry here serves and which is not rebuilt
 * (it decodes and renders nothing). It plays a media URI by pulling all its bytes, on a thread of
 * its own, through a data source from the factory; a failed load is retried as the load-error
 * policy says, or ends in onPlayerError. The video size is told from the first MP4 track header
 * ("tkhd") with a width in the bytes.
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

public class ExoPlayer {
    public interface Listener {
        void onVideoSizeChanged(int width, int height);

        void onPlayerError(IOException error);
    }

    public final DataSource.Factory factory;
    public final LoadErrorHandlingPolicy policy;
    public final Listener listener;
    public volatile boolean playing;
    public volatile long bytesLoaded;
    public volatile boolean ended;
    public volatile Surface videoSurface;
    public long positionMs;
    private volatile boolean released;
    private Thread loader;
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    private boolean sizeKnown;

    public ExoPlayer(DataSource.Factory factory, LoadErrorHandlingPolicy policy, Listener listener) {
        this.factory = factory;
        this.policy = policy;
        this.listener = listener;
    }

    public void prepare(Uri uri) {
        loader = new Thread(() -> load(uri), "ExoPlayer");
        loader.start();
    }

    private void load(Uri uri) {
        byte[] buffer = new byte[16384];
        long position = 0;
        int errorCount = 0;
        while (!released) {
            DataSource source = factory.createDataSource();
            try {
                source.open(new DataSpec(uri, position));
                for (int read; !released && (read = source.read(buffer, 0, buffer.length)) != -1; ) {
                    position += read;
                    bytesLoaded = position;
                    errorCount = 0;
                    findVideoSize(buffer, read);
                }
                ended = !released;
                return;
            } catch (Exception e) {
                if (released) return;
                IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                long delay = policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(error, ++errorCount));
                if (delay == C.TIME_UNSET || errorCount > policy.getMinimumLoadableRetryCount(1)) {
                    listener.onPlayerError(error);
                    return;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                    return;
                }
            } finally {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Looks for a track header with a width in the first 64 KiB and reports its size once. */
    private void findVideoSize(byte[] data, int length) {
        if (sizeKnown || head.size() >= 65536) return;
        head.write(data, 0, Math.min(length, 65536 - head.size()));
        byte[] bytes = head.toByteArray();
        for (int i = 4; i + 4 <= bytes.length; i++) {
            if (bytes[i] != 't' || bytes[i + 1] != 'k' || bytes[i + 2] != 'h' || bytes[i + 3] != 'd') continue;
            // After the type: version 0 puts width and height at 80 and 84, version 1 at 92 and 96.
            int at = i + 4 + (bytes.length > i + 4 && bytes[i + 4] == 1 ? 88 : 76);
            if (at + 8 > bytes.length) return;
            int width = ByteBuffer.wrap(bytes, at, 8).getInt() >>> 16;
            int height = ByteBuffer.wrap(bytes, at + 4, 4).getInt() >>> 16;
            if (width > 0) {
                sizeKnown = true;
                listener.onVideoSizeChanged(width, height);
                return;
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setVideoSurface(Surface surface) {
        videoSurface = surface;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public void release() {
        released = true;
        playing = false;
        if (loader != null) loader.interrupt();
    }
}
