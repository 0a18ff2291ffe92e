/*
 * Checks each FieldValidators factory, plus GenericFieldValidator, against a StandardForm with one
 * string field and three numeric fields. check sets a field and then runs the validator on that
 * field, and message turns a FieldValidationException into its text, so every assertion compares
 * the message a value produces, or null when it is accepted. Some validators read other fields
 * through the form, which is why max is set before they are checked.
 */
package torn.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import torn.gui.NumericField;
import torn.gui.Swing;
import torn.util.Comparisons;
import torn.util.Function;
import torn.util.NumberRange;

public class FieldValidatorsTest {

    /** Sets the field and returns the validator's message, or null if it accepts. */
    static String check(StandardForm form, Object id, Object value, FieldValidator validator) {
        // The value is set through the form first, so the validator reads it from the FormField as
        // it would read a typed one.
        form.setField(id, value);
        return message(validator, form.getFormField(id));
    }

    static String message(FieldValidator validator, FormField field) {
        try {
            validator.validate(field);
            return null;
        } catch (FieldValidationException e) {
            return e.getMessage();
        }
    }

    @Test
    void eachValidatorAcceptsAndRejects() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            form.addStringField("name", "Name");
            form.addNumericField("count", "Count", Long.class, StandardForm.ALLOW_NULL);
            form.addNumericField("price", "Price", BigDecimal.class, StandardForm.ALLOW_NULL);
            form.addNumericField("max", "Max", Long.class, StandardForm.ALLOW_NULL);

            FieldValidator notNull = FieldValidators.notNull();
            // An empty string is treated as empty, the same as null.
            assertEquals("The field \"Name\" must not be empty.", check(form, "name", "", notNull));
            assertEquals(null, check(form, "name", "x", notNull));
            assertEquals("Give a name", check(form, "name", null, FieldValidators.notNull("Give a name")));

            assertEquals("The field \"Name\" may hold at most 3 characters.", check(form, "name", "abcd", FieldValidators.maxChars(3)));
            assertEquals(null, check(form, "name", "abc", FieldValidators.maxChars(3)));

            // 1234 has four digits and is rejected; -999 passes, so the minus sign does not count
            // as a digit.
            assertEquals("The number in the field \"Count\" may have at most 3 digits.", check(form, "count", 1234L, FieldValidators.maxDigits(3)));
            assertEquals(null, check(form, "count", -999L, FieldValidators.maxDigits(3)));

            FieldValidator decimal = FieldValidators.maxDigits(3, 2);
            String tooLong = "The number in the field \"Price\" may have at most 3 digits before and 2 after the decimal point.";
            // 1000 has four digits before the point and 1.234 has three after it; both get the
            // same message, while -999.99 fits both limits of 3 and 2.
            assertEquals(tooLong, check(form, "price", new BigDecimal("1000"), decimal));
            assertEquals(tooLong, check(form, "price", new BigDecimal("1.234"), decimal));
            assertEquals(null, check(form, "price", new BigDecimal("-999.99"), decimal));

            // The range is inclusive: 10 passes and 11 fails.
            assertEquals("The number in the field \"Count\" must lie in the range [0, 10].",
                check(form, "count", 11L, FieldValidators.withinRange(0, 10)));
            assertEquals(null, check(form, "count", 10L, FieldValidators.withinRange(0, 10)));
            // A NumberRange with a null upper bound sets only the lower limit of 0, which -1 falls
            // below.
            assertEquals("Too small", check(form, "count", -1L, FieldValidators.withinRange(new NumberRange(0, null), "Too small")));
            // A null value passes the range check.
            assertEquals(null, check(form, "count", null, FieldValidators.withinRange(0, 10)));

            // The check is value lesser than 5, so 5 fails and 4 passes.
            FieldValidator below = FieldValidators.comparisonToValueYieldsTrue(Comparisons.lesser(), 5L, "not below 5");
            assertEquals("not below 5", check(form, "count", 5L, below));
            assertEquals(null, check(form, "count", 4L, below));

            form.setField("max", 6L);
            // Compares count with the current value of max, 6: 7 fails and 5 passes.
            FieldValidator countBelowMax = FieldValidators.fieldComparisonYieldsTrue(form, "count", Comparisons.lesser(), "max", "count >= max");
            assertEquals("count >= max", check(form, "count", 7L, countBelowMax));
            assertEquals(null, check(form, "count", 5L, countBelowMax));

            Function sumIsTen = new Function(2) {
                public Object invoke(Object a, Object b) { return ((Long) a) + ((Long) b) == 10; }
            };
            // The function gets the values of count and max in the order given; with max at 6,
            // count 5 sums to 11 and fails, while 4 sums to 10 and passes.
            FieldValidator sum = FieldValidators.functionYieldsTrue(form, sumIsTen, new Object[] {"count", "max"}, true, "sum is not 10");
            assertEquals("sum is not 10", check(form, "count", 5L, sum));
            assertEquals(null, check(form, "count", 4L, sum));
            // A null count is accepted; the function, which would fail on unboxing null, is not
            // reached.
            assertEquals(null, check(form, "count", null, sum));

            assertEquals(null, check(form, "count", 1L, GenericFieldValidator.validator));
            ((NumericField) StandardFormTest.control(form, "count")).getTextComponent().setText("-");
            // The text "-" cannot be parsed, so the generic validator reports a wrong value.
            assertEquals("The field \"Count\" has a wrong value.", message(GenericFieldValidator.validator, form.getFormField("count")));
            // With no number to count, maxDigits accepts the same field.
            assertEquals(null, message(decimal, form.getFormField("count")));
        });
    }
}
