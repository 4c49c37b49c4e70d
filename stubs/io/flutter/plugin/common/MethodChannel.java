/*
 * Stand-in for the Flutter embedding's MethodChannel, which no registry here serves: a named
 * channel whose calls from Dart reach the handler, and whose invokeMethod reaches Dart.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    /** The reply to one method call from the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.sendToDart(name, method, arguments, callback);
    }
}
