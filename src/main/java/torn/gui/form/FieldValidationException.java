package torn.gui.form;

import torn.util.ValidationException;

/**
 * Thrown when the contents of a form field fail validation.
 */

public class FieldValidationException extends ValidationException {

    public FieldValidationException() {

    }

    public FieldValidationException (String msg) {
        super (msg);
    }

}
