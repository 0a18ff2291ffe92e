/*
 * Factory methods wrap a text field, a NumericField, a DateField or a Form in anonymous
 * InputElement implementations, each exposing its component, its value and a focus call. The
 * variants that take a value apply it through setValue right after the element is built, and only
 * when it is not null.
 */
package torn.gui.input;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTextField;

import torn.gui.DateField;
import torn.gui.NumericField;
import torn.gui.form.Form;
import torn.plug.DataSource;

public class InputElements {

  public static InputElement createStringInput() {
    return createStringInput(null);
  }

  public static InputElement createStringInput(String value) {
    InputElement stringInput = new InputElement() {
      final JTextField field = new JTextField();

      public Object getValue() {
        return field.getText();
      }

      public void setValue(Object value) {
        // Null clears the field; any other object is shown through toString, so getValue later
        // returns a String rather than the original object.
        field.setText((value == null) ? "" : value.toString());
      }

      public Component getComponent() {
        return field;
      }

      public void focus() {
        field.requestFocus();
      }
    };
    if (value != null) stringInput.setValue(value);
    return stringInput;
  }

  public static InputElement createNumericInput(
    Class numericClass,
    boolean allowNullReturnValue)
  {
    return createNumericInput(numericClass, allowNullReturnValue, null);
  }

  public static InputElement createNumericInput(
    Class numericClass,
    boolean allowNullReturnValue,
    Number value)
  {
    InputElement numericInput = new InputElement() {
      final NumericField field = new NumericField(numericClass);

      public Object getValue() { return field.getValue(allowNullReturnValue); }

      // Values must be Number instances; anything else fails the cast with a ClassCastException.
      public void setValue(Object value) { field.setValue((Number) value); }

      public Component getComponent() { return field; }

      public void focus() { field.requestFocus(); }
    };
    if (value != null)
      numericInput.setValue(value);
    return numericInput;
  }

  public static InputElement createDateInput() {
    return createDateInput(null);
  }

  public static InputElement createDateInput(Date value) {
    InputElement dateInput = new InputElement() {
      final DateField field = new DateField();

      public Object getValue() { return field.getValue(); }

      // Only Date values are accepted here; other types fail the cast.
      public void setValue(Object value) { field.setValue((Date)value); }

      public Component getComponent() { return field; }

      public void focus() { field.requestFocus(); }
    };
    if (value != null)
      dateInput.setValue(value);
    return dateInput;
  }

  /**
   * This method creates a composite form input. The value of the input
   * is the form itself; setting a value imports a torn.plug.DataSource into it.
   *
   * @param form a template of the form input to create.
   * @return form input element for the specified form template.
   */
  public static InputElement createFormInput(final Form form) {
    // No initial value is applied, so the form keeps whatever it held when it was passed in.
    InputElement formInput = new InputElement() {
      public Object getValue() {
        // The form object itself is returned, so callers read its fields rather than a separate
        // value.
        return form;
      }

      public void setValue(Object value) {
        // Null clears the form; anything else must be a DataSource or the cast fails.
        if (value == null) form.clear();
        else form.importData((DataSource) value);
      }

      public Component getComponent() {
        return form.getPane();
      }

      public void focus() {
        form.focusDefaultField();
      }
    };
    return formInput;
  }
}
