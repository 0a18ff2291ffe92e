package torn.gui.form;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Validator which checks that the {@link BigDecimal} contents of a field
 * have at most <code>highDigits</code> digits before the decimal point
 * and a scale of at most <code>lowDigits</code>.
<p>
 * Fields with invalid or null contents pass this validator.
 */

public class DecimalPrecisionValidator implements FieldValidator {

    private static final ResourceBundle bundle = ResourceBundle.getBundle
        ("torn/text/validators");

    private final int lowDigits;
    private final int highDigits;

    /**
     * Creates validator allowing highDigits integer digits and
     * lowDigits fraction digits.
     */

    public DecimalPrecisionValidator (int highDigits, int lowDigits) {
        this.lowDigits = lowDigits;
        this.highDigits = highDigits;
    }

    private BigDecimal limitValue = null;

    private static final BigDecimal one = BigDecimal.valueOf (1L);
    private static final BigDecimal ten = BigDecimal.valueOf (10L);
    private static final BigDecimal tenToTenth = BigDecimal.valueOf (10000000000L);

    // Lazily computes 10^highDigits
    private BigDecimal getLimitValue() {

        if (limitValue == null) {
            BigDecimal value = one;
            for (int n = highDigits/10, i = 0; i < n; i++) {
                value = value.multiply (tenToTenth);
            }
            for (int n = highDigits%10, i = 0; i < n; i++) {
                value = value.multiply (ten);
            }
            limitValue = value;
        }
        return limitValue;
    }

    private void validationError (FormField field) throws FieldValidationException {

        throw new FieldValidationException
          (MessageFormat.format (bundle.getString ("decimalPrecisionViolated"),
                                 new Object [] {field.getDescription(),
                                                new Integer (highDigits),
                                                new Integer (lowDigits)}));

    }

    public void validate (FormField field) throws FieldValidationException {

        if (!field.areContentsValid()) return;

        BigDecimal value = (BigDecimal)field.getContents();

        if (value == null) {
            return;
        }

        value = value.abs();

        if (value.compareTo (getLimitValue()) >= 0 || value.scale() > lowDigits) {
            validationError (field);
        }

    }

}
