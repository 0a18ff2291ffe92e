/*
 * Holds one process-wide map of parameter values that is filled lazily by registered loaders.
 * Loaders wait in a list until a name they declare is first requested; the search runs from the
 * most recently registered loader backward, and the first match loads all of its parameters into
 * the map and leaves the list. Later requests for any name it loaded are answered from the map.
 * The typed getters cast the stored value and turn wrong types or nulls into
 * BadParameterRequestException.
 */
package torn.util.prms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Parameters {
  
  /**
   * Maps names to converted values; a value may be null when its default is null.
   */
  private static final HashMap parameters = new HashMap(101);
  
  public static Object getParameter(String name) {
    // containsKey rather than a null check, so a loaded null value is returned without consulting
    // the loaders again.
    if (parameters.containsKey(name))
      return parameters.get(name);
    
    if (waitingLoaders == null)
      throw new BadParameterRequestException("Invalid parameter requested : " + name);
    
    // Searching backward means that when loaders A then B both declare "port", B is asked first
    // and supplies the value.
    for (int i = waitingLoaders.size() - 1; i >= 0; i--) {
      ParameterLoader loader = (ParameterLoader) waitingLoaders.get(i);
      if (loader.canAccessParameter(name)) {
        try {
          loader.loadParameters(parameters);
          // Removed only after a successful load; if loadParameters throws, the loader stays
          // waiting and a later request retries it.
          waitingLoaders.remove(i);
          if (waitingLoaders.isEmpty())
            waitingLoaders = null;
        }
        catch (IOException ex) {
          throw new RuntimeException("Error loading parameter " + name 
                                     + " : " + ex.getMessage());
        }
        // May be null when the parameter fell back to a null default.
        return parameters.get(name);
      }
    }
    
    throw new BadParameterRequestException("Invalid parameter requested : " + name);
  }
  
  public static String getStringParameter(String name) {
    try {
      // A null value passes the cast and is returned as null.
      return (String) getParameter(name);
    }
    catch (ClassCastException ex) {
      throw new BadParameterRequestException("Parameter is not a string"
                                             + " : " + name);
    }
  }
  
  public static int getIntParameter(String name) {
    try {
      Integer value = (Integer) getParameter(name);
      // A null Integer cannot be unboxed, so it is reported instead of causing a
      // NullPointerException.
      if (value == null)
        throw new BadParameterRequestException("Parameter is null and cannot be retrieved"
                                               + " as an int : " + name);
      return value.intValue();
    }
    catch (ClassCastException ex) {
      throw new BadParameterRequestException("Parameter is not an integer"
                                             + " : " + name);
    }
  }
  
  public static boolean getBooleanParameter(String name) {
    try {
      Boolean value = (Boolean) getParameter(name);
      if (value == null)
        throw new BadParameterRequestException("Parameter is null and cannot be retrieved"
                                               + " as a boolean : " + name);
      return value.booleanValue();
    }
    catch (ClassCastException ex) {
      throw new BadParameterRequestException("Parameter is not a boolean"
                                             + " : " + name);
    }
  }
  
  /**
   * Null both before the first registration and after the last waiting loader has loaded.
   */
  private static ArrayList waitingLoaders = null;
  
  /**
   * Registering only queues the loader; nothing is read until a name it declares is requested.
   */
  public static void registerParameterLoader(ParameterLoader loader) {
    if (waitingLoaders == null)
      waitingLoaders = new ArrayList();
    
    waitingLoaders.add(loader);
  }
}
