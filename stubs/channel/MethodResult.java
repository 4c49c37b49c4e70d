/*
 * Stand-in for the Flutter embedding's MethodChannel.Result, which no registry here serves: the
 * reply to one method call from the Dart side.
 */
package channel;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
