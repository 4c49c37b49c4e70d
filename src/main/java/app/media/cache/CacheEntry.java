/*
 * Immutable record of a CacheIndex entry: a URL's route list, its expiry in
 * System.currentTimeMillis() time, the route that last served data, and a version that MediaStream
 * compares with its UrlList before replacing the entry.
 */
package app.media.cache;

import app.text.StringHelper;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CacheEntry {
    public final List urls;
    public final long expiresAt;
    public final String preferred;
    public final long version;

    public CacheEntry(List urls, long expiresAt, String preferred, long version) {
        this.urls = urls;
        this.expiresAt = expiresAt;
        this.preferred = preferred;
        this.version = version;
    }

    /**
     * Equality covers all four fields, comparing urls and preferred through Intrinsics.areEqual.
     */
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CacheEntry)) return false;
        CacheEntry other = (CacheEntry) obj;
        if (!Intrinsics.areEqual(this.urls, other.urls)) return false;
        if (this.expiresAt != other.expiresAt) return false;
        if (!Intrinsics.areEqual(this.preferred, other.preferred)) return false;
        return this.version == other.version;
    }

    /**
     * Mixes the same four fields, so equal entries hash alike.
     */
    public final int hashCode() {
        return StringHelper.combine((Long.hashCode(this.expiresAt) + this.urls.hashCode() * 31) * 31, 31, this.preferred) + Long.hashCode(this.version);
    }

    public final String toString() {
        return "Entry(urls=" + this.urls + ", expiresAt=" + this.expiresAt + ", preferred=" + this.preferred + ", version=" + this.version + ")";
    }

}
