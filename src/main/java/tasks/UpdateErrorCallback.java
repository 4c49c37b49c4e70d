/*
 * Replies an update failure to the method call with the UpdateException's code and message.
 */
package tasks;

import app.player.UpdateException;
import io.flutter.plugin.common.MethodChannel;

public final class UpdateErrorCallback implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final UpdateException error;

    public UpdateErrorCallback(int kind, MethodChannel.Result result, UpdateException error) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        result.error(error.code, error.getMessage(), null);
    }
}
