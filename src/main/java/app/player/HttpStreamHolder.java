package app.player;

import com.example.shortplay.HttpBridge;

import java.security.NoSuchAlgorithmException;

import app.media.cache.MediaStream;

public final class HttpStreamHolder {

    public final MediaStream stream;

    public HttpStreamHolder(String source, long offset) throws NoSuchAlgorithmException {
        this.stream = new MediaStream(source, offset, HttpBridge.streamClient, null, null, null, null, 248);
    }
}
