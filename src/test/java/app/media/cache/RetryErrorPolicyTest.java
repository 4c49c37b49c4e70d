/*
 * Checks RetryErrorPolicy's delays: a non-retryable HttpDataException nested two causes deep gives
 * C.TIME_UNSET, so no retry, while a retryable 503 gets 1000 ms.
 */
package app.media.cache;

import static org.junit.Assert.*;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;
import java.io.IOException;
import org.junit.Test;

public class RetryErrorPolicyTest {
    @Test public void nonRetryableHttpErrorAnywhereInTheCauseChainStopsRetries() {
        RetryErrorPolicy policy = new RetryErrorPolicy(3);
        IOException wrapped = new IOException(new RuntimeException(new HttpDataException("gone", 404, false, 2)));
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(new LoadErrorInfo(wrapped, 1)));
        IOException retryable = new IOException(new HttpDataException("busy", 503, false, 8));
        assertEquals(1000, policy.getRetryDelayMsFor(new LoadErrorInfo(retryable, 2)));
    }
}
