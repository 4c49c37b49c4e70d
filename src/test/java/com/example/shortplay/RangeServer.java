package com.example.shortplay;

import app.media.cache.MediaStreamTest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A loopback server of one file that answers byte ranges as MediaStreamTest.Ranged does, with an ETag from the
 * file; status, when set, answers every request, and slow, when set, sends 4 KB per 100 ms.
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
        MockResponse response = new MediaStreamTest.Ranged(body, "\"" + body.length + "-" + body[100] + "\"", failFrom).dispatch(request);
        return slow ? response.throttleBody(4096, 100, TimeUnit.MILLISECONDS) : response;
    }
}
