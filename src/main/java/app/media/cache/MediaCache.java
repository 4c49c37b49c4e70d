/*
 * Keeps downloaded media on disk under cacheDir, one directory per URL derived from the SHA-256 of
 * the URL. Each directory holds a meta.json with version, totalLength, expiresAt and optional
 * etag, plus a blocks directory of index.blk files. Each block file is a 32-byte SHA-256 digest
 * followed by up to 32768 data bytes. Reads, removal and CacheEntryWriter's block writes
 * synchronize on lock. Trimming runs on one daemon thread through scheduleTrim, guarded by
 * trimming. Nothing is found or stored until cacheDir is set.
 */
package app.media.cache;

import app.player.HexFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * URL毎のキャッシュデータ
 */
public final class MediaCache {
	/**
	 * Guards entry directories; CacheEntryWriter also holds it while storing blocks.
	 */
	final public static Object lock = new Object();
	public static volatile File cacheDir;
	public static final AtomicBoolean trimming = new AtomicBoolean(false);
	/**
	 * Epoch milliseconds of the last scheduled trim, used for throttling.
	 */
	public static volatile long lastTrimMillis;
	public static final ExecutorService trimExecutor = Executors.newSingleThreadExecutor(new MediaCacheThreadFactory());
	/**
	 * hitCount and hitBytes grow only on reads that request it; bytesWritten counts stored payload
	 * bytes.
	 */
	public static volatile long hitCount;
	public static volatile long hitBytes;
	public static volatile long bytesWritten;

	/**
	 * Unlike the writer's lookup, expired entries give null here.
	 */
	public static EntryMetadata getMetadata(String url) throws NoSuchAlgorithmException {
		synchronized (MediaCache.lock) {
			return parseMetadata(url, false);
		}
	}

	/**
	 * Returns up to size bytes from position. It stops at the first missing, wrongly sized or
	 * corrupt block, so the result may be shorter than asked. It returns null for bad arguments,
	 * when nothing was read, or when the metadata changed during the read.
	 */
	public static byte[] read(String url, long position, int size, boolean updateHitStats) throws NoSuchAlgorithmException {
		synchronized (MediaCache.lock) {
			if (position < 0 || size <= 0) return null;
			EntryMetadata metadata = parseMetadata(url, false);
			if (metadata == null || position >= metadata.totalLength) return null;
			File entryDir = entryDir(url);
			if(entryDir == null) return null;
			File blocksDir = new File(entryDir, "blocks");
			if (!MediaCache.isSafePath(blocksDir)) return null;

			// Clamped to the entry end: position 90000 with size 20000 and totalLength 100000
			// reads 10000.
			int remainingToRead = (int) Math.min(size, metadata.totalLength - position);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(remainingToRead);
			try {
				while (buffer.size() < remainingToRead) {
					// Position 40000 lies in block 1, which starts at 32768, at offset 7232. A
					// 10000-byte read fits there since 32768 - 7232 = 25536.
					long blockStart = (position / 32768) * 32768;
					int blockLength = (int) Math.min(32768L, metadata.totalLength - blockStart);
					File blockFile = new File(blocksDir, (position / 32768) + ".blk");
					// ブロックファイルは SHA-256 (32バイト) + データ
					if (!MediaCache.isSafePath(blockFile) || !blockFile.isFile() || blockFile.length() != blockLength + 32L) {
						break;
					}
					byte[] blockData = FilesKt.readBytes(blockFile);
					byte[] payload = ArraysKt.copyOfRange(blockData, 32, blockData.length);
					byte[] hash = ArraysKt.copyOfRange(blockData, 0, 32);
					byte[] computedHash = MessageDigest.getInstance("SHA-256").digest(payload);
					if (!MessageDigest.isEqual(hash, computedHash)) {
						// A block failing its digest check is deleted, and reading stops there.
						blockFile.delete(); break;
					}
					int offset = (int) (position - blockStart);
					int copyLength = Math.min(remainingToRead - buffer.size(), payload.length - offset);
					buffer.write(payload, offset, copyLength);
					position += copyLength;
					blockFile.setLastModified(System.currentTimeMillis());
				}
				// Reading the metadata again catches an entry replaced or removed while blocks
				// were read.
				if (!Intrinsics.areEqual(parseMetadata(url, false), metadata) || buffer.size() == 0) return null;
				if (updateHitStats) {
					hitCount ++;
					hitBytes += buffer.size();
				}
				return buffer.toByteArray();
			} catch (Exception ignored) {
				return null;
			}
		}
	}

	/**
	 * Does nothing when cacheDir is unset or the path fails isSafePath; errors are ignored.
	 */
	public static void remove(String url) {
		synchronized (MediaCache.lock) {
			try {
				File dir = entryDir(url), safeDir = dir;
				if (dir != null) {
					if(!MediaCache.isSafePath(safeDir)) safeDir = null;
					if(safeDir != null) FilesKt.deleteRecursively(safeDir);
				}
			} catch (Exception ignored) {
			}
		}
	}
	
