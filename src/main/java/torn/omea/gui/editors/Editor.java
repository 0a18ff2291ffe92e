package torn.omea.gui.editors;

import java.awt.Component;

import torn.util.VetoException;

public interface Editor
{
    /**
     * Initiates editing of <code>object</code>
     * @param object
     */
    void startEditing(Object object);

    /**
     * Stops editing and accept all changes
     */
    void stopEditing();

    /**
     * Stops editing and rollbacks any uncommitted changes. If editing could not be canceled it should throw an
     * exception notifying that it cannot be canceled.
     * @throws VetoException
     */
    void cancelEditing() throws VetoException;

    /**
     * Returns component which displays edited contents.
     */
    Component getPane();
}
