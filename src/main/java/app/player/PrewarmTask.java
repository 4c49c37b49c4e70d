/*
 * Runs a native prewarm call for a source and key on a background thread, then posts the resulting
 * status to the UI thread as a reply to the waiting method call. Kind 0 performs a full prewarm
 * and kind 1 a header-only one.
 */
package app.player;

import com.example.shortplay.CryptoNative;
import com.example.shortplay.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class PrewarmTask implements Runnable {

    public final int kind;

    public final String source;

    public final String keyData;

    public final MainActivity activity;

    public final MethodChannel.Result methodResult;

    public PrewarmTask(String source, String keyData, MainActivity activity, MethodChannel.Result methodResult, int kind) {
        this.kind = kind;
        this.source = source;
        this.keyData = keyData;
        this.activity = activity;
        this.methodResult = methodResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // -1 is reported when the native call fails
        int status = -1;
        switch (this.kind) {
            case 0:
                try {
                    String key = this.keyData;
                    // A null key is replaced with an empty string before the native call.
                    if (key == null) {
                        key = "";
                    }
                    status = CryptoNative.INSTANCE.prewarm(this.source, key);
                } catch (Throwable ignored) {
                }
                // The reply is posted to the UI thread instead of being sent from this worker
                // thread.
                this.activity.runOnUiThread(new PrewarmResultTask(this.methodResult, status, 0));
                return;
            default:
                try {
                    String key = this.keyData;
                    if (key == null) {
                        key = "";
                    }
                    status = CryptoNative.INSTANCE.prewarmHeaderOnly(this.source, key);
                } catch (Throwable ignored) {
                }
                this.activity.runOnUiThread(new PrewarmResultTask(this.methodResult, status, 1));
                return;
        }
    }
}
