/*
 * Function that returns the value it holds; the seed of a cause-chain sequence.
 */
package app.sequence;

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
        return value;
    }
}
