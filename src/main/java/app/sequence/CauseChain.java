/*
 * Function of two kinds. Kind 0 returns the value it holds: the seed of a cause-chain sequence.
 * Kind 1 is a stream's request limiter: at each of the stream's checkpoints it throws the
 * cancellation error of the CancellationToken it holds once that token is cancelled.
 */
package app.sequence;

import app.player.CancellationToken;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CauseChain implements Function0 {

    public final int kind;
    public final Object value;

    public CauseChain(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        if (kind == 1) {
            ((CancellationToken) value).throwIfCancelled();
            return Unit.INSTANCE;
        }
        return value;
    }
}
