package torn.gui.form;

/**
 * Combines {@link FieldSetMethod} and {@link FieldGetMethod}.
 */

public interface FieldAccessMethod extends FieldSetMethod, FieldGetMethod {



}
