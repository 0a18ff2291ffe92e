package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 * A context which represents one transaction on the database.
 */
public interface IsolatedContext
  {
  Object getTransactionId();

  QueryResult select(Query query);

  /**
   * Get an instance of OmeaObject.
   */
  OmeaObject get(OmeaObjectId objectId) throws OmeaException;

  OmeaObject get(OmeaObjectId objectId, boolean required) throws OmeaException;

  /**
   * Updates instances in the database but do not commit them.
   */
  void updateObjects(Collection<OmeaObjectId> toUpdate)
          throws OmeaException;

  /**
   * @param hintQuery can be used to initialize object's fields
   */
  OmeaObject buildTransitoryObject(Query hintQuery)
          throws OmeaException;

  /**
   * Store data in the Omea database and revoke the context.
   */
  TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException;

  /**
   * Rollback only changes that has been made, close the context.
   */
  void rollbackAndClose() throws OmeaException;

  } // interface IsolatedContext
