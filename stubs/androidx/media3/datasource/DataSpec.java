/*
 * Stand-in for AndroidX Media3's DataSpec, which no registry here serves: the request a data source
 * opens (uri, HTTP method with GET = 1, body, request headers, position, length with -1 for
 * unbounded, cache key).
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;
    public final String key;

    public DataSpec(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> httpRequestHeaders, long position, long length, String key) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.httpRequestHeaders = httpRequestHeaders;
        this.position = position;
        this.length = length;
        this.key = key;
    }

    public DataSpec(Uri uri, long position) {
        this(uri, HTTP_METHOD_GET, null, Collections.emptyMap(), position, -1, null);
    }
}
