/*
 * An unchecked exception type with an optional message and no added state.
 */
package alverel;

public final class KotlinRuntimeException extends RuntimeException {
    public KotlinRuntimeException() {
    }

    public KotlinRuntimeException(String message) {
        super(message);
    }
}
