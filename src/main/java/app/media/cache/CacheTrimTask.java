/*
 * Runs one cache trim and swallows its exceptions. It always clears MediaCache.trimming so
 * scheduleTrim can queue the next trim.
 */
package app.media.cache;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheTrimTask implements Runnable {

	@Override
	public final void run() {
		AtomicBoolean trimming = MediaCache.trimming;
		try {
			MediaCache.trimCache();
		} catch (Exception ignored) {
			return;
		} finally {
			trimming.set(false);
		}
	}

}
