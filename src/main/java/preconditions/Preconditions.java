/*
 * Static argument guards. Each returns normally when its check passes and otherwise throws
 * NullPointerException or IllegalArgumentException carrying the given message. checkNotNull also
 * hands back the reference so it can be used inline.
 */
package preconditions;

public class Preconditions {

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
