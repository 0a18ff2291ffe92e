package torn.gui;

import java.awt.Component;

/**
 * Style which sets up a user interface component, e.g. its font, colors or border.
 *
 * @see torn.gui.customize.UIPreferences#getComponentStyle
 */

public interface ComponentStyle {

    /**
     * Initializes the given component according to this style.
     */

    void setupComponent(Component component);
}
