/*
 * Stand-in for AndroidX Media3's ParsableBitArray, which no registry here serves: reads a byte
 * array bit by bit, most significant bit first, from a position counted in bits.
 */
package androidx.media3.common.util;

public final class ParsableBitArray {

    public final byte[] data;
    private int position;

    /** The callers never read past limit, so it is not kept. */
    public ParsableBitArray(byte[] data, int limit) { this.data = data; }

    public void skipBits(int numBits) { position += numBits; }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++, position++) {
            value = (value << 1) | ((data[position >> 3] >> (7 - (position & 7))) & 1);
        }
        return value;
    }

    public int getBytePosition() { return position >> 3; }

    public void skipBytes(int length) { position += length * 8; }

    /** Reads length bytes into buffer at offset; the position must be byte-aligned. */
    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position >> 3, buffer, offset, length);
        position += length * 8;
    }

    public void setPosition(int position) { this.position = position; }
}
