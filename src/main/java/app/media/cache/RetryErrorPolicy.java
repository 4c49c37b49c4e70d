/*
 * Decides the retry delay for a load error by walking the exception and the throwables the
 * iterator yields after it. Any non-retryable HttpDataException returns a fixed constant, and
 * every other error gets the base policy's answer.
 */
package app.media.cache;

import R0.u_2;

import java.io.IOException;
import java.util.Iterator;

public final class RetryErrorPolicy extends u_2 {

    public RetryErrorPolicy(int minRetries) {
        super(minRetries);
    }

    @Override
    public final long z(O.m_2 loadErrorInfo) {
        IOException exception = (IOException) loadErrorInfo.k;
        g1.b_2 nextCause = new g1.b_2(2);
        // A non-retryable HttpDataException anywhere in the chain stops further retries.
        Iterator iterator = (exception == null
                ? f2.d_2.a
                : new X1.i_2(new f2.i_2(0, exception), nextCause)).iterator();
        while (iterator.hasNext()) {
            Throwable throwable = (Throwable) iterator.next();
            if (throwable instanceof HttpDataException) {
                HttpDataException httpException = (HttpDataException) throwable;
                if (httpException.nonRetryable) {
                    return -9223372036854775807L;
                }
            }
        }
        // Reached when no flagged HttpDataException was found, including when the chain holds only
        // retryable ones.
        return super.z(loadErrorInfo);
    }
}
