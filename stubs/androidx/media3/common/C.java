/*
 * Stand-in for AndroidX Media3's C constants, which no registry here serves: the one the load-error
 * policy returns.
 */
package androidx.media3.common;

public final class C {
    /** A time that is not set; as a retry delay it means "don't retry". */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
