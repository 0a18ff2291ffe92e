/*
 * Carries the outcome of one transaction: an identifier plus the sets of object ids created,
 * changed and deleted. All four values come in through the constructor and are never reassigned,
 * so each getter returns exactly the reference it was given. Serializable lets a notice cross a
 * serialization boundary.
 */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;

public class DefaultTransactionNotice implements TransactionNotice, Serializable
  {
  /**
   * The fixed serial version keeps previously serialized notices readable after recompiling, as
   * long as the fields stay compatible.
   */
  private static final long serialVersionUID = -1089924377127865706L;

  private final Object id;

  private final Set<OmeaObjectId> changed;
  private final Set<OmeaObjectId> deleted;
  private final Set<OmeaObjectId> created;



  /**
   * Arguments arrive as created, changed, deleted, unlike the field order. The sets are stored as
   * given, with no copy or null check, so later changes by the caller show through the getters.
   */
  public DefaultTransactionNotice(final Object id,
                                  final Set<OmeaObjectId> created,
                                  final Set<OmeaObjectId> changed,
                                  final Set<OmeaObjectId> deleted)
    {
    this.created = created;
    this.changed = changed;
    this.deleted = deleted;
    this.id = id;
    } // constructor



  @Override
  public Object getTransactionId()
    {
    return this.id;
    }



  @Override
  public Set<OmeaObjectId> getDeletedObjects()
    {
    return this.deleted;
    }



  @Override
  public Set<OmeaObjectId> getCreatedObjects()
    {
    return this.created;
    }



  @Override
  public Set<OmeaObjectId> getChangedObjects()
    {
    return this.changed;
    }

  } // class DefaultTransactionNotice
