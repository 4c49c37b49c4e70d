/*
 * Runnable that delivers one player event to the controller's event sink, as a map with playerId,
 * type and value entries.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;
import kotlin.collections.MapsKt;
import kotlin.Pair;


public final class SendPlayerEventTask implements Runnable {
    public final PlayerController controller;
    public final int playerId;
    public final String type;
    public final Object value;

    public SendPlayerEventTask(PlayerController controller, int playerId, String type, Object value) {
        this.controller = controller;
        this.playerId = playerId;
        this.type = type;
        this.value = value;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = this.controller.eventSink;
        // The sink is read when the task runs, not when it is built; if none is attached then, the
        // event is dropped without error.
        if (sink != null) {
            sink.send(MapsKt.mapOf(new Pair[]{new Pair("playerId", Integer.valueOf(this.playerId)), new Pair("type", this.type), new Pair("value", this.value)}));
        }
    }
}
