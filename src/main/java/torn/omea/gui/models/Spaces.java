package torn.omea.gui.models;

import java.util.HashMap;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;

/**
 * This class supports static methods for creating object spaces.
 */
public class Spaces
{
  /**
   * All objects within any null or non-null value are within this space.
   */
  public final static ObjectSpace anything = new ObjectSpace()
  {
    public boolean isValid(Object object)
    {
      return true;
    }

    public Class commonClass()
    {
      return Object.class;
    }
  };

  /**
   * Only non-null objects within this space.
   */
  public final static ObjectSpace existing = new ObjectSpace()
  {
    public boolean isValid(Object object)
    {
      return object != null;
    }

    public Class commonClass()
    {
      return Object.class;
    }
  };

  /**
   * Only null object is within this space.
   */
  public final static ObjectSpace onlyNull = new ObjectSpace()
  {
    public boolean isValid(Object object)
    {
      return object == null;
    }

    public Class commonClass()
    {
      return Object.class;
    }
  };

  /**
   * Creates a space where only unique object is within.
   * @param pattern - pattern object.
   * @return - new object space.
   */
  public static ObjectSpace singleton(final Object pattern)
  {
    return new ObjectSpace()
    {
      public boolean isValid(Object object)
      {
        // A null pattern admits only null, with Object as its common class.
        return pattern == null ? object == null : pattern.equals(object);
      }

      public Class commonClass()
      {
        return pattern == null ? Object.class : pattern.getClass();
      }
    };
  }

  private final static HashMap<Class, ObjectSpace> cacheJavaClassSpace = new HashMap<>();

  /**
   * Returns a cached space of all instances of the given class.
   *
   * @param clazz class of the objects within the space
   * @return object space for the class
   */
  public static ObjectSpace javaClass(final Class clazz)
  {
    // Entries are never removed, so each class maps to one space instance for good.
    ObjectSpace space = cacheJavaClassSpace.get(clazz);
    if(space == null){
      space = new ObjectSpace()
      {
        public boolean isValid(Object object)
        {
          return clazz.isInstance(object);
        }

        public Class commonClass()
        {
          return clazz;
        }
      };
      cacheJavaClassSpace.put(clazz, space);
    }
    return space;
  }

  private final static HashMap<OmeaPool, OmeaPoolSpace> cacheOmeaPoolSpace = new HashMap<>();

  public static ObjectSpace omeaPool(OmeaPool pool)
  {
    // Each pool, by equals and hashCode, gets one shared space instance.
    OmeaPoolSpace space = cacheOmeaPoolSpace.get(pool);
    if(space == null){
      space = new OmeaPoolSpace(pool);
      cacheOmeaPoolSpace.put(pool, space);
    }
    return space;
  }

  /**
   * Returns object space for Strings (i.e. java.lang.String class).
   *
   * @see #javaClass
   */
  public static ObjectSpace string()
  {
    return javaClass(String.class);
  }

  public static ObjectSpace union(final ObjectSpace ... spaces)
  {
    return new ObjectSpace()
    {
      public boolean isValid(Object object)
      {
        // Accepts an object if any member space does, so an empty union accepts nothing.
        for(ObjectSpace space : spaces)
          if(space.isValid(object)) return true;
        return false;
      }

      private Class topClass = null;

      public Class commonClass()
      {
        // Computed once and reused; with no spaces the result stays null and is recomputed on
        // every call.
        if(topClass == null){
          for(ObjectSpace space : spaces){
            if(topClass == null) topClass = space.commonClass();
            // Widen to the nearest superclass that also covers this space's class, e.g. Integer
            // and Long spaces give Number; an interface has no superclass and falls back to
            // Object.
            while(topClass != Object.class && !topClass.isAssignableFrom(space.commonClass()))
              topClass = topClass.getSuperclass() == null ? Object.class : topClass.getSuperclass();
          }
        }
        return topClass;
      }
    };
  }
}
