/*
 * Runnable that opens a video for one player at a given position, and turns any failure into an
 * error event for that player.
 */
package app.player;

public final class OpenVideoTask implements Runnable {
    public final PlayerController controller;
    public final int playerId;
    public final String url;
    public final long position;

    public OpenVideoTask(PlayerController controller, int playerId, String url, long position) {
        this.controller = controller;
        this.playerId = playerId;
        this.url = url;
        this.position = position;
    }

    @Override
    public final void run() {
        try {
            controller.openVideo(position, url, playerId);
        } catch (Exception e) {
            controller.resetPlayer(playerId);
            String message = e.getMessage();
            controller.emitEvent(playerId, message != null ? message : "\u65e0\u6cd5\u6253\u5f00\u89c6\u9891", "error");
        }
    }
}
