/*
 * Runs a native prewarm call for a source and key on a background thread, then posts the resulting
 * status to the UI thread as a reply to the waiting method call. Kind 0 performs a full prewarm
 * and kind 1 a header-only one.
 */
package app.player;

import com.example.shortplay.CryptoNative;
import com.example.shortplay.MainActivity;

import channel.MethodResult;

public final class PrewarmTask implements Runnable {

    public final int kind;

    public final String source;

    public final String keyData;

    public final MainActivity activity;

    public final MethodResult methodResult;

    public PrewarmTask(String str, String str2, MainActivity mainActivity, MethodResult methodResult, int i2) {
        this.kind = i2;
        this.source = str;
        this.keyData = str2;
        this.activity = mainActivity;
        this.methodResult = methodResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // -1 is reported when the native call fails
        int status = -1;
        switch (this.kind) {
            case 0:
                int unused = MainActivity.stateCode;
                try {
                    String kd = this.keyData;
                    // A null key is replaced with an empty string before the native call.
                    if (kd == null) {
                        kd = "";
                    }
                    status = CryptoNative.INSTANCE.prewarm(this.source, kd);
                } catch (Throwable unused2) {
                }
                // The reply is posted to the UI thread instead of being sent from this worker
                // thread.
                this.activity.runOnUiThread(new PrewarmResultTask(this.methodResult, status, 0));
                return;
            default:
                int unused3 = MainActivity.stateCode;
                try {
                    String kd2 = this.keyData;
                    if (kd2 == null) {
                        kd2 = "";
                    }
                    status = CryptoNative.INSTANCE.prewarmHeaderOnly(this.source, kd2);
                } catch (Throwable unused4) {
                }
                this.activity.runOnUiThread(new PrewarmResultTask(this.methodResult, status, 1));
                return;
        }
    }
}
