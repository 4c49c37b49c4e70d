/*
 * Stand-in for AndroidX Media3's Metadata, which no registry here serves: an ordered list of
 * metadata entries decoded from one sample.
 */
package androidx.media3.common;

import android.os.Parcelable;
import java.util.List;

public final class Metadata {

    /** One decoded piece of metadata. */
    public interface Entry extends Parcelable {}

    private final Entry[] entries;

    public Metadata(Entry... entries) { this.entries = entries; }

    public Metadata(List<? extends Entry> entries) { this.entries = entries.toArray(new Entry[0]); }

    public Entry get(int index) { return entries[index]; }

    public int length() { return entries.length; }
}
