/*
 * The request scope of one player's native streams: the HTTP calls they make are kept in the
 * token's pending set, so that cancel, when the player is released, aborts them.
 */
package app.player;

import okhttp3.Call;

public final class StreamLoader {
    public final CancellationToken token = new CancellationToken();
    public volatile boolean prewarmed;

    public void onPrewarmFinished() {
        prewarmed = true;
    }

    public void cancel() {
        token.cancelled = true;
        for (Object call : token.pending) ((Call) call).cancel();
    }
}
