package torn.gui.form;

import java.awt.Component;

/**
 * Style which sets up the UI component of a form control.
 */

public interface ControlStyle {

    /**
     * Initializes the given component according to this style.
     *
     * @param component component to be set up
     *
     * @param controlOptions control-specific options
     */

    void setupComponent (Component component, int controlOptions);


}
