/*
 * Reads a media resource as a series of HTTP byte ranges, from startOffset up to rangeEnd when one
 * is given, and can move between several equivalent URLs when a request fails. read serves bytes
 * from MediaCache when it can; otherwise it opens a ranged request through revalidate. revalidate
 * first calls verifyAnchor, so that a URL other than the anchor one is used only after its length
 * and its ETag, or the SHA-256 of its first bytes, match. Every returned chunk goes through
 * cacheBytes, which advances position, builds the prefix digest and records the serving URL in
 * CacheIndex. cancel may run on another thread; the volatile fields and checkCancelled let it stop
 * a blocked read.
 */
package app.media.cache;

import app.limit.Limiter;
import app.player.DispatchFunction;
import app.player.HexFormatter;
import app.sequence.CauseChain;
import app.sequence.GeneratorSequence;
import app.text.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MediaStream {
    public final String primaryUrl;
    public final OkHttpClient client;
    public final Long rangeEnd;
    public final Function0 limiter;
    public final Function1 onCallStarted;
    public final Function1 onCallReleased;
    public final List urls;
    public final long startOffset;
    /**
     * One flag per entry of urls, set when a route returns a response.code() in 400..599 or fails its
     * anchor check; rotation in read never picks a flagged route.
     */
    public final boolean[] failedUrls;
    public final int maxRetries;
    /**
     * Absolute offset of the next byte to return; it starts at startOffset and only cacheBytes
     * advances it.
     */
    public long position;
    /**
     * Index into urls of the route being read; anchorIndex is the route whose content currentUrl,
     * validator and anchorDigest describe.
     */
    public int urlIndex;
    public String currentUrl;
    public Long contentLength;
    /**
     * Strong ETag of the anchor content, or null; a route whose strong ETag equals it is accepted
     * without comparing bytes.
     */
    public String validator;
    /**
     * Copy of the first 32768 bytes of the resource at most, filled only while reading
     * continuously from offset 0.
     */
    public final ByteArrayOutputStream prefixBuffer;
    /**
     * SHA-256 of the first anchorSize() bytes, taken from the cache or from prefixBuffer; null
     * until enough bytes are known.
     */
    public byte[] anchorDigest;
    /**
     * verifiedIndices holds routes that passed verifyAnchor; failedAnchors holds every route ever
     * checked, so a second check of the same route fails at once.
     */
    public final LinkedHashSet verifiedIndices;
    public final LinkedHashSet failedAnchors;
    public int anchorIndex;
    public int retryCount;
    public boolean retryPending;
    public InputStream bodyStream;
    /**
     * Bytes still expected from bodyStream, or -1 while no response is open.
     */
    public long remaining;
    /**
     * Receives a copy of each returned chunk while set; it is dropped on a route change, on a
     * response.code() other than 206, and on cancel.
     */
    public CacheEntryWriter tracker;
    public String trackedUrl;
    /**
     * Last ETag header seen per URL, used to detect a resource that changed between resumed
     * requests.
     */
    public final LinkedHashMap etags;
    /**
     * Written by cancel, possibly from another thread, and read by checkCancelled; call and
     * response are volatile so that cancel sees the request in flight.
     */
    public volatile boolean cancelled;
    public volatile Response response;
    public volatile Call call;

    /**
     * Bits of defaults replace arguments: 16 swaps the limiter for new Limiter(1), and 32 and 64
     * swap the start and release hooks for HexFormatter instances.
     */
    public MediaStream(String primaryUrl, long startOffset, OkHttpClient httpClient, Long requestedEnd, CauseChain requestLimiter, DispatchFunction callStarted, DispatchFunction callReleased, int defaults) throws NoSuchAlgorithmException {
        Function0 limiter = (defaults & 16) != 0 ? new Limiter(1) : requestLimiter;
        Function1 onCallStarted = (defaults & 32) != 0 ? new HexFormatter(3) : callStarted;
        Function1 onCallReleased = (defaults & 64) != 0 ? new HexFormatter(4) : callReleased;
        List urlList;
        // The route list comes from CacheIndex under its lock. No entry, or an expired one (which
        // is removed), gives CollectionsKt.listOf(primaryUrl). A live entry gives a UrlList tagged with the
        // entry's version, so that cacheBytes can later tell whether the entry was replaced.
        synchronized (CacheIndex.lock) {
            LinkedHashMap entries = CacheIndex.entries;
            CacheEntry cacheEntry = (CacheEntry) entries.get(primaryUrl);
            if (cacheEntry == null) {
                urlList = CollectionsKt.listOf(primaryUrl);
            } else if (cacheEntry.expiresAt <= System.currentTimeMillis()) {
                entries.remove(primaryUrl);
                urlList = CollectionsKt.listOf(primaryUrl);
            } else {
                // preferred route first, followed by the other cached routes
                List preferredFirst = CollectionsKt.listOf(cacheEntry.preferred);
                ArrayList others = new ArrayList();
                for (Object url : cacheEntry.urls) {
                    if (!Intrinsics.areEqual(url, cacheEntry.preferred))
                        others.add(url);
                }
                urlList = new UrlList(CollectionsKt.toList(CollectionsKt.plus(preferredFirst, others)), cacheEntry.version);
            }
        }
        // Bit 8 of defaults drops requestedEnd, so reading runs to the end of the resource.
        Long end = (defaults & 8) != 0 ? null : requestedEnd;
        this.primaryUrl = primaryUrl;
        this.client = httpClient;
        this.rangeEnd = end;
        this.limiter = limiter;
        this.onCallStarted = onCallStarted;
        this.onCallReleased = onCallReleased;
        this.urls = urlList;
        this.startOffset = startOffset;
        this.failedUrls = new boolean[this.urls.size()];
        // The retry budget is at least 3 and at least one try per route; for example, 5 routes
        // give 5.
        this.maxRetries = Math.max(3, this.urls.size());
        this.position = startOffset;
        this.currentUrl = (String) CollectionsKt.first(this.urls);
        // contentLength and validator are seeded from the cached metadata of currentUrl, if there
        // is any.
        EntryMetadata cached = MediaCache.getMetadata(this.currentUrl);
        this.contentLength = cached != null ? Long.valueOf(cached.totalLength) : null;
        this.validator = strongEtag(cached != null ? cached.etag : null);
        this.prefixBuffer = new ByteArrayOutputStream(32768);
        this.verifiedIndices = new LinkedHashSet();
        this.failedAnchors = new LinkedHashSet();
        this.remaining = -1L;
        this.etags = new LinkedHashMap();
        // retryPending starts true so that the first read tries MediaCache before opening a
        // request.
        this.retryPending = true;
        // Requires startOffset >= 0 and, when an end is given, an end no smaller than startOffset;
        // the route list must be non-empty and contain primaryUrl.
        if (startOffset < 0 || (end != null && end < startOffset))
            throw new IllegalArgumentException("Failed requirement.");
        if (this.urls.isEmpty() || !this.urls.contains(primaryUrl))
            throw new IllegalArgumentException("Failed requirement.");
        // Seeds anchorDigest from a cached prefix when the length is already known.
        computeAnchor(this.currentUrl);
    }

    /**
     * Checks a ranged response and returns the resource's full size and the byte count this
     * response covers. A response.code() in 400..599 fails with that code, and a non-identity
     * Content-Encoding or a null body also fails. A response.code() other than 206 is accepted only
     * when it is 200, start is 0 and response.body().contentLength() is positive; both values are then that length.
     */
    public static ByteRange parseRange(Response response, long start, Long rangeEnd) {
        try {
            String header;
            if (response.code() >= 400 && response.code() < 600)
                throw new HttpDataException(StringHelper.concat("CDN HTTP ", response.code()), response.code(), false, 8);
            if ((header = response.header("Content-Encoding")) == null) header = "";
            if (header.length() > 0 && !header.equalsIgnoreCase("identity"))
                throw new HttpDataException("Compressed media byte range", null, false, 14);
            if (response.body() == null)
                throw new HttpDataException("Missing media body", null, false, 14);
            if (response.code() != 206) {
                if (response.code() != 200 || start != 0 || response.body().contentLength() <= 0)
                    throw new HttpDataException("Unsupported media response", null, response.code() == 200 && start > 0, 6);
                return new ByteRange(response.body().contentLength(), response.body().contentLength());
            } else {
                Pattern contentRange = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
                header = response.header("Content-Range");
                if (header == null) header = "";
                Matcher matcher = contentRange.matcher(header);
                if (!matcher.matches())
                    throw new HttpDataException("Invalid media Content-Range", null, false, 14);
                Long first = StringsKt.toLongOrNull(matcher.group(1));
                Long last = StringsKt.toLongOrNull(matcher.group(2));
                Long total = StringsKt.toLongOrNull(matcher.group(3));
                // Example: start 100, header "bytes 100-199/1000", no rangeEnd. 100 equals start
                // and 199 lies in [100, 1000). The body, if its length is known, must be 100
                // bytes, and the result is full size 1000 with length 100.
                if (first == null || first != start || last == null || total == null || last < start || last >= total || (rangeEnd != null && last > rangeEnd) ||
                        (response.body().contentLength() >= 0 && response.body().contentLength() != last - start + 1))
                    throw new HttpDataException("Mismatched media range", null, false, 14);
                return new ByteRange(total, last - start + 1);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the trimmed validator only when it does not start with "W/" (ignoring case), has at
     * least two characters, begins with a double quote and ends with one. Otherwise, and for
     * null, it returns null, so only such values act as validators.
     */
    public static String strongEtag(String validator) {
        if (validator != null) {
            String trimmed = StringsKt.trim(validator).toString();
            if (trimmed != null && !StringsKt.startsWith(trimmed, "W/", true) && trimmed.length() >= 2 &&
                    trimmed.charAt(0) == '"' && trimmed.charAt(StringsKt.getLastIndex(trimmed)) == '"')
                return trimmed;
        }
        return null;
    }

    /**
     * Called before and after each blocking step; a cancel flag or a thread interrupt becomes an
     * InterruptedIOException, which read's failure handler rethrows instead of retrying.
     */
    public final void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Media request cancelled");
        limiter.invoke();
    }

    /**
     * The anchor length is the resource length capped at 32768, or null while the length is
     * unknown; for example, 10000 bytes give 10000 and 1000000 give 32768.
     */
    public final Integer anchorSize() {
        Long total = this.contentLength;
        if (total != null)
            return (int) Math.min(32768, total);
        return null;
    }

    public final void computeAnchor(String url) throws NoSuchAlgorithmException {
        Integer size = anchorSize();
        // Only a first digest is taken here; an existing one is kept.
        if (size == null || this.anchorDigest != null)
            return;
        long anchorLength = size;
        byte[] anchor = null;
        // A zero length fails this range test, so an empty resource never gets an anchor.
        if (anchorLength - 1L >= 0L && anchorLength - 1L < Integer.MAX_VALUE) {
            int count = (int) anchorLength;
            byte[] cached = MediaCache.read(url, 0L, count, false);
            // only a complete cached prefix counts as a hit
            if (cached != null && cached.length == count) {
                synchronized (MediaCache.lock) {
                    MediaCache.hitCount += 1L;
                    MediaCache.hitBytes += cached.length;
                    anchor = cached;
                }
            }
        }
        if (anchor == null)
            return;
        this.anchorDigest = MessageDigest.getInstance("SHA-256").digest(anchor);
    }

    /**
     * Ends the current request. Errors from closing are ignored, and the call captured on entry
     * goes to onCallReleased. Clearing bodyStream and setting remaining to -1 make the next read open a
     * fresh request.
     */
    public final void closeResponse() {
        Call call = this.call;
        try {
            Response response = this.response;
            if (response != null)
                response.close();
        } catch (Exception ignored) {
        }
        if (call != null)
            this.onCallReleased.invoke(call);
        this.bodyStream = null;
        this.response = null;
        this.call = null;
        this.remaining = -1;
    }

    /**
     * Sets cancelled first, so that any thread inside checkCancelled fails. It then aborts the
     * call with cancel() and closes the response. The tracker is dropped so that it gets no more bytes,
     * and MediaCache.scheduleTrim(true) is requested.
     */
    public final void cancel() {
        this.cancelled = true;
        Call call = this.call;
        if (call != null)
            call.cancel();
        try {
            Response response = this.response;
            if (response != null)
                response.close();
        } catch (Exception ignored) {
        }
        Call finalCall = this.call;
        // Cleared so that a read failing after the cancel does not release the call again.
        this.call = null;
        if (finalCall != null)
            this.onCallReleased.invoke(finalCall);
        this.tracker = null;
        MediaCache.scheduleTrim(true);
    }

    /**
     * Books a chunk that is already in data. position equals prefixBuffer.size() only when reading
     * began at offset 0 and every chunk came through here, so the prefix is never taken from the
     * middle. Example: length 20000 and chunks of 16384; after the second chunk the buffer holds
     * 32768 bytes and the digest covers the first 20000.
     */
    public final void cacheBytes(byte[] data, int offset, int length) throws NoSuchAlgorithmException {
        if (this.position == this.prefixBuffer.size() && this.prefixBuffer.size() < 32768) {
            this.prefixBuffer.write(data, offset, Math.min(length, 32768 - this.prefixBuffer.size()));
            Integer anchorSize = anchorSize();
            if (anchorSize != null && this.prefixBuffer.size() >= anchorSize) {
                byte[] anchorData = this.prefixBuffer.toByteArray();
                this.anchorDigest = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(anchorData, anchorSize));
            }
        }
        this.position += length;
        String actual = activeUrl();
        List captured = this.urls;
        // remember the route that served data as preferred, if the cached route list is still current
        synchronized (CacheIndex.lock) {
            LinkedHashMap entries = CacheIndex.entries;
            CacheEntry entry = (CacheEntry) entries.get(this.primaryUrl);
            if (entry != null && entry.expiresAt > System.currentTimeMillis() && entry.urls.contains(actual) && captured instanceof UrlList) {
                long version = entry.version;
                if (version == ((UrlList) captured).version)
                    entries.put(this.primaryUrl, new CacheEntry(entry.urls, entry.expiresAt, actual, version));
            }
        }
        // Every delivered chunk resets retryCount, so the budget counts failures in a row.
        this.retryCount = 0;
    }

    /**
     * Builds a request for url with Range "bytes=start-end", or "bytes=start-" when end is null
     * (start 100 with no end gives "bytes=100-"), and with identity encoding, which parseRange
     * insists on. The call is stored before onCallStarted.invoke and execute() so that cancel can abort it;
     * if execute() throws, onCallReleased.invoke gets the call before the exception propagates.
     */
    public final Response openRange(String url, long start, Long end) throws IOException {
        checkCancelled();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Range", "bytes=" + start + "-" + (end != null ? String.valueOf(end.longValue()) : ""));
        builder.header("Accept-Encoding", "identity");
        Call mediaCall = this.client.newCall(builder.build());
        this.call = mediaCall;
        this.onCallStarted.invoke(mediaCall);
        checkCancelled();
        Response response;
        try {
            response = mediaCall.execute();
        } catch (IOException e) {
            // Cleared first, so that closeResponse does not release the call a second time.
            this.call = null;
            this.onCallReleased.invoke(mediaCall);
            throw e;
        }
        // Stored so that closeResponse or cancel can close it; the following checkCancelled
        // catches a cancel that raced the request.
        this.response = response;
        checkCancelled();
        return response;
    }

    public final String activeUrl() {
        return (String) this.urls.get(this.urlIndex);
    }

    /**
     * Opens a request at position on the active route and accepts it only if it matches what is
     * already known; each mismatch drops the route's MediaCache entry and throws. The checks run
     * in order: the ETag against the last one seen for this URL, the full size against
     * contentLength, the cached metadata, and the strong validator when the active route is
     * currentUrl.
     */
    public final void revalidate() throws IOException, NoSuchAlgorithmException {
        verifyAnchor();
        Response response = openRange(activeUrl(), this.position, this.rangeEnd);
        ByteRange range = parseRange(response, this.position, this.rangeEnd);
        long fileSize = range.total;
        EntryMetadata cached = MediaCache.getMetadata(activeUrl());
        String responseETag = response.header("ETag");
        String storedEtag = (String) this.etags.get(activeUrl());
        if (storedEtag != null && responseETag != null && !storedEtag.equals(responseETag)) {
            MediaCache.remove(activeUrl());
            throw new HttpDataException("Media validator changed during resume", null, false, 14);
        }
        if (responseETag != null)
            this.etags.put(activeUrl(), responseETag);
        if (this.contentLength != null && this.contentLength != fileSize) {
            MediaCache.remove(activeUrl());
            throw new HttpDataException("Media content length changed", null, false, 14);
        }
        if (cached != null) {
            if (cached.totalLength != fileSize || (cached.etag != null && responseETag != null && !cached.etag.equals(responseETag))) {
                MediaCache.remove(activeUrl());
                throw new HttpDataException("Media content validator changed", null, false, 14);
            }
        }
        if (Intrinsics.areEqual(activeUrl(), this.currentUrl) && this.validator != null && strongEtag(responseETag) != null && !Intrinsics.areEqual(this.validator, strongEtag(responseETag))) {
            MediaCache.remove(activeUrl());
            throw new HttpDataException("Media content changed", null, false, 14);
        }
        // Only after every check passes are the length and, on the anchor route, the validator
        // taken from this response.
        this.contentLength = fileSize;
        if (this.validator == null && this.urlIndex == this.anchorIndex)
            this.validator = strongEtag(responseETag);
        computeAnchor(activeUrl());
        // Example: position 100, rangeEnd 149 and a response length of 900 give remaining 50.
        this.remaining = Math.min(range.length, this.rangeEnd != null ? this.rangeEnd - this.position + 1 : range.length);
        // Only a response.code() of 206 gets a CacheEntryWriter; the writer is kept across reopens of
        // the same URL and replaced when the URL changes.
        if (response.code() != 206) {
            this.tracker = null;
            this.trackedUrl = null;
        } else if (this.tracker == null || !Intrinsics.areEqual(this.trackedUrl, activeUrl())) {
            this.tracker = new CacheEntryWriter(activeUrl(), this.position, range.total, responseETag);
            this.trackedUrl = activeUrl();
        }
        // bodyStream is set last, so read uses it only after every check has passed.
        this.bodyStream = response.body().byteStream();
    }

    /**
     * Returns up to length bytes at position, or -1 at the end of the resource or past rangeEnd.
     * It loops until a chunk is delivered: from MediaCache when no request is open, otherwise from
     * bodyStream. A failure closes the request and then either throws or picks a route for the
     * next pass.
     */
    public final int read(byte[] data, int offset, int length) throws EOFException, InterruptedIOException, HttpDataException {
        try {
            if (offset < 0 || length < 0 || offset > data.length - length)
                throw new IllegalArgumentException("Failed requirement.");
            checkCancelled();
            if (length == 0) return 0;
            while (true) {
                checkCancelled();
                if (this.contentLength != null && this.position >= this.contentLength) return -1;
                if (this.rangeEnd != null && this.position > this.rangeEnd) return -1;
                // Example: position 140, rangeEnd 149 and length 4096 give toRead 10.
                int toRead = (int) Math.min(length, this.rangeEnd != null ? this.rangeEnd - this.position + 1 : length);
                try {
                    if (this.bodyStream == null) {
                        verifyAnchor();
                        if (this.retryPending) {
                            // A cache hit is returned without opening a request. It still fills in
                            // the length, validator and anchor from cached metadata and feeds
                            // tracker and cacheBytes as network data would.
                            byte[] bytes = MediaCache.read(activeUrl(), this.position, toRead, true);
                            if (bytes != null) {
                                EntryMetadata cached = MediaCache.getMetadata(activeUrl());
                                if (this.contentLength == null)
                                    this.contentLength = cached != null ? Long.valueOf(cached.totalLength) : null;
                                if (this.validator == null && this.urlIndex == this.anchorIndex)
                                    this.validator = strongEtag(cached != null ? cached.etag : null);
                                computeAnchor(activeUrl());
                                CacheEntryWriter tracker = this.tracker;
                                if (tracker != null)
                                    tracker.write(bytes, 0, bytes.length);
                                System.arraycopy(bytes, 0, data, offset, bytes.length);
                                cacheBytes(data, offset, bytes.length);
                                return bytes.length;
                            }
                        }
                        revalidate();
                    }
                    // An exhausted response is closed and the loop comes round again: the end
                    // checks either return -1 or a new request is opened.
                    if (this.remaining == 0) {
                        closeResponse();
                    } else {
                        InputStream inputStream = this.bodyStream;
                        Intrinsics.checkNotNull(inputStream);
                        int readLength = inputStream.read(data, offset, (int) Math.min(toRead, this.remaining));
                        // A short body counts as an IOException, so it takes the retry path below.
                        if (readLength <= 0)
                            throw new EOFException("Truncated media body");
                        checkCancelled();
                        CacheEntryWriter tracker = this.tracker;
                        if (tracker != null)
                            tracker.write(data, offset, readLength);
                        this.remaining -= readLength;
                        cacheBytes(data, offset, readLength);
                        return readLength;
                    }
                } catch (IOException cause) {
                    closeResponse();
                    // closeResponse runs first; checkCancelled then makes a cancel win over a
                    // retry.
                    checkCancelled();
                    // A non-retryable HttpDataException, a TLS failure anywhere in the cause
                    // chain, and a protocol error other than an unexpected end of stream end the
                    // read; everything else counts against the budget.
                    if (cause instanceof HttpDataException && ((HttpDataException) cause).nonRetryable)
                        throw cause;
                    // walk the cause chain looking for TLS failures
                    Iterator iterator = new GeneratorSequence(new CauseChain(0, cause), new HexFormatter(5)).iterator();
                    while (true) {
                        if (!iterator.hasNext())
                            break;
                        Throwable throwable = (Throwable) iterator.next();
                        if (throwable instanceof SSLException || throwable instanceof CertificateException)
                            throw new HttpDataException("TLS media request failed", null, false, 14);
                    }
                    if (cause instanceof ProtocolException && !Intrinsics.areEqual(cause.getMessage(), "unexpected end of stream"))
                        throw new HttpDataException("Invalid HTTP media protocol", null, false, 14);
                    this.retryCount++;
                    if (cause instanceof HttpDataException) {
                        HttpDataException httpDataException = (HttpDataException) cause;
                        // A statusCode in 400..599 flags the route so that rotation skips it.
                        if (httpDataException.statusCode != null && httpDataException.statusCode >= 400 && httpDataException.statusCode <= 599)
                            this.failedUrls[this.urlIndex] = true;
                    }
                    // Example: with 2 routes maxRetries is 3, so the third failure in a row
                    // throws.
                    if (this.retryCount >= this.maxRetries)
                        throw new HttpDataException("Media retry budget exhausted", null, false, 14);
                    // candidate routes in rotation order, starting after the current one
                    ArrayList<Integer> candidates = new ArrayList<>();
                    // Example: 3 routes with urlIndex 1 give candidates 2, 0, 1. The current route
                    // comes last, so a single unflagged route is retried in place.
                    for (int step = 1; step <= this.urls.size(); step++)
                        candidates.add((this.urlIndex + step) % this.urls.size());
                    Integer nextCandidate = null;
                    for (Integer candidate : candidates) {
                        if (!this.failedUrls[candidate]) {
                            nextCandidate = candidate;
                            break;
                        }
                    }
                    if (nextCandidate == null)
                        throw new HttpDataException("All media routes failed", null, false, 14);
                    int nextIndex = nextCandidate;
                    computeAnchor(this.currentUrl);
                    // Moving to another route after bytes have been returned needs a validator or
                    // a digest to verify it. Without one the stream stays on the current route,
                    // unless that route is flagged, in which case the read fails.
                    if (nextIndex != this.urlIndex && this.position > this.startOffset && this.validator == null && this.anchorDigest == null) {
                        if (this.failedUrls[this.urlIndex])
                            throw new HttpDataException("No safe CDN continuation anchor", null, false, 14);
                    } else {
                        // Changing route drops tracker, since it was opened for the old URL.
                        if (this.urlIndex != nextIndex) {
                            this.tracker = null;
                            this.trackedUrl = null;
                        }
                        this.urlIndex = nextIndex;
                    }
                    this.retryPending = true;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // checks that a route other than the anchor one serves the same content before reading from it
    public final void verifyAnchor() throws IOException, NoSuchAlgorithmException {
        // A route that is the anchor or has already been verified needs no check.
        if (this.urlIndex == this.anchorIndex || this.verifiedIndices.contains(Integer.valueOf(this.urlIndex)))
            return;
        // Before anything is known or read, the active route simply becomes the anchor.
        if (this.position == this.startOffset && this.prefixBuffer.size() == 0 && this.contentLength == null && this.validator == null && this.anchorDigest == null) {
            this.contentLength = null;
            this.validator = null;
            this.anchorDigest = null;
            this.currentUrl = activeUrl();
            this.anchorIndex = this.urlIndex;
            return;
        }
        computeAnchor(this.currentUrl);
        byte[] expectedDigest = this.anchorDigest;
        Integer anchorSize = anchorSize();
        // Without a validator, a digest and a size are required, since nothing else can be
        // compared.
        if (this.validator == null && (expectedDigest == null || anchorSize == null))
            throw new HttpDataException("No anchor for CDN continuation", null, false, 14);
        // Each route gets one check; a repeat after a failure throws at once.
        if (!this.failedAnchors.add(Integer.valueOf(this.urlIndex)))
            throw new HttpDataException("CDN anchor already failed", null, false, 14);
        Response response;
        try {
            // Fetches the first anchorSize bytes; for example, anchorSize 20000 gives Range
            // bytes=0-19999. A failure to connect flags the route.
            response = openRange(activeUrl(), 0, (long) (anchorSize != null ? anchorSize : 32768) - 1);
        } catch (IOException cause) {
            this.failedUrls[this.urlIndex] = true;
            throw cause;
        }
        try {
            ByteRange range = parseRange(response, 0, Long.valueOf((long) (anchorSize != null ? anchorSize : 32768) - 1));
            if (this.contentLength == null || this.contentLength != range.total)
                throw new HttpDataException("CDN content length changed", null, false, 14);
            String responseETag = strongEtag(response.header("ETag"));
            // A strong ETag equal to validator is enough. Otherwise exactly anchorSize bytes are
            // read and their SHA-256 is compared using MessageDigest.isEqual.
            boolean sameEtag = this.validator != null && Intrinsics.areEqual(responseETag, this.validator);
            if (!sameEtag) {
                if (expectedDigest == null || anchorSize == null)
                    throw new HttpDataException("No comparable CDN content anchor", null, false, 14);
                byte[] actual = new byte[anchorSize];
                InputStream inputStream = response.body().byteStream();
                int read;
                for (int filled = 0; filled < anchorSize; filled += read) {
                    checkCancelled();
                    read = inputStream.read(actual, filled, anchorSize - filled);
                    if (read <= 0)
                        throw new HttpDataException("Truncated CDN anchor", null, false, 14);
                }
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(actual);
                if (!MessageDigest.isEqual(expectedDigest, digest))
                    throw new HttpDataException("CDN content anchor differs", null, false, 14);
            }
            String verifiedEtag = response.header("ETag");
            if (verifiedEtag != null)
                this.etags.put(activeUrl(), verifiedEtag);
            // On success anchorIndex moves to this route, so verifyAnchor skips it from then on.
            this.verifiedIndices.add(Integer.valueOf(this.urlIndex));
            this.anchorIndex = this.urlIndex;
        } catch (IOException cause) {
            this.failedUrls[this.urlIndex] = true;
            throw cause;
        } finally {
            closeResponse();
        }
    }

    /**
     * Rethrows any Throwable unchanged without declaring it. At the call site T is inferred as
     * RuntimeException and the cast is erased, so checked exceptions pass through read and
     * parseRange.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
