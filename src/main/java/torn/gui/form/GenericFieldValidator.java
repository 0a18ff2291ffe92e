package torn.gui.form;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * <code>GenericFieldValidator</code> is a <code>FieldValidator</code>
 * that checks if the contents of a <code>FormField</code> are valid.
 *
 * @see             torn.gui.form.FormField#createGenericValidator
 */
public class GenericFieldValidator implements FieldValidator {

    /**
     * Definitions of error messages for validators package
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            "torn/text/validators");

    public void validate(FormField field)
                    throws FieldValidationException {
        if (!field.areContentsValid()) {
            throw new FieldValidationException(
                    MessageFormat.format(
                    bundle.getString("formatViolated"), field.getDescription()));
        }
    }

    /**
     * Singleton instance of this <code>FieldValidator</code>
     */
    public static final GenericFieldValidator validator =
            new GenericFieldValidator();
}
