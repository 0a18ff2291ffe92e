package torn.gui.form;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Validator which rejects a field whose contents are null
 * or an empty string.
 */

public class NotNullFieldValidator implements FieldValidator {

    private static final ResourceBundle bundle = ResourceBundle.getBundle
        ("torn/text/validators");

    /**
     * Validator with the default message.
     */

    public static final NotNullFieldValidator validator = new NotNullFieldValidator (null);

    private final String message;

    /**
     * Creates validator failing with the given message, or the
     * default one if the message is null.
     */

    public NotNullFieldValidator (String message) {
        this.message = message;
    }

    public void validate (FormField field) throws FieldValidationException {

        Object value = field.getContents();

        if (value == null || value.equals ("")) {
            throw new FieldValidationException
              (message != null ? message
               : MessageFormat.format (bundle.getString ("notNullViolated"),
                                       new Object [] {field.getDescription()}));
        }
    }

}
