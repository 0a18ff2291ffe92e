package torn.gui.modules;

import java.awt.Component;

import torn.util.VetoException;

/**
 * An entity which is responsible for managing editing of an item. This entitie's
 * GUI should give options to view and modify the edited item, usually by editing
 * an input form.
 */
public interface ItemEditor {
  /**
   * Validates changes which were performed to the value of the edited object
   * and finalizes the results of user's input. For example, in an implementation
   * of this interface which edits numeric value collected via a numeric field,
   * this method could equal to taking the number currently typed by user to
   * the field and setting the number as the value of the edited object.
   *
   * @throws VetoException if the method will end abnormally and the object's
   * last changes will be forbidden.
   */
  public void finalizeEditing() throws VetoException;

  /**
   * Gets ready to edit a new object.
   *
   * @param object new object to edit.
   */
  public void setEditedItem(Object object);

  /**
   * Returns GUI which handles editing of the object.
   *
   * @return object's GUI panel.
   */
  public abstract Component getPane();
}
