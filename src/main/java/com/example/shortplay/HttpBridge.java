/*
 * The HTTP side of the native stream library: it opens the media streams that the native code
 * reads, on the shared client, within the request scope of the player's StreamLoader, so that the
 * calls they make are aborted when that loader is cancelled.
 */
package com.example.shortplay;

import app.media.cache.CachingHttpDataSource;
import app.media.cache.MediaStream;
import app.player.CancellationToken;
import app.player.DispatchFunction;
import app.player.StreamLoader;
import app.sequence.CauseChain;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.Call;
import okhttp3.OkHttpClient;

import java.security.NoSuchAlgorithmException;

public final class HttpBridge {
    public static final HttpBridge INSTANCE = new HttpBridge();
    public static final OkHttpClient streamClient = CachingHttpDataSource.sharedClient;
    private static final ThreadLocal<StreamLoader> scope = new ThreadLocal<>();

    /** Runs the action with loader as the scope of the streams it opens. */
    public Object withRequestScope(StreamLoader loader, Function0 action) {
        StreamLoader outer = scope.get();
        scope.set(loader);
        try {
            return action.invoke();
        } finally {
            scope.set(outer);
        }
    }

    /**
     * A stream from offset to the end, whose calls go to the token's pending set; once the token is
     * cancelled, the stream ends with its cancellation error at the next checkpoint.
     */
    public static MediaStream openStream(String url, long offset, CancellationToken token) throws NoSuchAlgorithmException {
        return new MediaStream(url, offset, streamClient, null, new CauseChain(1, token), new DispatchFunction(0, token), new DispatchFunction(1, token), 0);
    }

    public static StreamLoader currentLoader() {
        return scope.get();
    }

    public static Unit trackCall(CancellationToken token, Call call) {
        token.pending.add(call);
        if (token.cancelled) call.cancel();
        return Unit.INSTANCE;
    }

    public static Unit untrackCall(CancellationToken token, Call call) {
        token.pending.remove(call);
        return Unit.INSTANCE;
    }
}
