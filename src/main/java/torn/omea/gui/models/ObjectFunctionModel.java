package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

/**
 * This model represents a function from specified object to some new object (a
 * range of model). The function has parameters and its range space. Parameters
 * and its range of the model can be changed by a factory of model (e.g. during
 * autochanging of structure of whole model).
 *
 * @param <O>
 *            type of objects that are parameters of functions
 * @param <V>
 *            type of objects that are range of function
 */
public interface ObjectFunctionModel<O, V> extends ObjectTransferModel, ObjectChangesModel<O> {
  /**
   * Returns space of model's parameters. Note that this space could be chaged during changing of the feature.
   * If a registered listeners of {@link #addObjectChangesListener} notify about
   * {@link ObjectChangesListener#allObjectsChanged} event then the parameter space of the model should be cleared.
   *
   * @return a space of model's parameters
   */
  public ObjectSpace getParameterSpace();

  /**
   * Returns if model supports {@link #updateResult updating} of its state.
   *
   * @return returns true if model supports updating, false - otherwise
   */
  public boolean isEditable();

  /**
   * Returns object which is calculated by function from object with specified id.
   * This method may also throw {@link ResultUnavailableException} if the result could
   * not be get for some reasons.
   *
   * @param object object within parameter space
   * @return value calculated from object
   * @throws ResultUnavailableException
   *    if value not exist, value not available right now or server rejects client requests
   */
  public V getResult(O object) throws ResultUnavailableException;

  /**
   * Sets a new value for specified object.
   * This modification can be not supportable by model and so the model will not change its state but also
   * fires {@link ObjectChangesListener#allObjectsChanged()} to tell its listeners about update of remote data.
   *
   * @param object    object to be updated
   * @param value     a new value for object
   */
  public void updateResult(O object, Object value);
}
