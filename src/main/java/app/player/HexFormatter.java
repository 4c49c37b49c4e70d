/*
 * Small function object whose variant picks the behavior: 0 and 1 render a Byte as two lowercase
 * hex digits, 2 and the default return a Throwable's cause, and 3 and 4 return Unit.INSTANCE.
 */
package app.player;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;


public final class HexFormatter implements Function1 {

    public final int variant;

    public HexFormatter(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Masking with 255 makes the byte unsigned, so -1 becomes 255 and prints "ff"
                // rather than a signed value.
                return String.format("%02x", ((Byte) obj).byteValue() & 255);
            case 1:
                byte b = ((Byte) obj).byteValue();
                return String.format("%02x", b);
            case 2:
                return ((Throwable) obj).getCause();
            case 3:
                return Unit.INSTANCE;
            case 4:
                return Unit.INSTANCE;
            default:
                return ((Throwable) obj).getCause();
        }
    }
}
