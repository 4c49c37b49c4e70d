/*
 * Sends an integer status back as the reply to a waiting method call; it is meant to run on the UI
 * thread.
 */
package app.player;

import com.example.shortplay.MainActivity;

import channel.MethodResult;

public final class PrewarmResultTask implements Runnable {

    public final int kind;

    public final MethodResult methodResult;

    public final int value;

    public PrewarmResultTask(MethodResult methodResult, int i2, int i3) {
        this.kind = i3;
        this.methodResult = methodResult;
        this.value = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i2 = this.value;
        MethodResult methodResult = this.methodResult;
        // All five branches do the same thing: read MainActivity.stateCode and reply with the
        // boxed value. The kind changes nothing in the result, so a PrewarmTask of either kind
        // gets its status back unchanged.
        switch (this.kind) {
            case 0:
                int i3 = MainActivity.stateCode;
                methodResult.success(Integer.valueOf(i2));
                return;
            case 1:
                int i4 = MainActivity.stateCode;
                methodResult.success(Integer.valueOf(i2));
                return;
            case 2:
                int i5 = MainActivity.stateCode;
                methodResult.success(Integer.valueOf(i2));
                return;
            case 3:
                int i6 = MainActivity.stateCode;
                methodResult.success(Integer.valueOf(i2));
                return;
            default:
                int i7 = MainActivity.stateCode;
                methodResult.success(Integer.valueOf(i2));
                return;
        }
    }
}
