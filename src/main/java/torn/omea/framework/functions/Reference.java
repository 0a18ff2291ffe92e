/*
 * Follows a reference slot. It evaluates the source to an id, loads that object, and returns the
 * object id stored in the slot. Its result pool is the pool the slot refers to, so a Reference can
 * feed another Reference or an Attribute, as in owner.address.city. A null source id returns null.
 * The tracer variants record the holding object. An update writes a new target id through an
 * EditableContext.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.ObjectReference;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Reference implements OmeaIdFunction, Serializable {

  static final long serialVersionUID = -1683615395071473215L;

  private final OmeaIdFunction exp;
  private final String slot;

  /**
   * Transient, so it is null after deserialization and getReference then resolves it again from
   * the slot name.
   */
  private transient ObjectReference reference;

  public OmeaIdFunction getSource() {
    return exp;
  }

  public String getSlot() {
    return slot;
  }

  /**
   * Resolved on first use from the pool of the source's result, then reused.
   */
  private ObjectReference getReference() {
    if(reference == null) {
      reference = exp.getResultPool().getReference(slot);
    }

    return reference;
  }

  public Reference(OmeaIdFunction exp, String slot) {
    this.exp = exp;
    this.slot = slot;
    assert exp.getResultClass().isAssignableFrom(OmeaObjectId.class);
    // Both checks run only when assertions are enabled.
    assert exp.getResultPool().isReference(slot);
  }

  public Class getResultClass() {
    return OmeaObjectId.class;
  }

  /**
   * The tracer goes to the source first, so every object read along the chain is recorded in
   * order.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id, tracer);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.getCached(id, true);    
    OmeaObjectId referencedId = getReference().getReference(object);
    // This records the object holding the slot, not the referenced id. The referenced object is
    // not loaded here, and whatever reads it next reports it. If getCached throws, nothing is
    // recorded.
    tracer.objectAccessed(id);
    return referencedId;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id, tracer);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.get(id);    
    OmeaObjectId referencedId = getReference().getReference(object);
    tracer.objectAccessed(id);
    return referencedId;
  }

  public boolean canBeUpdated() {
    return true;
  }

  /**
   * Same path as the traced variant, without reporting any accesses.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.getCached(id, true);
    OmeaObjectId referencedId = getReference().getReference(object);
    return referencedId;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.get(id);
    OmeaObjectId referencedId = getReference().getReference(object);
    return referencedId;
  }

  /**
   * The holder comes from the non-cached source result. A null holder throws. A value that is not
   * an OmeaObjectId fails at the cast, while null is passed to setReference unchanged.
   */
  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    if(!(context instanceof EditableContext)) {
      throw new OmeaException("Context is not editable");
    }
    id = (OmeaObjectId) exp.getResult(context, id);
    if(id == null) {
      throw new OmeaException("Target does not present");
    }
    ((EditableContext)context).getEditable(id).setReference(slot, (OmeaObjectId) value);
  }

  /**
   * Prints a bare slot for an OmeaId source, otherwise the source path, for example
   * "owner.address".
   */
  public String toString() {
    if(exp instanceof OmeaId) {
      return slot;
    } else {
      return exp.toString() + '.' + slot;
    }
  }

  public OmeaPool getPool() {
    return exp.getPool();
  }

  /**
   * Resolved from the source's result pool, so for owner.address it is the pool that the address
   * slot refers to.
   */
  public OmeaPool getResultPool() {
    return exp.getResultPool().getReferencedPool(slot);
  }
}
