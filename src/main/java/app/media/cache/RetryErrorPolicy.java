/*
 * Decides the retry delay for a load error by walking the exception and the throwables the
 * iterator yields after it. Any non-retryable HttpDataException returns C.TIME_UNSET (no retry), and
 * every other error gets the base policy's answer.
 */
package app.media.cache;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import app.player.HexFormatter;
import app.sequence.CauseChain;
import app.sequence.GeneratorSequence;

import java.io.IOException;
import java.util.Iterator;

import kotlin.sequences.SequencesKt;

public final class RetryErrorPolicy extends DefaultLoadErrorHandlingPolicy {

    public RetryErrorPolicy(int minRetries) {
        super(minRetries);
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        HexFormatter nextCause = new HexFormatter(2);
        // A non-retryable HttpDataException anywhere in the chain stops further retries.
        Iterator iterator = (exception == null
                ? SequencesKt.emptySequence()
                : new GeneratorSequence(new CauseChain(0, exception), nextCause)).iterator();
        while (iterator.hasNext()) {
            Throwable throwable = (Throwable) iterator.next();
            if (throwable instanceof HttpDataException) {
                HttpDataException httpException = (HttpDataException) throwable;
                if (httpException.nonRetryable) {
                    return C.TIME_UNSET;
                }
            }
        }
        // Reached when no flagged HttpDataException was found, including when the chain holds only
        // retryable ones.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }
}
