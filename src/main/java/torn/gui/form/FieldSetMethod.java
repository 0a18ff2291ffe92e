package torn.gui.form;

/**
 * Method used to store contents into a form field.
 */

public interface FieldSetMethod {

    public void set (FormField field, Object contents);

}
