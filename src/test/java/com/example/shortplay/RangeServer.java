package com.example.shortplay;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A loopback server of one file that answers byte ranges; status, when set, answers every request, and a range
 * from failFrom on gets 503 (earlier ranges end before it); slow, when set, sends 4 KB per 100 ms.
 */
final class RangeServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    final byte[] body;
    volatile int status;
    volatile int failFrom = Integer.MAX_VALUE;
    volatile boolean slow;

    RangeServer(byte[] body) throws IOException {
        this.body = body;
        server.setDispatcher(this);
        server.start();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /** A file of the given length whose bytes follow from the seed, starting with an MP4 track header of 640x360. */
    static byte[] video(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + seed);
        byte[] header = {0, 0, 0, 92, 't', 'k', 'h', 'd'};
        System.arraycopy(header, 0, bytes, 0, 8);
        java.util.Arrays.fill(bytes, 8, 92, (byte) 0);
        bytes[84] = 2; bytes[85] = (byte) 128; bytes[88] = 1; bytes[89] = 104;
        return bytes;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (status != 0) return new MockResponse().setResponseCode(status);
        String range = request.getHeader("Range");
        MockResponse response = new MockResponse().setHeader("ETag", "\"" + body.length + "-" + body[100] + "\"");
        if (slow) response.throttleBody(4096, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (range == null) return response.setBody(new Buffer().write(body));
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (!m.matches()) return new MockResponse().setResponseCode(416);
        int start = Integer.parseInt(m.group(1));
        if (start >= failFrom) return new MockResponse().setResponseCode(503);
        int end = Math.min(m.group(2).isEmpty() ? body.length - 1 : Integer.parseInt(m.group(2)), Math.min(body.length, failFrom) - 1);
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                .setBody(new Buffer().write(body, start, end - start + 1));
    }
}
