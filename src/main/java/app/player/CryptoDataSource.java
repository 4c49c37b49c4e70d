/*
 * Serves decrypted bytes from a native stream handle opened for a CDN URL and hex key. open()
 * creates the stream inside the shared loader's request scope, records the handle in the shared
 * PlayerState under its lock, then seeks and computes how many bytes remain. read() pulls chunks
 * from the native stream and counts them down. close() removes the handle from the set and closes
 * it. The PlayerState lock guards the released flag, the active flag and the set of open handles.
 */
package app.player;

import android.net.Uri;

import com.example.shortplay.CryptoNative;
import com.example.shortplay.HttpBridge;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class CryptoDataSource extends BaseDataSource {
    public final String cdnUrl;
    public final String keyHex;
    public final PlayerState state;
    public Uri uri;
    /**
     * Native handle; 0 means no stream is open.
     */
    public long streamHandle;
    /**
     * -1 means the remaining length is unknown.
     */
    public long bytesRemaining;
    /**
     * True between transferStarted and transferEnded, so close() ends the transfer exactly once.
     */
    public boolean opened;

    public CryptoDataSource(String cdnUrl, String keyHex, PlayerState state) {
        super(true);
        this.cdnUrl = cdnUrl;
        this.keyHex = keyHex;
        this.state = state;
        this.bytesRemaining = -1L;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        this.uri = dataSpec.uri;
        PlayerState state = this.state;
        String cdnUrl = this.cdnUrl;
        String keyHex = this.keyHex;
        state.getClass();
        Intrinsics.checkNotNullParameter(cdnUrl, "cdnUrl");
        Intrinsics.checkNotNullParameter(keyHex, "keyHex");
        // The player is checked before opening, so no stream is started for a player already
        // released.
        synchronized (state.lock) {
            boolean released = state.released;
            if (released) {
                throw new IOException("player released");
            }
        }
        // The open runs without holding the lock, so a release can happen meanwhile; that is why
        // released is checked again below.
        long streamHandle = ((Number) HttpBridge.INSTANCE.withRequestScope(state.loader, new OpenStreamCallable(cdnUrl, keyHex, state))).longValue();
        if (streamHandle == 0) {
            throw new IOException("Failed to open crypto stream");
        }
        // If the player was released while the stream was opening, the new handle is closed here,
        // because it has not yet been recorded anywhere else.
        synchronized (state.lock) {
            boolean released = state.released;
            if (released) {
                CryptoNative.nativePlayerStreamClose(streamHandle);
                throw new IOException("player released");
            }
            state.activeStreams.add(streamHandle);
            // A stream opened while the player is inactive is marked inactive too.
            if (!state.active) {
                CryptoNative.nativePlayerStreamSetActive(streamHandle, false);
            }
        }
        this.streamHandle = streamHandle;
        long size = CryptoNative.nativePlayerStreamSize(streamHandle);
        long position = dataSpec.position;
        if (position > 0) {
            CryptoNative.nativePlayerStreamSeek(this.streamHandle, position);
        }
        long length = dataSpec.length;
        // For an unbounded request the length is size minus the start position, e.g. size 1000
        // from position 400 gives 600. A size of 0 or less leaves it unknown (-1).
        if (length == -1) {
            length = size > 0 ? size - dataSpec.position : -1L;
        }
        this.bytesRemaining = length;
        transferStarted(dataSpec);
        this.opened = true;
        return this.bytesRemaining;
    }

    @Override
    public final void close() {
        try {
            long streamToClose = this.streamHandle;
            if (streamToClose != 0) {
                // The handle is cleared before closing, so a repeated close() does no native work.
                this.streamHandle = 0L;
                PlayerState state = this.state;
                synchronized (state.lock) {
                    state.activeStreams.remove(streamToClose);
                }
                CryptoNative.nativePlayerStreamClose(streamToClose);
            }
        } finally {
            // transferEnded runs even if the native close throws, and only after a matching
            // transferStarted.
            if (this.opened) {
                this.opened = false;
                transferEnded();
            }
        }
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        if (length == 0) {
            return 0;
        }
        long remaining = this.bytesRemaining;
        if (remaining == 0) {
            return -1;
        }
        if (remaining != -1) {
            // A read never asks for more than remains, e.g. length 8192 with 500 remaining reads
            // 500.
            length = (int) Math.min(length, remaining);
        }
        byte[] temp = new byte[length];
        int read = CryptoNative.nativePlayerStreamRead(this.streamHandle, temp, length);
        // A negative result, or zero while bytes are still expected, counts as an interrupted
        // stream. It is raised as an IOException with a fixed message, through the rethrow helper
        // because read() declares no exceptions.
        if (read < 0 || (read == 0 && this.bytesRemaining > 0)) {
            throw sneakyThrow(new IOException("\u89c6\u9891\u6570\u636e\u8bfb\u53d6\u4e2d\u65ad\uff0c\u6b63\u5728\u91cd\u65b0\u8fde\u63a5"));
        }
        // Reaching this line means the length is unknown (-1), so zero bytes means end of input.
        if (read == 0) {
            return -1;
        }
        System.arraycopy(temp, 0, buffer, offset, read);
        long rem = this.bytesRemaining;
        if (rem != -1) {
            this.bytesRemaining = rem - (long) read;
        }
        bytesTransferred(read);
        return read;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
