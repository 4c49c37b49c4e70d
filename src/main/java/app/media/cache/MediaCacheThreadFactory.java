/*
 * Creates the trim thread for MediaCache's executor. It is a daemon, so it never keeps the process
 * alive.
 */
package app.media.cache;

import java.util.concurrent.ThreadFactory;

public final class MediaCacheThreadFactory implements ThreadFactory {

	@Override
	public final Thread newThread(Runnable r) {
		Thread t = new Thread(r, "ShortplayMediaCacheTrim");
		t.setDaemon(true);
		return t;
	}

}
