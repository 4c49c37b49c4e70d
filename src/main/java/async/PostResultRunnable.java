/*
 * Replies a background job's result on the main thread: a failure as an error with its message,
 * anything else as success.
 */
package async;

import work.ResultHolder;

public final class PostResultRunnable implements Runnable {
    public final ResultHolder holder;
    public final Object value;
    public final int kind;
    public final boolean cancelled;

    public PostResultRunnable(ResultHolder holder, Object value, int kind, boolean cancelled) {
        this.holder = holder;
        this.value = value;
        this.kind = kind;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        if (value instanceof Throwable) {
            String message = ((Throwable) value).getMessage();
            holder.result.error("IMAGE_FAILED", message != null ? message : value.toString(), null);
        } else {
            holder.result.success(value);
        }
    }
}
