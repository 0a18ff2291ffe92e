/*
 * Unchecked exception signalling preference data in an invalid format.
 */
package torn.prefs;

public class InvalidDataFormatException extends RuntimeException {

    public InvalidDataFormatException() {
    }
 
    public InvalidDataFormatException(String msg) {
        super(msg);
    }

}
