package torn.gui.form;

import torn.util.Comparison;
import torn.util.Function;
import torn.util.NumberRange;

/**
 * Factory of commonly used validators.
 */

public class FieldValidators {

    //------------------------------------------------------------------------
    // SIMPLE CONTENTS VALIDATORS
    //------------------------------------------------------------------------

    /**
     * Validator which verifies if contents of the field is not null.
     */

    public static FieldValidator notNull() {
        return NotNullFieldValidator.validator;
    }

    public static FieldValidator notNull (String message) {
        return new NotNullFieldValidator (message);
    }

    //------------------------------------------------------------------------
    // SIMPLE CONTENT VALIDATION
    //------------------------------------------------------------------------

    /**
     * Validator which limits the number of characters of the field contents.
     */

    public static FieldValidator maxChars (int maxChars) {

        return new MaxCharsValidator (maxChars);
    }

    /**
     * Validator which limits the number of digits of a numeric field.
     *
     * @see FieldValidators#maxDigits(int,int)
     */

    public static FieldValidator maxDigits (int maxDigits) {
        return new IntegerPrecisionValidator (maxDigits);
    }

    /**
     * Validates that the (BigDecimal) value within the field has at most
     * maxHighDigits digits before and maxLowDigits digits after the
     * decimal point.
     *
     * @see DecimalPrecisionValidator
     */

     public static FieldValidator maxDigits (int maxHighDigits, int maxLowDigits) {
         return new DecimalPrecisionValidator (maxHighDigits, maxLowDigits);
     }

    /**
     * Validates if number contained within the field lies within
     * the given number range, using the default error message.
     */

    public static FieldValidator withinRange (NumberRange range) {
        return new NumberRangeValidator (range);
    }

    /**
     * Validates if number contained within the field lies between
     * minValue and maxValue, using the default error message.
     */

    public static FieldValidator withinRange (Number minValue, Number maxValue) {
        return new NumberRangeValidator (minValue, maxValue);
    }

    /**
     * Validates if number contained within the field lies within
     * the given number range, using the given message.
     */

    public static FieldValidator withinRange (NumberRange range, String message) {
        return new NumberRangeValidator (range, message);
    }

    /**
     * Validates if number contained within the field lies between
     * minValue and maxValue, using the given message.
     */

    public static FieldValidator withinRange (Number minValue, Number maxValue, String message) {
        return new NumberRangeValidator (minValue, maxValue, message);
    }

    //------------------------------------------------------------------------
    // SIMPLE INTER-FIELD VALIDATORS
    //------------------------------------------------------------------------

    /**
     * Verifies that <code>comparison.compare(contents, compareTo)</code> holds.
     * Null or empty string contents are treated as valid.
     *
     * @param comparison object for comparing contents and compareTo values
     *
     * @param compareTo value the field contents are compared to
     *
     * @param message message of the exception thrown when the comparison fails
     */

    public static FieldValidator comparisonToValueYieldsTrue (final Comparison comparison,
                                                              final Object compareTo,
                                                              final String message) {

        return new FieldValidator() {
            public void validate (FormField field) throws FieldValidationException {
                Object value = field.getContents();
                if (value == null || value.equals ("")) return;
                if (!comparison.compare (value, compareTo)) {
                    throw new FieldValidationException (message);
                }
            }
        };
    }

    /**
     * Verifies that <code>comparison.compare(field1, field2)</code> holds
     * for the values of the two fields of the form.
     * If either field is null or an empty string, the validation passes.
     *
     * @param form form containing fields to be compared
     *
     * @param field1
     * @param field2 fields to be compared
     *
     * @param comparison object for comparing the field values
     *
     * @param message message of the exception thrown when the comparison fails
     */

    public static FieldValidator fieldComparisonYieldsTrue (final Form form,
                                                            final Object field1, final Comparison comparison,
                                                            final Object field2, final String message) {

        return new FieldValidator() {
            public void validate (FormField notused) throws FieldValidationException {
                Object a = form.getField (field1);
                if (a == null || a.equals ("")) return;
                Object b = form.getField (field2);
                if (b == null || b.equals ("")) return;
                if (!comparison.compare (a, b)) {
                    throw new FieldValidationException (message);
                }
            }
        };
    }

    /**
     * Verifies that the given function applied to the values of the
     * listed fields returns Boolean.TRUE.
     *
     * @param form form in which field values are searched for
     *
     * @param function function applied to the array of field values;
     *        any result other than Boolean.TRUE fails the validation
     *
     * @param fields array of field identifiers, in the order the
     *        values are passed to the function
     *
     * @param forNonNull if true, the validation passes without
     *        applying the function when any field value is null
     *
     * @param message message of the exception thrown when the validation fails
     */

    public static FieldValidator functionYieldsTrue (final Form form,
                                                     final Function function,
                                                     final Object [] fields, final boolean forNonNull,
                                                     final String message) {

        return new FieldValidator() {
            public void validate (FormField notused) throws FieldValidationException {
                Object [] values = new Object [fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object value = form.getField (fields [i]);
                    if (forNonNull && value == null) return;
                    values [i] = value;
                }
                if (!Boolean.TRUE.equals (function.apply (values))) {
                    throw new FieldValidationException (message);
                }
            }
        };
    }



}
