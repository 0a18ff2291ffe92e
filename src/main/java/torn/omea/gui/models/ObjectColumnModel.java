package torn.omea.gui.models;

import javax.swing.table.TableCellRenderer;

/**
 * Columnar model. This is a replacement for TableModel, parameterized by objects which are drew in a table.
 * Objects and columns of a table are model's parameters, so the content of a cell (a row and a column)
 * is a function with arguments: an object and a column.
 *
 * <p>Model of content of objects could be in two states:
 * <ul>
 *   <li> <b>ready</b> - model has all information and its state cannot be updated anymore until
 *    {@link ObjectTransferModel transfers} of model started.</li>
 *   <li> <b>waiting</b> - model is updating its content and will fire a {@link #addObjectChangesListener changed} event to inform when it is ready again.</li>
 * </ul>
 *
 * <p>This interface extends {@link ObjectTransferModel} and so model of its content.
 *
 * @param <O> type of row objects
 */
public interface ObjectColumnModel<O> extends ObjectTransferModel, ObjectChangesModel<O>{
  /**
   * Returns number of columns in a model. This count must be great or equal than zero
   * and it the same until the structure of whole model changes.
   *
   * @return the number of columns
   */
  public int getColumnCount();
  /**
   * Returns name of a column with a specified index. Name is a visual feature of column and
   * is the same for whole column until the model's structure changes.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   */
  public String getColumnName(int columnIndex);
  /**
   * Returns a class of a column. All values for all rows have an instance of this class.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return class for any object that which belongs to a specified column.
   *    Note that <code>null</code> values should be allowed
   */
  public Class getColumnClass(int columnIndex);
  /**
   * Returns if values in a column may be edited by a user and {@link #setContent changes event} must be fired
   * each time the content is setted. Note that empty(null) content may occur even if this column is not editable.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return true if values in this column may be edited, false - otherwise
   */
  public boolean isColumnEditable(int columnIndex);
  /**
   * Returns a value of column with specified index for specified row object. This method may also throw
   * {@link ResultUnavailableException} if the result could not be get for some reasons.
   *
   * @param rowObject a object of row (see {@link ObjectTableModel}
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @throws ResultUnavailableException
   * @return the value
   */
  public Object getContent(O rowObject, int columnIndex) throws ResultUnavailableException;
  /**
   * Sets a new value for specified column index for specified row object.
   * Implementation when column is readonly should ignore calling of this method or throw {@link RuntimeException}.
   * An implementation should fire an {@link #addObjectChangesListener changed} event
   * for specified object. Note that this method affects only on object's state, not objects moving in models.
   *
   * @param rowObject a object of row (see {@link ObjectTableModel}
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @param content value to be set for rowObject
   */
  public void setContent(O rowObject, int columnIndex, Object content);
  /**
   * This method must return feature model for a column that the feature affect the same data.
   * Model should properly implement {@link ObjectFunctionModel#addObjectChangesListener addObjectChangesListener}
   * and {@link ObjectFunctionModel#removeObjectChangesListener removeObjectChangesListeners} to implement
   * this specification.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return feature that affect the same data
   */
  public ObjectFunctionModel<O, ?> extractColumn(int columnIndex);
  /**
   * Returns min width of a column, see {@link javax.swing.table.TableColumn} for details.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return min width of column
   */
  public int getColumnMinWidth(int columnIndex);
  /**
   * Returns preferred width of a column, see {@link javax.swing.table.TableColumn} for details.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return preferred width of column
   */
  public int getColumnPreferredWidth(int columnIndex);
  /**
   * Returns max width of a column, see {@link javax.swing.table.TableColumn} for details.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return max width of column
   */
  public int getColumnMaxWidth(int columnIndex);
  /**
   * Returns a renderer for a column, see {@link javax.swing.table.TableColumn} for details.
   *
   * @param columnIndex index of searched column (must be from range [0..getColumnCount() - 1])
   * @return a renderer for a column
   */
  public TableCellRenderer getColumnRenderer(int columnIndex);
}
