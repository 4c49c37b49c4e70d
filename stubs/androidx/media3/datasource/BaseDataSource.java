/*
 * Stand-in for AndroidX Media3's BaseDataSource, which no registry here serves: keeps the transfer
 * listeners and tells them of the transfer of the open request.
 */
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final ArrayList<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        // Listeners get no data source argument and there is no transferInitializing step, unlike
        // Media3, which passes this source to each callback.
        for (TransferListener listener : listeners) listener.onTransferStart(dataSpec, isNetwork);
    }

    protected final void bytesTransferred(int bytes) {
        for (TransferListener listener : listeners) listener.onBytesTransferred(dataSpec, isNetwork, bytes);
    }

    protected final void transferEnded() {
        for (TransferListener listener : listeners) listener.onTransferEnd(dataSpec, isNetwork);
        dataSpec = null;
    }
}
