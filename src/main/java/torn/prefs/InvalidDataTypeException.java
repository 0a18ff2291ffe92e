/*
 * Unchecked exception signalling preference data of an invalid type.
 */
package torn.prefs;

public class InvalidDataTypeException extends RuntimeException {

    public InvalidDataTypeException() {
    }
 
    public InvalidDataTypeException(String msg) {
        super(msg);
    }

}
