/*
 * Checked exception reporting that a value failed validation, optionally with a message.
 */
package torn.util;

public class ValidationException extends Exception {
    public ValidationException() {
        super();
    }

    public ValidationException(String msg) {
        super(msg);
    }
}
