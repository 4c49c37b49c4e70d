/*
 * Stand-in for AndroidX Media3's DefaultLoadErrorHandlingPolicy, which no registry here serves:
 * retries every error after (errorCount - 1) seconds, at most 5 seconds.
 */
package androidx.media3.exoplayer.upstream;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return minimumLoadableRetryCount;
    }
}
