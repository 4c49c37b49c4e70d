/*
 * List whose size and get delegate to items, carrying the CacheIndex entry version it was built
 * from, so that a later write can tell whether the entry changed.
 */
package app.media.cache;

import java.util.List;

import kotlin.collections.AbstractList;

public final class UrlList extends AbstractList {
    public final List items;
    public final long version;

    public UrlList(List items, long version) {
        this.items = items;
        this.version = version;
    }

    @Override
    public final int getSize() {
        return this.items.size();
    }

    /**
     * Non-String arguments give false or -1 without reaching the superclass lookup.
     */
    public final boolean contains(Object obj) {
        return (obj instanceof String) && super.contains((String) obj);
    }

    public final Object get(int i) {
        return this.items.get(i);
    }

    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) return -1;
        return super.indexOf((String) obj);
    }

    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) return -1;
        return super.lastIndexOf((String) obj);
    }

}
