package torn.gui.form;

/**
 * FieldValidator is used to determine if contents of a FormField
 * are acceptable.
 */

public interface FieldValidator {

    /**
     * Validates contents of the FormField. If the contents are
     * acceptable, the method returns normally.
     *
     * @param field field whose contents are to be examined.
     *
     * @throws FieldValidationException if the field contents
     *         are not acceptable.
     */

    void validate (FormField field) throws FieldValidationException;

}
