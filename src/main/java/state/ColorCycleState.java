/*
 * The tick count of the native host's status line.
 */
package state;

public final class ColorCycleState {
    public int tick;
}
