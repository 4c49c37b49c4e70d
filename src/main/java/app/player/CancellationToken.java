package app.player;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets a playback request be cancelled from another thread; work checks throwIfCancelled at its
 * own checkpoints.
 */
public final class CancellationToken {

    public final ConcurrentHashMap.KeySetView pending = ConcurrentHashMap.newKeySet();

    /**
     * volatile makes a flag set on one thread visible to the checking thread without locking.
     */
    public volatile boolean cancelled;

    public final void throwIfCancelled() {
        // An interrupted thread counts as cancelled too, even when the flag was never set.
        if (this.cancelled || Thread.currentThread().isInterrupted()) {
            throw rethrow(new InterruptedIOException("Playback request cancelled"));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
