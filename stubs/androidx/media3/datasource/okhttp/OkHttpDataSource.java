/*
 * Stand-in for AndroidX Media3's OkHttpDataSource, which no registry here serves: opens a request
 * with one GET through the given OkHttpClient, ranged when it starts past 0 or has a length, and
 * reads the response body, telling the listeners of start, bytes and end.
 */
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource extends BaseDataSource {

    /** Makes a data source per request, all sharing one client. */
    public static final class Factory implements DataSource.Factory {
        private final OkHttpClient client;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public DataSource createDataSource() {
            return new OkHttpDataSource(client);
        }
    }

    private final OkHttpClient client;
    private Response response;
    private InputStream body;
    private long bytesRemaining;

    public OkHttpDataSource(OkHttpClient client) {
        super(true);
        this.client = client;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
            request.header(header.getKey(), header.getValue());
        if (dataSpec.position > 0 || dataSpec.length != -1)
            request.header("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length != -1 ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
        Response response = client.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Response code: " + response.code());
        }
        this.response = response;
        body = response.body().byteStream();
        // A server that ignores the range answers 200 from byte 0: the bytes before the position are skipped.
        long skip = response.code() == 200 ? dataSpec.position : 0;
        body.skipNBytes(skip);
        long contentLength = response.body().contentLength();
        bytesRemaining = dataSpec.length != -1 ? dataSpec.length : contentLength != -1 ? contentLength - skip : -1;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesRemaining == 0) return -1;
        int read = body.read(buffer, offset, bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining));
        if (read == -1) return -1;
        if (bytesRemaining != -1) bytesRemaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            body = null;
            transferEnded();
        }
    }
}
