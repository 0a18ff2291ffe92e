/*
 * Serves an Omea context to remote callers over a Server. handleCall routes each call either into
 * a transaction session or to defaultHandle for one-off lookups. Replies go back through Call.say,
 * and that includes exceptions raised by the context. The agent registers itself as a context
 * listener when it is built. Committed transaction notices and open/close events are then pushed
 * to clients through server.dispatchMessage, with commit notices filtered by the BroadcastHandler
 * chosen at construction.
 */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.BroadcastHandler;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.TimePeriod;
import torn.omea.net.User;

public class OmeaServiceAgent implements ServiceAgent, ContextListener, OmeaCommunicationFlags {
  /**
   * Listen timeout used only while waiting for a client to acknowledge a commit notice; the
   * connection's previous timeout is restored afterwards.
   */
  private final TimePeriod DELIVER_CONFIRMATION = new TimePeriod(60*1000);

  private final Server server;
  private final String service;
  private final OmeaContext context;
  private final BroadcastHandler broadcast;

  public OmeaServiceAgent(OmeaContext context, Server server, String service) {
    // With a plain context, commit notices are broadcast using CallCases.ALL.
    this(context,server,service,CallCases.ALL);
  }

  public OmeaServiceAgent(SecureContext context, Server server, String service) {
    this(context,server,service,createHandlerForSecureContext(context));
  }

  /**
   * Each recipient is checked separately. The server user is set first (null for anonymous) so
   * shouldDispatchNotification judges the notice for that recipient. Messages that are not
   * TransactionNotice are never sent through this handler.
   */
  private static final BroadcastHandler createHandlerForSecureContext(final SecureContext context) {
    return new BroadcastHandler() {
      public boolean sendToAnonymous(Object message) {
        ServerUtils.setUser(null);
        if (message instanceof TransactionNotice) {
          return context.shouldDispatchNotification((TransactionNotice)message);
        } else return false;
      }
      public boolean sendToUser(User user, Object message) {
        ServerUtils.setUser(user);
        if (message instanceof TransactionNotice) {
          return context.shouldDispatchNotification((TransactionNotice)message);
        } else return false;
      }
    };
  }

  public OmeaServiceAgent(OmeaContext context, Server server, String service, BroadcastHandler broadcast) {
    this.server = server;
    this.service = service;
    this.context = context;
    this.broadcast = broadcast;
    // This registration is what makes transactionCommited, contextOpened and contextClosed run.
    context.addContextListener(this);
  }

  public OmeaContext getContext() {
    return context;
  }

  /**
   * Expects either the IS_CONTEXT_OPEN marker or an Object[] of {type, payload} with an optional
   * third element. Context errors become the reply instead of being thrown; only an unknown type
   * raises OmeaIOException.
   */
  private void defaultHandle(Object data, Call connection) throws OmeaIOException {
    if(IS_CONTEXT_OPEN.equals(data)) {
      connection.say(context.isOpen());
      return;
    }

    Object type = ((Object[]) data)[0];
    Object object = ((Object[]) data)[1];

    if(GET_BY_ID.equals(type)) {
      OmeaObject o;
      try {
        o = context.get((OmeaObjectId) object);
      } catch(OmeaException e) {
        connection.say(e);
        return;
      }
      connection.say(o);
    } else if(GET_BY_ID_IF_EXISTS.equals(type)) {
      OmeaObject o;
      try {
        o = context.get((OmeaObjectId) object,false);
      } catch(OmeaException e) {
        connection.say(e);
        return;
      }
      connection.say(o);
    } else if(GET_BY_QUERY.equals(type)) {
      ArrayList objects;
      try {
        // The optional third element caps the result size. For example, {GET_BY_QUERY, q, 50}
        // calls select(q, 50), while a two-element array calls select(q).
        Integer maxAllowed =
                ((Object[]) data).length == 3 ? (Integer) ((Object[]) data)[2] : null;
        QueryResult result = maxAllowed != null ? context.select((Query) object, maxAllowed) : context.select((Query) object);
        // The result is drained fully before replying, so the client receives a complete
        // OmeaObject[] rather than a cursor.
        objects = new ArrayList();
        while (result.hasNext()) objects.add(result.next());
      } catch(OmeaException e) {
        connection.say(e);
        return;
      }
      connection.say(objects.toArray(new OmeaObject[objects.size()]));
    } else {
      throw new OmeaIOException("Unknown request type: " + type);
    }
  }

