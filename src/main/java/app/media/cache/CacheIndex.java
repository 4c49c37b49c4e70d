/*
 * In-memory route lists by primary URL: the equivalent URLs of one video on several CDNs, how long
 * they hold, and the route that last served. MediaStream reads it and records the serving route.
 */
package app.media.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class CacheIndex {
    public static final Object lock = new Object();
    public static final LinkedHashMap entries = new LinkedHashMap();
    private static long lastVersion;

    /**
     * Gives primaryUrl its routes (primary first, then the other distinct URLs) for ttlMillis; a
     * preferred route still among them is kept. Each call makes a new version.
     */
    public static CacheEntry putRoutes(String primaryUrl, List<String> urls, long ttlMillis) {
        synchronized (lock) {
            ArrayList<String> routes = new ArrayList<>();
            routes.add(primaryUrl);
            for (String url : urls)
                if (!routes.contains(url)) routes.add(url);
            CacheEntry old = (CacheEntry) entries.get(primaryUrl);
            String preferred = old != null && routes.contains(old.preferred) ? old.preferred : primaryUrl;
            CacheEntry entry = new CacheEntry(routes, System.currentTimeMillis() + ttlMillis, preferred, ++lastVersion);
            entries.put(primaryUrl, entry);
            return entry;
        }
    }
}
