/*
 * Contract for a check that throws ValidationException when the given value is rejected.
 */
package torn.util;

public interface Validator {
    public void validate(Object value) throws ValidationException;
}
