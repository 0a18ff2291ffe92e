package torn.gui.form;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import torn.util.NumberRange;

/**
 * Validator which checks that the {@link Number} contents of a field
 * lie within a number range (a null bound is no bound).
<p>
 * Fields with invalid or null contents pass this validator.
 */

public class NumberRangeValidator implements FieldValidator {

    private static final ResourceBundle bundle = ResourceBundle.getBundle
        ("torn/text/validators");

    private final NumberRange range;
    private final String message;

    public NumberRangeValidator (NumberRange range) {
        this (range, null);
    }

    public NumberRangeValidator (Number minValue, Number maxValue) {
        this (new NumberRange (minValue, maxValue), null);
    }

    public NumberRangeValidator (Number minValue, Number maxValue, String message) {
        this (new NumberRange (minValue, maxValue), message);
    }

    /**
     * Creates validator failing with the given message, or the
     * default one if the message is null.
     */

    public NumberRangeValidator (NumberRange range, String message) {
        this.range = range;
        this.message = message;
    }

    private static int compare (Number a, Number b) {
        return new BigDecimal (a.toString()).compareTo (new BigDecimal (b.toString()));
    }

    public void validate (FormField field) throws FieldValidationException {

        if (!field.areContentsValid()) return;

        Number value = (Number)field.getContents();

        if (value == null) {
            return;
        }

        if ((range.getMin() != null && compare (value, range.getMin()) < 0) ||
            (range.getMax() != null && compare (value, range.getMax()) > 0)) {
            throw new FieldValidationException
              (message != null ? message
               : MessageFormat.format (bundle.getString ("numberRangeViolated"),
                                       new Object [] {field.getDescription(), range}));
        }
    }

}
