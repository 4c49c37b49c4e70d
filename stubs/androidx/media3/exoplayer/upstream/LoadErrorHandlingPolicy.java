/*
 * Stand-in for AndroidX Media3's LoadErrorHandlingPolicy, which no registry here serves: the player
 * asks it how long to wait before retrying a failed load, and how many failures to allow.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    /** A failed load: the error and how many errors in a row the load has had, this one included. */
    final class LoadErrorInfo {
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(IOException exception, int errorCount) {
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }

    /** Returns the delay before the next try in milliseconds, or C.TIME_UNSET for no retry. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    int getMinimumLoadableRetryCount(int dataType);
}
