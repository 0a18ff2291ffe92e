/*
 * Checked by InputDialog.accept; returning false keeps the dialog open.
 */
package torn.gui.input;

public interface InputValidator {
  public boolean validate(InputElement input);
}
