/*
 * Immutable pair of a total and a length with value equality; toString labels it Bounds.
 */
package app.media.cache;

public final class ByteRange {
    public final long total;
    public final long length;

    public ByteRange(long total, long length) {
        this.total = total;
        this.length = length;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ByteRange)) {
            return false;
        }
        ByteRange other = (ByteRange) obj;
        if (this.total != other.total) {
            return false;
        }
        return this.length == other.length;
    }

    @Override
    public final int hashCode() {
        // The 31 multiplier on total keeps swapped pairs apart: Bounds(1, 0) hashes to 31 and
        // Bounds(0, 1) hashes to 1.
        return Long.hashCode(this.length) +
                (Long.hashCode(this.total) * 31);
    }

    @Override
    public final String toString() {
        return "Bounds(total=" + this.total + ", length=" + this.length + ")";
    }
}
