/*
 * Holds the method call that waits for a background job's result.
 */
package work;

import channel.MethodResult;

public final class ResultHolder {
    public final MethodResult result;

    public ResultHolder(MethodResult result) {
        this.result = result;
    }
}
