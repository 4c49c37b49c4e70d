/*
 * Stand-in for AndroidX Media3's TransferListener, which no registry here serves: told when a
 * data source starts a transfer, moves bytes and ends it.
 */
package androidx.media3.datasource;

public interface TransferListener {
    void onTransferStart(DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSpec dataSpec, boolean isNetwork, int bytes);

    void onTransferEnd(DataSpec dataSpec, boolean isNetwork);
}
