/*
 * Small function object whose variant picks the behavior: 0 and 1 render a Byte as two lowercase
 * hex digits, 2 and the default return a Throwable's cause, and 3 and 4 return Unit.INSTANCE.
 */
package app.player;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import java.util.Arrays;

public final class HexFormatter implements Function1 {

    public final int variant;

    public HexFormatter(int i) {
        this.variant = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Masking with 255 makes the byte unsigned, so -1 becomes 255 and prints "ff"
                // rather than a signed value.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
            case 1:
                byte b = ((Byte) obj).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
            case 2:
                Throwable it = (Throwable) obj;
                return it.getCause();
            case 3:
                return Unit.INSTANCE;
            case 4:
                return Unit.INSTANCE;
            default:
                Throwable it2 = (Throwable) obj;
                return it2.getCause();
        }
    }
}
