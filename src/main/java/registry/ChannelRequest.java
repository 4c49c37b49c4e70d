/*
 * A request from the Dart side to listen on a named event channel.
 */
package registry;

public final class ChannelRequest {
    public final String channelName;

    public ChannelRequest(String channelName) {
        this.channelName = channelName;
    }
}
