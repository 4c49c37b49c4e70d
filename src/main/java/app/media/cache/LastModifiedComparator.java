/*
 * Orders files for the cache trim, least recently modified first (reads touch the blocks they use).
 */
package app.media.cache;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator<File> {

    @Override
    public final int compare(File a, File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
