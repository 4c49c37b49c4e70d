/*
 * The default request limiter: asked before each blocking step, it lets every request go at once.
 */
package app.limit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class Limiter implements Function0 {

    public final int kind;

    public Limiter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
