/*
 * Builds ParameterLoader objects from a description table whose rows are {name, value class or
 * null, default value or REQUIRED}, reading values from applet parameters, system properties or a
 * properties resource on the class path. Every loader shares one loading loop: prepare the source,
 * fetch each named raw value, substitute the default when it is absent (or fail when it is
 * REQUIRED), convert present values to String, Boolean or Integer, and put the result into the
 * caller's map. The properties-file loader reads its file in prepare and can reject keys the table
 * does not declare.
 */
package torn.util.prms;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class ParameterLoaders {
  
  /**
   * Sentinel placed in a row's default slot; it is compared by reference, so a row must hold this
   * exact object to be treated as required.
   */
  public static final Object REQUIRED = "REQUIRED";
  
  // ========================================================================================
  
  public ParameterLoaders() {
  }
  
  // ========================================================================================
  
  private static Object concludeParameterValue(String parameter, 
                                               Object value, 
                                               Class valueClass)
  {
    // Converts a present raw value to valueClass through its toString form; value is never null
    // here because loadParameters handles absence first.
    String strValue = value.toString();
    
    if (valueClass == String.class)
      return strValue;
    else if (valueClass == Boolean.class) {
      // Booleans accept only YES or NO in any case, so "true" falls through to the
      // InvalidParameterException below.
      if (strValue.equalsIgnoreCase("YES"))
        return Boolean.TRUE;
      else if (strValue.equalsIgnoreCase("NO"))
        return Boolean.FALSE;
    }
    else if (valueClass == Integer.class) {
      try {
        // For example "42" becomes 42, while "4.2" or "" throws NumberFormatException, which is
        // swallowed so control reaches the type error below.
        return new Integer(strValue);
      }
      catch (NumberFormatException ex) {
      }
    }
    else
      throw new RuntimeException("Parameter class not supported"
                                 + " : " + valueClass.getName());
    
    // Reached only when a Boolean or Integer conversion failed; any class other than String,
    // Boolean or Integer has already thrown a plain RuntimeException.
    throw new InvalidParameterException("Parameter is of wrong type"
                                        + " : " + parameter 
                                        + ", should be " + valueClass.getName());
  }
  
  /**
   * Returns some property key that matches no row name, or null when every key is declared; which
   * key is returned when several are undeclared depends on the Properties enumeration order.
   */
  private static Object findForExtraParameter(Object[][] parameterDescriptions,
                                              Properties properties)
  {
    Enumeration keys = properties.keys();
    
    // The labelled continue moves on to the next key as soon as a row matches it, so only
    // unmatched keys reach the return.
    main: while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      for (int i = 0; i < parameterDescriptions.length; i++) {
        if (key.equals(parameterDescriptions[i][0]))
          continue main;
      }
      return key;
    }
    
    return null;
  }
  
  // ========================================================================================
  
  private static abstract class AbstractLoader 
    implements ParameterLoader 
  {
    /**
     * Rows are read by index: [0] the name as a String, [1] a Class or null, [2] the default or
     * REQUIRED.
     */
    protected final Object[][] parameterDescriptions;
    
    AbstractLoader(Object[][] parameterDescriptions) {
      this.parameterDescriptions = parameterDescriptions;
    }
    
    /**
     * Linear scan over row names; Parameters uses this to pick the loader that should load a
     * requested name.
     */
    public boolean canAccessParameter(String parameter) {
      for (int i = 0; i < parameterDescriptions.length; i++) {
        if (parameter.equals(parameterDescriptions[i][0]))
          return true;
      }
      return false;
    }
    
    public void loadParameters(HashMap parameters) throws IOException {
      // Must run before any getParameter call; the properties-file loader fills its Properties
      // here, and without it getParameter would dereference null.
      prepare();
      
      for (int i = 0; i < parameterDescriptions.length; i++) {
        Object[] paramInfo = parameterDescriptions[i];
        String name = (String) paramInfo[0];
        Object value = getParameter(name);
        
        // Null means the source has no value for this name.
        if (value == null) {
          Object defaultValue = paramInfo[2];
          if (defaultValue == REQUIRED)
            throw new MissingParameterException("Required parameter is missing"
                                                + " : " + name);
          // Defaults are stored as given and are not passed through the class conversion, so a
          // default must already have the declared type, or be null.
          value = defaultValue;
        }
        else {
          Class valueClass = (Class) paramInfo[1];
          // A null class stores the raw source value unconverted.
          if (valueClass != null)
            value = concludeParameterValue(name, value, valueClass);
        }
        
        // Entries are put one at a time, so if a later row throws, the rows before it stay in the
        // map.
        parameters.put(name, value);
      }
    }
    
    protected void prepare() throws IOException {
    }
    
    protected abstract Object getParameter(String parameter);
  }
  
  // ========================================================================================
  
  public static ParameterLoader appletParameterLoader(Object[][] parameterDescriptions,
                                                      final Applet applet)
  {
    return new AbstractLoader(parameterDescriptions) {
      protected Object getParameter(String parameter) {
        // Applet.getParameter yields null for a name the applet was not given, which triggers the
        // default.
        return applet.getParameter(parameter);
      }
    };
  }
  
  public static ParameterLoader systemParameterLoader(Object[][] parameterDescriptions) {
    return new AbstractLoader(parameterDescriptions) {
      protected Object getParameter(String parameter) {
        // The system property is read at load time, not when the loader is created.
        return System.getProperty(parameter);
      }
    };
  }
  
  public static ParameterLoader propertiesFileParameterLoader(Object[][] parameterDescriptions,
                                                              final ClassLoader cl,
                                                              final String fileName,
                                                              final boolean allowExtraParameters) 
  {
    return new AbstractLoader(parameterDescriptions) {
      // Null until prepare runs.
      Properties properties;
      
      public void prepare() throws IOException {
        // Looked up as a class-loader resource, so fileName is a resource path rather than a
        // file-system path.
        URL resource = cl.getResource(fileName);
        if (resource == null)
          throw new IOException("Parameter file does not exist : " + fileName);
        
        InputStream in = new BufferedInputStream(resource.openStream());
        try {
          properties = new Properties();
          properties.load(in);
        }
        finally {
          // The stream is closed even when Properties.load fails.
          in.close();
        }
        
        if (!allowExtraParameters) {
          // Runs only after the whole file is loaded, so an undeclared key fails the load before
          // any value is put into the map.
          Object extraParameter = findForExtraParameter(this.parameterDescriptions, properties);
          if (extraParameter != null)
            throw new RuntimeException("Extra parameter found in file " + fileName
                                       + " : " + extraParameter);
        }
      }
      
      protected Object getParameter(String parameter) {
        // Keys absent from the file give null, so the row's default or REQUIRED check applies.
        return properties.getProperty(parameter);
      }
    };
  }
}
