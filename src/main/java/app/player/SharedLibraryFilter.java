/*
 * Accepts only files whose name ends with ".so".
 */
package app.player;

import java.io.File;
import java.io.FileFilter;

import runtime.NullChecks;
import text.StringMatch;

public final class SharedLibraryFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        String name = file.getName();
        NullChecks.checkExpression(name, "getName(...)");
        return StringMatch.endsWith(name, ".so", false);
    }
}
