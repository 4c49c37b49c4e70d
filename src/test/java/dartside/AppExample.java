/*
 * Drives the app from a JUnit run. It starts a local HTTP server and the activity, and prints
 * every message the app sends toward Dart. It then sends each call from the calls property on the
 * player channel and prints its reply. Calls run one after another, each followed by about a
 * second of main-looper idling so posted work and background loads can progress.
 */
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.shortplay.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays the Dart side: starts MainActivity, sends the calls of -Dcalls ("method {json args}; ..."; $SERVER is a
 * loopback server of a 200 KB sample at /sample.mp4), and prints every reply and everything the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        byte[] sample = new byte[200000];
        // Each request takes one queued response, a plain 200 with the whole 200000-byte body
        // whatever Range it asks for; only 50 are queued.
        for (int i = 0; i < 50; i++) server.enqueue(new MockResponse().setBody(new Buffer().write(sample)));
        server.start();
        // Makes the app see the overlay permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.flutterEngine.dartExecutor.dartSide = (channel, method, args, reply) -> System.out.println("app -> dart [" + channel + "] " + method + " " + args);
        // The base URL loses its final slash, so "$SERVER/sample.mp4" gets exactly one slash.
        String calls = System.getProperty("calls", "listenEvents").replace("$SERVER", server.url("").toString().replaceAll("/$", ""));
        // Calls are split on every semicolon, so arguments cannot contain one.
        for (String text : calls.split(";")) {
            String call = text.trim();
            int space = call.indexOf(' ');
            String method = space < 0 ? call : call.substring(0, space);
            // Text after the first space must be one JSON object: "m {"a":1}" gives method m with
            // a map {a=1}; "m" alone gives null arguments.
            Object args = space < 0 ? null : toJava(new JSONObject(call.substring(space + 1)));
            System.out.println("dart -> app " + method + " " + args);
            activity.flutterEngine.dartExecutor.callFromDart(MainActivity.PLAYER_CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
                public void success(Object result) {
                    System.out.println("reply " + method + ": " + result);
                }

                public void error(String code, String message, Object details) {
                    System.out.println("reply " + method + ": error " + code + " " + message);
                }

                public void notImplemented() {
                    System.out.println("reply " + method + ": not implemented");
                }
            });
            // 100 rounds of idling and 10 ms sleeps give roughly a second per call.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        server.shutdown();
    }

    /**
     * Turns JSON objects into insertion-ordered maps and arrays into lists, recursively; other
     * values, including JSONObject.NULL, come back unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json;
    }
}
