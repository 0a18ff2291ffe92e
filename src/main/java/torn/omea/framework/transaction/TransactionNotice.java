package torn.omea.framework.transaction;

import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;

/**
 * List of instances that has been changed during a transaction at the Omea repository.
 * 
 * <p>TODO Description of object references!
 */
public interface TransactionNotice
  {
  // TODO Implement Serializable

  Object getTransactionId();

  Set<OmeaObjectId> getCreatedObjects();

  Set<OmeaObjectId> getChangedObjects();

  Set<OmeaObjectId> getDeletedObjects();

  } // interface TransactionNotice
