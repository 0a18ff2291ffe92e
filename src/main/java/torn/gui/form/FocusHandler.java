package torn.gui.form;

import java.awt.Component;

/**
 * <code>FocusHandler</code> is an interface for an auxiliary
 * class that handles <code>Component</code> focus changes
 * in a <code>StandardForm</code> user interface.
 */

public interface FocusHandler {

    /**
     * Called when an editing component belonging
     * to a standard form gains focus.
     */
    public void focusGained(
                    StandardForm form,
                    Object fieldId,
                    Component component,
                    Component pane
                );

    /**
     * Called when an editing component belonging
     * to a standard form loses focus.
     */
    public void focusLost(
                    StandardForm form,
                    Object fieldId,
                    Component component,
                    Component pane
                );

}
