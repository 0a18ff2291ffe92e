package torn.gui.form;

import java.awt.Component;

/**
 * Form field which provides its own pane.
 */

public interface ExternalFormField extends FormField {

    public Component getPane();
}
