/*
 * Stand-in for the Flutter embedding's EventChannel.EventSink, which no registry here serves: each
 * event sent goes to the Dart side listening on the event channel.
 */
package events;

import io.flutter.plugin.common.MethodChannel;

public final class PlayerEventSink {
    public final MethodChannel channel;

    public PlayerEventSink(MethodChannel channel) {
        this.channel = channel;
    }

    public void send(Object event) {
        channel.invokeMethod("event", event, null);
    }
}
