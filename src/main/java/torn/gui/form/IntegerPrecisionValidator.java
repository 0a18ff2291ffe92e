package torn.gui.form;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Validator which checks that the {@link Number} contents of a field
 * have at most <code>maxDigits</code> digits before the decimal point.
<p>
 * Fields with invalid or null contents pass this validator.
 */

public class IntegerPrecisionValidator implements FieldValidator {

    private static final ResourceBundle bundle = ResourceBundle.getBundle
        ("torn/text/validators");

    private final int maxDigits;

    public IntegerPrecisionValidator (int maxDigits) {
        this.maxDigits = maxDigits;
    }

    public void validate (FormField field) throws FieldValidationException {

        if (!field.areContentsValid()) return;

        Number value = (Number)field.getContents();

        if (value == null) {
            return;
        }

        String digits = new BigDecimal (value.toString()).abs().toBigInteger().toString();

        if (digits.length() > maxDigits) {
            throw new FieldValidationException
              (MessageFormat.format (bundle.getString ("integerPrecisionViolated"),
                                     new Object [] {field.getDescription(),
                                                    new Integer (maxDigits)}));
        }
    }

}
