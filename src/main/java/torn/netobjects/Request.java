/*
 * Serializable holder for a query and its parameters, tagged with an id, source and destination;
 * every field is set once by the constructor and only read afterwards.
 */
package torn.netobjects;

import java.io.Serializable;

public class Request implements Serializable {
   protected final Object id;
   protected final String query;
   protected final Object[] params;
   protected final String src;
   protected final String dest;

   public Request(Object id, String query, Object[] parameters, String source, String destination) {
      this.id = id;
      this.query = query;
      this.params = parameters;
      this.src = source;
      this.dest = destination;
   }

   public Object getId() {
      return id;
   }

   public String getQuery() {
      return query;
   }

   /**
    * Returns the constructor's array itself, not a copy.
    */
   public Object[] getParameters() {
      return params;
   }

   public String getSource() {
      return src;
   }

   public String getDestination() {
      return dest;
   }
}
