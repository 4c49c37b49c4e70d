/*
 * Action run inside the loader's request scope. It prewarms the native stream for a URL and key,
 * then opens it and returns the handle as a Long.
 */
package app.player;

import com.example.shortplay.CryptoNative;

import kotlin.jvm.functions.Function0;

import java.io.IOException;

public final class OpenStreamCallable implements Function0 {
    public final String cdnUrl;
    public final String keyHex;
    public final PlayerState state;

    public OpenStreamCallable(String cdnUrl, String keyHex, PlayerState state) {
        this.cdnUrl = cdnUrl;
        this.keyHex = keyHex;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        int prewarm = CryptoNative.INSTANCE.prewarm(this.cdnUrl, this.keyHex);
        // The loader is notified as soon as prewarm returns and before its result is checked, so
        // it also hears about failures.
        this.state.loader.onPrewarmFinished();
        // Any nonzero prewarm result aborts with an IOException carrying a fixed message, rethrown
        // unchecked because invoke() declares no exceptions.
        if (prewarm != 0) {
            throw sneakyThrow(new IOException("\u65e0\u6cd5\u8bfb\u53d6\u89c6\u9891\u6587\u4ef6\u5934\uff0c\u8bf7\u91cd\u8bd5"));
        }
        return Long.valueOf(CryptoNative.nativePlayerStreamOpen(this.cdnUrl, this.keyHex));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
