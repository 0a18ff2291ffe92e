/*
 * Serializable outcome labelled with a request id, source and destination, where one result field
 * holds either the value or, on failure, the exception.
 */
package torn.netobjects;

import java.io.Serializable;

/**
 * Response
 */

public class Response implements Serializable {
   protected final Object id;
   protected final boolean successful;
   protected final Object result;
   protected final String src;
   protected final String dest;

   public Response(Object requestId, boolean wasSuccessful, Object result, String source, String destination) {
      id = requestId;
      successful = wasSuccessful;
      this.result = result;
      this.src = source;
      this.dest = destination;
   }

   public Object getRequestId() {
      return id;
   }

   public boolean wasSuccessful() {
      return successful;
   }

   public Object getResult() {
      return result;
   }

   public String getSource() {
      return src;
   }

   public String getDestination() {
      return dest;
   }

   /**
    * A successful response yields null; a failed one casts its result, so a non-Exception result
    * throws ClassCastException here.
    */
   public Exception getException() {
      return successful ? null : (Exception) result;
   }
}
