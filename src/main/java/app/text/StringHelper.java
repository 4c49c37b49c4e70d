/*
 * String and hash helpers shared by the app's value classes.
 */
package app.text;

public final class StringHelper {

    private StringHelper() {
    }

    /** One step of a data-class hash: adds the field's hash (0 for null) and multiplies. */
    public static int combine(int acc, int mul, Object o) {
        return (acc + (o == null ? 0 : o.hashCode())) * mul;
    }

    public static String concat(String text, Object value) {
        return text + value;
    }
}
