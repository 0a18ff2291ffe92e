/*
 * Checked exception signalling a veto, with an optional message text.
 */
package torn.util;

public class VetoException extends Exception {
    public VetoException() {
        super();
    }

    public VetoException(String msg) {
        super(msg);
    }
}
