/*
 * Runnable that opens an encrypted video for one player, using the URL, hex key and start offset
 * it was built with, and reports any failure as an error event.
 */
package app.player;

public final class OpenVideoWithKeyTask implements Runnable {
    public final PlayerController controller;
    public final int playerId;
    public final String url;
    public final String keyHex;
    public final long startOffset;

    public OpenVideoWithKeyTask(PlayerController controller, int playerId, String url, String keyHex, long startOffset) {
        this.controller = controller;
        this.playerId = playerId;
        this.url = url;
        this.keyHex = keyHex;
        this.startOffset = startOffset;
    }

    @Override
    public final void run() {
        try {
            controller.openEncryptedVideo(playerId, url, keyHex, startOffset);
        } catch (Exception e) {
            controller.resetPlayer(playerId);
            String message = e.getMessage();
            controller.emitEvent(playerId, message != null ? message : "\u65e0\u6cd5\u6253\u5f00\u89c6\u9891", "error");
        }
    }
}