	/** 一時ファイルへ書き込んでからリネームする */
	public static void writeAtomically(File file, byte[] data) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		// The temporary file is hidden, unique per call and placed beside the target, so the
		// rename stays within one directory.
		File temp = new File(file.getParentFile(), "." + file.getName() + "." + UUID.randomUUID() + ".tmp");
		try {
			try (FileOutputStream output = new FileOutputStream(temp)) {
				output.write(data);
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Atomic cache rename failed");
			}
		} finally {
			// After a successful rename the temp file no longer exists, so this only removes
			// leftovers from a failed write or rename.
			temp.delete();
		}
	}

	/** 合計サイズが上限 (300MiB) を超えたらブロック、次にブロックのないエントリを削除 */
	public static void trimCache() {
		File root = cacheDir; if(root == null) return;
		File[] children = root.listFiles();
		if (children == null) children = new File[0];
		ArrayList<File> entryDirs = new ArrayList<>();
		for (File child : children) {
			String name = child.getName();
			// Only directories named with 64 lowercase hex characters count as entries.
			Pattern pattern = Pattern.compile("[0-9a-f]{64}");
			if (pattern.matcher(name).matches() && MediaCache.isSafePath(child) && child.isDirectory()) entryDirs.add(child);
		}
		ArrayList<File> allBlocks = new ArrayList<>();
		for (File dir : entryDirs) {
			File[] blockFiles = new File(dir, "blocks").listFiles();
			if (blockFiles == null) blockFiles = new File[0];
			CollectionsKt.addAll(allBlocks, ArraysKt.asList(blockFiles));
		}
		ArrayList<File> validBlocks = new ArrayList<>();
		for (File candidate : allBlocks) {
			if (MediaCache.isSafePath(candidate) && candidate.isFile()) {
				String name = candidate.getName();
				// Only files named with digits plus .blk count toward the size or get deleted.
				Pattern pattern = Pattern.compile("[0-9]+\\.blk");
				if (pattern.matcher(name).matches()) validBlocks.add(candidate);
			}
		}
		ArrayList<File> metaFiles = new ArrayList<>(entryDirs.size());
		for (File dir : entryDirs) {
			metaFiles.add(new File(dir, "meta.json"));
		}
		ArrayList<File> validMetaFiles = new ArrayList<>();
		for (File candidate : metaFiles) {
			if (MediaCache.isSafePath(candidate) && candidate.isFile()) {
				validMetaFiles.add(candidate);
			}
		}
		long blocksSize = 0;
		for (File block : validBlocks) {
			blocksSize += block.length();
		}
		long metaSize = 0;
		for (File meta : validMetaFiles) {
			metaSize += meta.length();
		}
		long totalSize = blocksSize + metaSize;
		// The limit is 300 << 20 = 314572800 bytes. Blocks are deleted one by one from the list
		// sortedWith returns, oldest first, until the total fits.
		if (totalSize > 300L << 20) {
			for (File block : CollectionsKt.sortedWith(validBlocks, new LastModifiedComparator())) {
				long blockLength = block.length();
				// Only a successful delete lowers the total.
				if (block.delete()) totalSize -= blockLength;
				if (totalSize <= 300L << 20) break;
			}
			if (totalSize <= 300L << 20) return;
			for (File metaFile : CollectionsKt.sortedWith(validMetaFiles, new LastModifiedComparator())) {
				File[] remainingBlocks = new File(metaFile.getParentFile(), "blocks").listFiles();
				if (remainingBlocks == null) remainingBlocks = new File[0];
				// meta.json goes only when its blocks directory has nothing left. The entry
				// directory delete then succeeds only if the directory is empty.
				if (remainingBlocks.length == 0) {
					long metaLength = metaFile.length();
					if (metaFile.delete()) totalSize -= metaLength;
					File parent = metaFile.getParentFile();
					if (parent != null) parent.delete(); 
					if (totalSize <= 300L << 20) return;
				}
			}
		}
	}

	/**
	 * Returns null until cacheDir is set. The name comes from the SHA-256 digest of the URL bytes,
	 * so equal URLs map to the same directory.
	 */
	public static File entryDir(String url) throws NoSuchAlgorithmException {
		File dir = cacheDir;
		if(dir != null) {
			byte[] urlBytes = url.getBytes(Charsets.UTF_8);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(urlBytes);
			return new File(dir, ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexFormatter(1)));
		} else return null;
	}

	public static EntryMetadata parseMetadata(String url, boolean includeExpired) throws NoSuchAlgorithmException {
		File metaFile, dir = entryDir(url);
		if (dir == null || !MediaCache.isSafePath(dir) || !MediaCache.isSafePath(metaFile = new File(dir, "meta.json")) || !metaFile.isFile()) return null;
		long length = metaFile.length();
		// Empty files or files over 16384 bytes are rejected without parsing.
		if (length < 1 || length > 16384) return null;
		try {
			JSONObject json = new JSONObject(FilesKt.readText(metaFile, Charsets.UTF_8));
			long totalLength = json.optLong("totalLength", -1L);
			long expiresAt = json.optLong("expiresAt", -1L);
			long expectedVersion = 1;
			// Rejects versions other than 1 and a missing or non-positive totalLength. Expired
			// entries pass only with includeExpired.
			if(json.optInt("version") != expectedVersion || totalLength <= 0 || !includeExpired && expiresAt <= System.currentTimeMillis()) return null;
			// A JSON null or empty etag becomes null.
			return new EntryMetadata(json.isNull("etag") ? null : json.optString("etag", "").length() > 0 ? json.optString("etag", "") : null, totalLength, expiresAt);
		} catch (Exception unused) {
			// Unreadable or malformed JSON counts as no metadata.
			return null;
		}
	}

	/**
	 * Skips when the last trim was under 2000 ms ago, unless force is set. compareAndSet lets only
	 * one trim be queued or running, and CacheTrimTask clears the flag.
	 */
	public static void scheduleTrim(boolean force) {
		long now = System.currentTimeMillis();
		if(!force && now - lastTrimMillis < 2000) return;
		if (!trimming.compareAndSet(false, true)) return;
		lastTrimMillis = now; trimExecutor.execute(new CacheTrimTask());
	}

	/** 禁則パス(上位階層移動)検出 */
	public static boolean isSafePath(File file) {
		// An exception from either path lookup yields false, so a path that can't be resolved
		// fails the check.
		try { return Intrinsics.areEqual(file.getCanonicalPath(), file.getAbsolutePath()); } catch (Exception unused) { return false; }
	}

}
