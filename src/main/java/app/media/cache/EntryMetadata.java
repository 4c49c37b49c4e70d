/*
 * Immutable copy of one entry's meta.json: total length, expiry time in epoch milliseconds and
 * optional etag. read compares two instances to detect an entry that changed mid-read.
 */
package app.media.cache;

import kotlin.jvm.internal.Intrinsics;

public final class EntryMetadata {

	final public long totalLength;
	final public long expiresAt;
	final public String etag;
	
	public EntryMetadata(String etag, long totalLength, long expiresAt) { this.totalLength = totalLength; this.expiresAt = expiresAt; this.etag = etag; }

	@Override
	public final boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof EntryMetadata)) return false;
        EntryMetadata that = (EntryMetadata) other;
        if (this.totalLength != that.totalLength) return false;
        if (this.expiresAt != that.expiresAt) return false;
        if (!Intrinsics.areEqual(this.etag, that.etag)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int sum = 0;
		sum *= 31;
		sum += Long.hashCode(totalLength);
		sum *= 31;
		sum += Long.hashCode(expiresAt);
		return sum * 31 + ((etag == null) ? 0 : etag.hashCode());
	}

	@Override
	public final String toString() { return "Metadata(totalLength=" + totalLength + ", expiresAt=" + expiresAt + ", etag=" + etag + ")"; }

}
