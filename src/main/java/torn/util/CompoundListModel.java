package torn.util;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model made of several source models.
 */
public class CompoundListModel extends AbstractListModel
{
  /**
   * A list of models (ListModel objects)
   */
  private final ArrayList models = new ArrayList();

  /**
   * Get index of the first element of a specified model.
   */
  private int elementsBefore(ListModel model)
  {
    int size = 0;
    for (int i=0, s=models.size(); i<s; i++)
    {
      ListModel curr = (ListModel) models.get(i);
      if (curr == model)
        return size;
      size += curr.getSize();
    }
    return size;
  }

  /**
   * A data listener used to listen to all the source models.
   * Events received by this listener are forwarded to the listeners of
   * <i>me</i>, with indices shifted by the position of the source model.
   */

  private final ListDataListener listener =
  new ListDataListener()
  {
    public void intervalAdded(ListDataEvent e)
    {
      int elementsBefore = elementsBefore((ListModel) e.getSource());
      fireIntervalAdded(CompoundListModel.this,
        elementsBefore + e.getIndex0(), elementsBefore + e.getIndex1());
    }
    public void intervalRemoved(ListDataEvent e)
    {
      int elementsBefore = elementsBefore((ListModel) e.getSource());
      fireIntervalRemoved(CompoundListModel.this,
        elementsBefore + e.getIndex0(), elementsBefore + e.getIndex1());
    }
    public void contentsChanged(ListDataEvent e)
    {
      int elementsBefore = elementsBefore((ListModel) e.getSource());
      fireContentsChanged(CompoundListModel.this,
        elementsBefore + e.getIndex0(), elementsBefore + e.getIndex1());
    }
  };

  /**
   * Create an empty model.
   */
  public CompoundListModel() {}

  /**
   * Create a compound model based on a specified model.
   */
  public CompoundListModel(ListModel model)
  {
    models.add(model);
    model.addListDataListener(listener);
  }

  /**
   * Create a compound model based on two underlying models.
   */
  public CompoundListModel(ListModel model1, ListModel model2)
  {
    models.add(model1);
    models.add(model2);
    model1.addListDataListener(listener);
    model2.addListDataListener(listener);
  }

  /**
   * Add a model to me.
   * No action, if I already contain the specified model.
   */
  public void addModel(ListModel model)
  {
    if (models.contains(model)) return;

    models.add(model);
    int elementsBefore = elementsBefore(model);
    if (model.getSize() > 0)
      fireIntervalAdded(this, elementsBefore, elementsBefore + model.getSize() - 1);
    model.addListDataListener(listener);
  }

  /**
   * Remove a specified model from me.
   * No action, if I do not contain the model.
   */
  public void removeModel(ListModel model)
  {
    if (! models.contains(model)) return;

    int elementsBefore = elementsBefore(model);
    models.remove(model);
    model.removeListDataListener(listener);
    if (model.getSize() > 0)
      fireIntervalRemoved(this, elementsBefore, elementsBefore + model.getSize() - 1);
  }

  /**
   * Clear all models.
   * After calling this method I will be empty, i.e. <tt>getSize() == 0</tt>.
   */
  public void clearModels() { clearModelsExcept(null); }

  /**
   * Remove all underlying models and add a new one.
   */
  public void setModel(ListModel model)
  {
    addModel(model);
    clearModelsExcept(model);
  }

  private void clearModelsExcept(ListModel model)
  {
    int from = 0;
    int to = -1;
    for (int i=0, s=models.size(); i<s; i++)
    {
      ListModel curr = (ListModel) models.get(i);
      if (curr != model)
      {
        curr.removeListDataListener(listener);
        to += curr.getSize();
        models.remove(i);
        i--; s--;
      }
      else
      {
        if (to >= from)
          fireIntervalRemoved(this, from, to);
        from += model.getSize();
        to = from - 1;
      }
    }
    if (to >= from)
      fireIntervalRemoved(this, from, to);
  }

  /**
   * Return total number of elements in all underlying models.
   */
  public int getSize()
  {
    return elementsBefore(null);
  }

  public Object getElementAt(int index)
  {
    for (int i=0, s=models.size(); i<s; i++)
    {
      ListModel curr = (ListModel) models.get(i);
      if (index < curr.getSize()) return curr.getElementAt(index);
      index -= curr.getSize();
    }
    return null;
  }

}
