/*
 * Stand-in for AndroidX Media3's DataSource, which no registry here serves: a readable source of
 * bytes for one request at a time.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public interface DataSource {
    /** Makes a data source for each request. */
    interface Factory {
        DataSource createDataSource();
    }
    /** Opens the request and returns the bytes that remain, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException, NoSuchAlgorithmException;

    /** Reads up to length bytes, or returns -1 at the end of the request. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    void addTransferListener(TransferListener listener);

    void close() throws IOException;
}
