/*
 * Sends a "videoSize" event carrying the player id, width and height to the controller's event
 * sink.
 */
package app.player;


import kotlin.collections.MapsKt;
import kotlin.Pair;
import io.flutter.plugin.common.EventChannel;

public final class VideoSizeReporter implements Runnable {

    public final PlayerController controller;

    public final int playerId;

    public final int width;

    public final int height;

    public VideoSizeReporter(PlayerController controller, int playerId, int width, int height) {
        this.controller = controller;
        this.playerId = playerId;
        this.width = width;
        this.height = height;
    }

    @Override // java.lang.Runnable
    public final void run() {
        EventChannel.EventSink eventSink = this.controller.eventSink;
        // The sink is read at run time, not at construction, and when no sink is attached the size
        // report is dropped.
        if (eventSink != null) {
            eventSink.send(MapsKt.mapOf(new Pair("playerId", Integer.valueOf(this.playerId)), new Pair("type", "videoSize"), new Pair("width", Integer.valueOf(this.width)), new Pair("height", Integer.valueOf(this.height))));
        }
    }
}
