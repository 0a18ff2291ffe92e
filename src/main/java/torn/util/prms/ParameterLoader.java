/*
 * Declares a set of parameter names and loads them into a shared map.
 */
package torn.util.prms;

import java.io.IOException;
import java.util.HashMap;

public interface ParameterLoader {
  
  boolean canAccessParameter(String parameter);
  
  void loadParameters(HashMap parameters) throws IOException;
}
