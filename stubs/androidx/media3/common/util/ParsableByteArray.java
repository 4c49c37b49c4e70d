/*
 * Stand-in for AndroidX Media3's ParsableByteArray, which no registry here serves: reads
 * big-endian values and strings from a byte array up to a limit.
 */
package androidx.media3.common.util;

import java.nio.charset.StandardCharsets;

public final class ParsableByteArray {

    private final byte[] data;
    private final int limit;
    private int position;

    public ParsableByteArray(byte[] data, int limit) { this.data = data; this.limit = limit; }

    public byte[] getData() { return data; }

    public int getPosition() { return position; }

    public int limit() { return limit; }

    /** Reads UTF-8 up to a zero byte (skipped) or the limit; null when nothing is left. */
    public String readNullTerminatedString() {
        if (position == limit) return null;
        int end = position;
        while (end < limit && data[end] != 0) end++;
        String s = new String(data, position, end - position, StandardCharsets.UTF_8);
        position = end < limit ? end + 1 : end;
        return s;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (data[position++] & 0xFF);
        return value;
    }
}
