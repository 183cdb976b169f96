package uk.co.beldanor.lib.common.base;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
        throw new AssertionError("prevent initialization of utility class");
    }

    /**
     * @return reference, when it is not null
     * @throws NullPointerException with the message, when reference is null
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {

        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
