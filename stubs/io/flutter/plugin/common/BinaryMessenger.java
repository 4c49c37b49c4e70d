/*
 * Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves: it joins the
 * app's channels to the Dart side. The engine is not rebuilt; the Dart side is whoever sets
 * dartSide (the example or a test), and messages pass as plain objects on the main thread.
 */
package io.flutter.plugin.common;

import java.util.HashMap;


public final class BinaryMessenger {
    /** What the Dart side receives: method calls and events that the app sends on a channel. */
    public interface DartSide {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    public final HashMap<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public DartSide dartSide;

    /** A call from the Dart side to the app's handler of that channel. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        DartSide side = dartSide;
        if (side != null) side.onMessage(channel, method, arguments, reply);
    }
}
