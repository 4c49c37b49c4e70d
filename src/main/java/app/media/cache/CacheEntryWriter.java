/*
 * Buffers a download stream into 32768-byte blocks aligned on multiples of 32768, and stores each
 * block received from its first byte into MediaCache. write is called repeatedly with consecutive
 * bytes. position, blockStart, buffer and complete carry state between calls, so data must arrive
 * in stream order. Storing takes MediaCache.lock, refreshes meta.json, writes a digest-prefixed
 * block file, then asks for a throttled trim.
 */
package app.media.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

/** ダウンロード中のデータを書き込み */
public final class CacheEntryWriter {
	public ByteArrayOutputStream buffer;
	final public String url;
	public long position;
	final public String etag;
	public long blockStart;
	final public long totalLength;
	public boolean complete;

	public CacheEntryWriter(String url, long startPosition, long totalLength, String etag) {
		this.url = url;
		this.totalLength = totalLength;
		this.etag = etag;
		this.position = startPosition;
		// Rounds down to a block boundary. For example, 70000 gives 70000 - 4464 = 65536, and
		// complete is false because bytes 65536 to 69999 were never seen, so that partial first
		// block is never stored.
		this.blockStart = startPosition - startPosition % 32768;
		this.buffer = new ByteArrayOutputStream(32768);
		this.complete = startPosition == this.blockStart;
	}

	public final void write(byte[] bytes, int offset, int length) {
		for(int remaining = length; remaining > 0; ) {
			// The last block may be short: with totalLength 100000 the block at 98304 has size
			// 1696. A size of zero or less means the end is reached, and further bytes are
			// ignored.
			int blockSize = (int) Math.min(32768L, this.totalLength - this.blockStart);
			if (blockSize <= 0) break;
			// 現在のブロックへ write 可能な最大値
			int count = Math.min(remaining, blockSize - (int) (this.position - this.blockStart));
			if (this.complete) this.buffer.write(bytes, offset, count);
			long newPosition = (this.position += count);
			offset += count;
			remaining -= count;

			// Nothing is stored or reset until the block's last byte arrives.
			if (newPosition != this.blockStart + blockSize) continue;
			// ブロック全体を先頭から受け取った場合のみキャッシュへ保存する
			if (this.complete && this.buffer.size() == blockSize) {
				String entryUrl = this.url;
				long storedStart = this.blockStart;
				byte[] blockData = this.buffer.toByteArray();
				long total = this.totalLength;
				String etag = this.etag;
				synchronized (MediaCache.lock) {
				// Rejects empty data and blocks that would extend past totalLength.
				if (storedStart >= 0 && blockData.length != 0 && total > 0 && storedStart <= total - blockData.length) {
				try {
					File dir = MediaCache.entryDir(entryUrl);
					if (dir != null && MediaCache.isSafePath(dir)) {
					// Expired metadata is read too, so an expired entry counts as stale rather
					// than absent.
					EntryMetadata metadata = MediaCache.parseMetadata(entryUrl, true);
					boolean stale;
					// Stale means missing, expired, a different totalLength, or two differing
					// etags; an existing stale directory is passed to FilesKt.deleteRecursively before writing.
					if (metadata == null || metadata.expiresAt <= System.currentTimeMillis() || metadata.totalLength != total || (metadata.etag != null && etag != null && !metadata.etag.equals(etag))) {
						stale = true;
					} else {
						stale = false;
					}
					if (stale && dir.exists()) {
						FilesKt.deleteRecursively(dir);
					}

					Long keptExpiry = (stale || metadata == null) ? null : metadata.expiresAt;
					long expiry;
					// New or stale entries get now + 60000 * 60 ms, one hour. A valid entry keeps
					// its expiry, so storing blocks never extends it.
					if(keptExpiry != null) expiry = keptExpiry; else expiry = System.currentTimeMillis() + 60000 * 60;
					if (expiry > System.currentTimeMillis()) {
					try {
						JSONObject metaJson = new JSONObject().put("version", 1).put("totalLength", total).put("expiresAt", expiry);
						// A writer without an etag keeps the stored one, so it is not lost from
						// meta.json.
						if (etag == null && metadata != null && !stale) {
							etag = metadata.etag;
						}
						if (etag != null) {
							metaJson.put("etag", etag);
						}
						// meta.json is rewritten only when its content would change.
						if (metadata == null || stale || metadata.expiresAt != expiry || !Intrinsics.areEqual(metadata.etag, etag)) {
							File metaFile = new File(dir, "meta.json");
							String metaTxt = metaJson.toString();
							byte[] metaData = metaTxt.getBytes(Charsets.UTF_8);
							MediaCache.writeAtomically(metaFile, metaData);
						}
						File blockDir = new File(dir, "blocks");
						if (MediaCache.isSafePath(blockDir)) {
							// Here blockStart is always a multiple of 32768, so the block at 65536
							// gives index 2 and the file 2.blk.
							long index = (storedStart + 32768 - 1) / 32768;
							while (index * 32768 < storedStart + blockData.length) {
								int blockPart = (int) Math.min(32768L, total - index * 32768);
								long partStart = (index * 32768 - storedStart);
								// Stops when a part would fall outside the received data.
								if (partStart < 0 || partStart + blockPart > blockData.length) {
									break;
								}
								byte[] partData = ArraysKt.copyOfRange(blockData, (int) partStart, blockPart + (int) partStart);
								File blockFile = new File(blockDir, index + ".blk");
								// SHA-256 (32バイト) の後にデータを続けて保存
								byte[] digest = MessageDigest.getInstance("SHA-256").digest(partData);
								byte[] combined = Arrays.copyOf(digest, digest.length + partData.length);
								System.arraycopy(partData, 0, combined, digest.length, partData.length);
								MediaCache.writeAtomically(blockFile, combined);
								// Counts payload bytes only, not the 32 digest bytes.
								MediaCache.bytesWritten += blockPart;
								index++;
							}
							// Throttled to one trim per 2000 ms and only one at a time.
							MediaCache.scheduleTrim(false); 
					}
					} catch (Exception ignored) {
						// 書き込み失敗は無視する
					}
					}
					}
				} catch (Exception ignored) {
				}
				}
			}
			}
			// After any boundary, later blocks start aligned and are buffered from their first
			// byte, so they can be stored.
			this.blockStart = this.position; this.complete = true;
			this.buffer = new ByteArrayOutputStream(32768);
		}
	}

}
