/*
 * Sends an integer status back as the reply to a waiting method call; it is meant to run on the UI
 * thread.
 */
package app.player;

import io.flutter.plugin.common.MethodChannel;

public final class PrewarmResultTask implements Runnable {

    public final int kind;

    public final MethodChannel.Result methodResult;

    public final int value;

    public PrewarmResultTask(MethodChannel.Result methodResult, int value, int kind) {
        this.kind = kind;
        this.methodResult = methodResult;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int value = this.value;
        MethodChannel.Result methodResult = this.methodResult;
        // All five branches do the same thing: reply with the boxed value. The kind changes
        // nothing in the result, so a PrewarmTask of either kind gets its status back unchanged.
        switch (this.kind) {
            case 0:
                methodResult.success(Integer.valueOf(value));
                return;
            case 1:
                methodResult.success(Integer.valueOf(value));
                return;
            case 2:
                methodResult.success(Integer.valueOf(value));
                return;
            case 3:
                methodResult.success(Integer.valueOf(value));
                return;
            default:
                methodResult.success(Integer.valueOf(value));
                return;
        }
    }
}
