package torn.gui.form;

/**
 * Method used to extract the contents of a form field.
 */

public interface FieldGetMethod {

    public Object get (FormField field);

}
