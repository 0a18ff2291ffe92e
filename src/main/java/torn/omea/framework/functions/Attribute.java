/*
 * Reads one attribute slot from the object that a source id expression points to, so expressions
 * such as owner.name can be built by chaining. Each evaluation first runs the source function to
 * get an id, then returns null at once if that id is null. Otherwise it loads the object from the
 * context, through the cache or through a full lookup, and reads the slot with a lazily resolved
 * ObjectAttribute. The tracer variants report every object id they read. An update finds its
 * target with the non-cached source result and writes through an EditableContext.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.ObjectAttribute;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Attribute implements OmeaFunctionModel, Serializable {

  static final long serialVersionUID = -5768453457761182088L;

  /**
   * The source must yield object ids from exp.getResultPool(); the constructor checks this only
   * when assertions are enabled.
   */
  private final OmeaIdFunction exp;
  private final String slot;

  /**
   * Transient, so it is null again after deserialization, and getAttribute then resolves it anew
   * from the slot name.
   */
  private transient ObjectAttribute attribute;

  public OmeaIdFunction getSource() {
    return exp;
  }

  /**
   * Looks the slot up in the pool of the source's result on first use and reuses the descriptor
   * after that.
   */
  private ObjectAttribute getAttribute() {
    if(attribute == null) {
      attribute = exp.getResultPool().getAttribute(slot);
    }
    return attribute;
  }

  public String getSlot() {
    return slot;
  }

  public Attribute(OmeaIdFunction source, String slot) {
    exp = source;
    this.slot = slot;
    assert source.getResultClass().isAssignableFrom(OmeaObjectId.class);
    assert source.getResultPool().isAttribute(slot) : "Slot " + slot + " is not attribute in " + source.getResultPool();
  }

  /**
   * The tracer is handed to the source as well, so the source's own reads are recorded too. A null
   * id from the source returns null without reporting anything.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id, tracer);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.getCached(id, true);
    // This runs only after getCached returns, so an object that is not in the cache throws before
    // it is recorded.
    tracer.objectAccessed(id);
    return getAttribute().getValue(object);
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id, tracer);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.get(id);
    tracer.objectAccessed(id);
    return getAttribute().getValue(object);
  }

  public boolean canBeUpdated() {
    return true;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.getCached(id, true);
    return getAttribute().getValue(object);
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id);
    if(id == null) {
      return null;
    }
    OmeaObject object = context.get(id);
    return getAttribute().getValue(object);
  }

  /**
   * The target comes from the non-cached getResult without a tracer. A null target throws rather
   * than doing nothing, and value goes to setAttribute unchanged.
   */
  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    if(!(context instanceof EditableContext)) {
      throw new OmeaException("Context is not editable");
    }
    id = (OmeaObjectId) exp.getResult(context, id);
    if(id == null) {
      throw new OmeaException("Target does not present");
    }
    ((EditableContext)context).getEditable(id).setAttribute(slot, value);
  }

  /**
   * Taken from the pool's declared attribute type, not from any actual value.
   */
  public Class getResultClass() {
    return exp.getResultPool().getAttributeClass(slot);
  }

  /**
   * With a plain OmeaId source the bare slot prints, for example "name". A Reference source on
   * "owner" gives "owner.name".
   */
  public String toString() {
    if(exp instanceof OmeaId) {
      return slot;
    } else {
      return exp.toString() + '.' + slot;
    }
  }

  /**
   * The whole chain is evaluated on one argument id, so the argument pool is the source's.
   */
  public OmeaPool getPool() {
    return exp.getPool();
  }
}
