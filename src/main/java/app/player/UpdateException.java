/*
 * Checked update failure pairing a short code with its user-facing message.
 */
package app.player;

public final class UpdateException extends Exception {

    public final String code;

    public UpdateException(String code, String message) {
        super(message);
        this.code = code;
    }
}