  /**
   * CREATE_TRANSACTION opens a session: the transaction id is replied, then further requests are
   * read on the same connection until a commit or rollback ends the call. Any other data is
   * handled once by defaultHandle.
   */
  public void handleCall(Object data, Call connection) throws OmeaIOException {
    if(CREATE_TRANSACTION.equals(data)) {
      IsolatedContext t;
      try {
        t = context.createTransaction();
      } catch(OmeaException e) {
        connection.say(e);
        return;
      }
      connection.say(t.getTransactionId());

      while (true) {
        data = connection.listenTo();
        if(COMMIT_TRANSACTION.equals(data)) {
          TransactionNoticeDeliverConfirmation tn;
          try {
            tn = t.commitAndClose();
          } catch(OmeaException e) {
            connection.say(e);
            // A failed commit only reports the error; the session stays open so the client can
            // retry or roll back.
            continue;
          }

          // The committing client receives the notice and must confirm it within
          // DELIVER_CONFIRMATION. The nested finally blocks restore the timeout and call
          // confirmNoticeDelivered even if listening fails.
          try {
            connection.say(tn.getNotice());
            TimePeriod timeoutBefore = connection.getListenTimeout();
            try {
              connection.setListenTimeout(DELIVER_CONFIRMATION);
              CallParts.listenForConfirmation(connection);
            } finally {
              connection.setListenTimeout(timeoutBefore);
            }
          } finally {
            tn.confirmNoticeDelivered();
          }

          return;
        } else if(ROLLBACK_TRANSACTION.equals(data)) {
          try {
            t.rollbackAndClose();
          } catch(Exception e) {
            connection.say(e);
            // As with commit, a failed rollback keeps the session loop running.
            continue;
          }
          connection.say(CONFIRMATION);
          return;
        } else {
          if (!(data instanceof Object[])) {
            System.err.println(data);
          }
          Object type = ((Object[]) data)[0];
          Object object = ((Object[]) data)[1];
          // Queries and lookups here go through the transaction t, not the shared context. Request
          // types not matched here fall to defaultHandle, which reads the shared context.
          if(GET_BY_QUERY.equals(type)) {
            ArrayList objects;
            try {
              QueryResult result = t.select((Query) object);
              objects = new ArrayList();
              while (result.hasNext()) objects.add(result.next());
            } catch(OmeaException e) {
              connection.say(e);
              continue;
            }
            connection.say(objects.toArray(new OmeaObject[objects.size()]));
          } else if(GET_BY_ID.equals(type)) {
            OmeaObject o;
            try {
              o = t.get((OmeaObjectId) object);
            } catch(OmeaException e) {
              connection.say(e);
              continue;
            }
            connection.say(o);
          } else if(GET_BY_ID_IF_EXISTS.equals(type)) {
            OmeaObject o;
            try {
              o = t.get((OmeaObjectId) object,false);
            } catch(OmeaException e) {
              connection.say(e);
              continue;
            }
            connection.say(o);
          } else if(UPDATE_OBJECTS.equals(type)) {
            assert t != null;
            try {
              t.updateObjects((Collection) object);
            } catch(OmeaException e) {
              connection.say(e);
              continue;
            }
            connection.say(CONFIRMATION);
          } else if(GET_CREATABLE.equals(type)) {
            assert t != null;
            try {
              // Replies with a transitory object built by the transaction from the query.
              connection.say(t.buildTransitoryObject((Query)object));
            } catch(OmeaException e) {
              connection.say(e);
            }
          } else {
            defaultHandle(data,connection);
          }
        }
      }
    }

    // Reached only for data other than CREATE_TRANSACTION, since the session loop ends with a
    // return.
    defaultHandle(data,connection);
  }

  /**
   * Both hooks do nothing; delivery relies on server.dispatchMessage and the broadcast handler.
   */
  public void removeNotificationListener(User user) {
  }

  public void addNotificationListener(User user) {
  }

  public void transactionCommited(TransactionNotice t) {
    // Each committed notice is offered to clients of this service, and the broadcast handler
    // decides who receives it.
    server.dispatchMessage(service, t, broadcast);
  }

  public void contextOpened() {
    // Open and close events use CallCases.ALL whatever handler was configured.
    server.dispatchMessage(service, CONTEXT_OPENED, CallCases.ALL);
  }

  public void contextClosed() {
    server.dispatchMessage(service, CONTEXT_CLOSED, CallCases.ALL);
  }
}
