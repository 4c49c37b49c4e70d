/*
 * Orders files by their names through AppLog.compare.
 */
package app.player;

import java.io.File;
import java.util.Comparator;

import app.util.AppLog;

public final class FileNameComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return AppLog.compare(((File) a).getName(), ((File) b).getName());
    }
}
