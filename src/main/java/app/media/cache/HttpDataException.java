/*
 * Carries an HTTP read failure with an optional status code and two flags: nonRetryable, which
 * RetryErrorPolicy checks, and reopenable, which makes CachingHttpDataSource continue the request
 * through a delegate.
 */
package app.media.cache;

import java.io.IOException;

public final class HttpDataException extends IOException {
    public final boolean nonRetryable;
    public final Integer statusCode;
    public final boolean reopenable;

    // Bit 2 of the mask marks the error as non-retryable; bits 4 and 8 leave the
    // status code and the reopenable flag at their defaults.
    public HttpDataException(String message, Integer statusCode, boolean reopenable, int mask) {
        super(message);
        boolean nonRetryable = (mask & 2) != 0;
        // For example, mask 6 yields nonRetryable true and a null statusCode, whatever was passed
        // in.
        Integer code = (mask & 4) != 0 ? null : statusCode;
        boolean reopen = (mask & 8) != 0 ? false : reopenable;
        this.nonRetryable = nonRetryable;
        this.statusCode = code;
        this.reopenable = reopen;
    }
}
