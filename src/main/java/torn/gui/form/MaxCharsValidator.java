/*
 * Rejects contents whose toString is longer than maxChars, reporting the field's description and
 * the limit through the bundle's maxCharsViolated pattern. Null contents pass.
 */
package torn.gui.form;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Validator which checks that the text of the field contents has
 * at most <code>maxChars</code> characters. Null contents pass.
 */

public class MaxCharsValidator implements FieldValidator {

    private static final ResourceBundle bundle = ResourceBundle.getBundle
        ("torn/text/validators");

    private final int maxChars;

    public MaxCharsValidator (int maxChars) {
        this.maxChars = maxChars;
    }

    public void validate (FormField field) throws FieldValidationException {

        Object value = field.getContents();

        // Any type is measured by its toString, so the number 12345 fails with maxChars 4. The
        // length counts UTF-16 chars.
        if (value != null && value.toString().length() > maxChars) {
            // The pattern receives the description and the limit, in that order.
            throw new FieldValidationException
              (MessageFormat.format (bundle.getString ("maxCharsViolated"),
                                     new Object [] {field.getDescription(),
                                                    new Integer (maxChars)}));
        }
    }

}
