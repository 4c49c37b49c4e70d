/*
 * Builds a new CryptoDataSource for each request, all sharing the same CDN URL, hex key and
 * PlayerState, so their streams are tracked in one place.
 */
package app.player;

import androidx.media3.datasource.DataSource;

public final class CryptoDataSourceFactory implements DataSource.Factory {
    public final String cdnUrl;
    public final String keyHex;
    public final PlayerState state;

    public CryptoDataSourceFactory(PlayerController controller, String cdnUrl, String keyHex, PlayerState state) {
        this.cdnUrl = cdnUrl;
        this.keyHex = keyHex;
        this.state = state;
    }

    @Override
    public final DataSource createDataSource() {
        return new CryptoDataSource(this.cdnUrl, this.keyHex, this.state);
    }
}
