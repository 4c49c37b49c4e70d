/*
 * Registers the Dart side's event channel as the player controller's event sink.
 */
package registry;

import app.player.PlayerController;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class ChannelRegistry {
    public static final Object lock = new Object();

    public final PlayerController controller;
    public final BinaryMessenger messenger;

    public ChannelRegistry(PlayerController controller, BinaryMessenger messenger) {
        this.controller = controller;
        this.messenger = messenger;
    }

    public static void register(ChannelRegistry registry, ChannelRequest request) {
        registry.controller.eventSink = new EventChannel.EventSink(new MethodChannel(registry.messenger, request.channelName));
    }
}
