package util;

/**
 * Argument checks that throw with the given message
 */
public final class Preconditions {

    private Preconditions() {

    }

    /**
     * @throws NullPointerException with the message if reference is null
     */
    public static void checkNotNull(Object reference, String message) {
        if (reference == null)
            throw new NullPointerException(message);
    }

    /**
     * @throws IllegalArgumentException with the message if expression is false
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression)
            throw new IllegalArgumentException(message);
    }
}
