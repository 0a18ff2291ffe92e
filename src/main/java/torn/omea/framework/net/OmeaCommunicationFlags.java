/*
 * Defines string tokens that mark messages about context state, confirmations, object requests and
 * transaction steps; the grouping comments separate plain requests from request-response
 * exchanges. Each is typed as Object but holds a String equal to its own name, so comparing tokens
 * with equals works.
 */
package torn.omea.framework.net;

public interface OmeaCommunicationFlags {
  static final Object CONTEXT_OPENED = "CONTEXT_OPENED";
  static final Object CONTEXT_CLOSED = "CONTEXT_CLOSED";
  static final Object IS_CONTEXT_OPEN = "IS_CONTEXT_OPEN";

  static final Object CONFIRMATION = "CONFIRMATION";

  // request
  static final Object GET_BY_ID = "GET_BY_ID";
  static final Object GET_BY_ID_IF_EXISTS = "GET_BY_ID_IF_EXISTS";
  static final Object GET_BY_QUERY = "GET_BY_QUERY";
  static final Object GET_CREATABLE = "GET_CREATABLE";

  // request-response
  static final Object CREATE_TRANSACTION = "CREATE_TRANSACTION";
  static final Object UPDATE_OBJECTS = "UPDATE_OBJECTS";
  static final Object COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
  static final Object ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";
}
