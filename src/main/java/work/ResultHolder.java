/*
 * Holds the method call that waits for a background job's result.
 */
package work;

import io.flutter.plugin.common.MethodChannel;

public final class ResultHolder {
    public final MethodChannel.Result result;

    public ResultHolder(MethodChannel.Result result) {
        this.result = result;
    }
}
