/*
 * Stand-in for the Flutter embedding's EventChannel, which no registry here serves: its EventSink
 * sends each event to the Dart side listening on the event channel.
 */
package io.flutter.plugin.common;

public final class EventChannel {
    public static final class EventSink {
        public final MethodChannel channel;

        public EventSink(MethodChannel channel) {
            this.channel = channel;
        }

        public void send(Object event) {
            channel.invokeMethod("event", event, null);
        }
    }
}
