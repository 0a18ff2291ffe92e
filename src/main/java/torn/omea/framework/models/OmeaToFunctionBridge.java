/*
 * Adapts an OmeaFunctionModel into a GUI ObjectFunctionModel keyed by OmeaObjectId, reading
 * results from the function's cache for the given context and writing edits back through the same
 * function. Each read passes the tracer that the helper returns for the object. When a result
 * needs an object that is not loaded yet, the helper is asked to fetch it and the caller gets an
 * UNAVAILABLE result. Change listeners are registered on the helper, so the changes it reports
 * reach the views.
 */
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetModel;

public class OmeaToFunctionBridge<V> extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId, V> {
  private final OmeaContext context;
  private final OmeaFunctionModel exp;
  private final boolean editable;
  private final OmeaFunctionSupport tracingSupport;

  /**
   * Defaults to a read-only bridge.
   */
  public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp) {
    this(objects,context,exp,false);
  }

  public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp, boolean editable) {
    this.exp = exp;
    this.editable = editable;
    this.context = context;
    // The helper is built over the same object set and context, and is then handed to
    // useAnotherTransfers.
    tracingSupport = new OmeaFunctionSupport(objects,context);
    useAnotherTransfers(tracingSupport);
  }

  public ObjectSpace getParameterSpace() {
    return Spaces.omeaPool(exp.getPool());
  }

  public V getResult(OmeaObjectId o) throws ResultUnavailableException {
    try {
      // Unchecked cast: nothing here checks the function's result type against V.
      return (V) exp.getCachedResult(context,o,tracingSupport.getTracer(o));
    } catch(OmeaObjectUnavailableException e) {
      // Asks the helper to load the missing object on behalf of o, then reports UNAVAILABLE and
      // keeps the original exception as the cause.
      tracingSupport.fetchObject(o,e.getObjectId());
      throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,e);
    } catch (OmeaObjectDoesNotExistException e) {
      // A nonexistent object maps to NOT_EXIST, with no cause attached.
      throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
    }
  }

  public boolean isEditable() {
    return editable;
  }

  public void updateResult(OmeaObjectId object, Object value) {
    try {
      exp.updateResult(context, object, value);
    } catch (OmeaException e) {
      // Update failures are not thrown to the caller; they are passed to transferError instead.
      transferError(e);
    }
  }

  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    tracingSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    tracingSupport.removeObjectChangesListener(l);
  }

}
