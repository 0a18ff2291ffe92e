package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import torn.util.CollectionUtils;
import torn.util.Function;

/** Dynamic construction and inter-object communication.
  */
public class Dynamic {
  
  private Dynamic() {}
  
  private static DynamicInvocationException cannotInstantiate(Class aClass, Throwable nested) {
    return new DynamicInvocationException("Could not instantiate object of class " + aClass.getName(), nested);
  }
  
  /** Returns a constructor matching the given arguments
    * or throws NoSuchMethodException if there is no matching constructor.
    * This method is not designed to be very fast.
    */
  public static Constructor findMatchingConstructor(Class aClass, Object[] args) throws NoSuchMethodException {
    if (args == null) {  // no arguments
      return aClass.getConstructor(null);
    }
    int argsCount = args.length;
    Constructor[] constructors = PackageUtils.getConstructors(aClass);
    for (int i = constructors.length - 1; i >= 0; i--) {
      Constructor constructor = constructors[i];
      Class[] params = constructor.getParameterTypes();
      if (params.length == argsCount && checkActualArgs(params, args)) return constructor;
    }
    throw new NoSuchMethodException();
  }
  
  /** Checks if the arguments are of proper types.
    */
  private static boolean checkActualArgs(Class[] formalArgs, Object[] actualArgs) {
    for (int i = formalArgs.length - 1; i >= 0; i--) {
      Class formalArg = formalArgs[i];
      Object actualArg = actualArgs[i];
      if (formalArg.isPrimitive()) {
        // primitive parameters accept only non-null instances of their wrapper class
        if (actualArg == null || actualArg.getClass() != getWrapperClass(formalArg)) return false;
      }
      else if (actualArg != null && !formalArg.isInstance(actualArg)) return false;
    }
    return true;
  }    
  
  private static Class getWrapperClass(Class aClass) {
    if (aClass == int.class) return Integer.class;
    if (aClass == boolean.class) return Boolean.class;
    if (aClass == long.class) return Long.class;    
    if (aClass == short.class) return Short.class;    
    if (aClass == byte.class) return Byte.class;    
    if (aClass == char.class) return Character.class;    
    if (aClass == double.class) return Double.class;    
    if (aClass == float.class) return Float.class;
    throw new IllegalArgumentException();
  }
  
  public static Method findMatchingMethod(Class aClass, String methodName, Object[] args) throws NoSuchMethodException {
    if (args == null) {  // no arguments
      return aClass.getMethod(methodName, null);
    }
    int argsCount = args.length;
    Method[] methods = PackageUtils.getMethods(aClass);
    for (int i = PackageUtils.findLastMethod(methods, methodName); i >= 0; i--) {  
      Method method = methods[i];
      if (!method.getName().equals(methodName)) break;
      Class[] params = method.getParameterTypes();
      if (params.length == argsCount && checkActualArgs(params, args)) return method;    
    }
    throw new NoSuchMethodException();
  }
  
  /** Constructs an instance of class
    * given by java.lang.reflect.Constructor
    * with given arguments.
    */
  public static Object constructObject(Constructor constructor, Object[] args) throws DynamicInvocationException {
    try { return constructor.newInstance(args); }
    catch (ExceptionInInitializerError ex) { throw cannotInstantiate(constructor.getDeclaringClass(), ex); }        
    catch (InvocationTargetException ex) {
      ex.printStackTrace();
      throw cannotInstantiate(constructor.getDeclaringClass(), ex); 
    }
    catch (IllegalAccessException ex)      { throw cannotInstantiate(constructor.getDeclaringClass(), ex); } 
    catch (InstantiationException ex)      { throw cannotInstantiate(constructor.getDeclaringClass(), ex); } 
  }
  
  private static Constructor findConstructorForFactory(Class aClass, Object[] args) {
    try { return findMatchingConstructor(aClass, args); }
    catch (NoSuchMethodException ex) {
      throw new DynamicInvocationException("Cannot create a factory for class " + aClass.getName() + " : no appropriate constructor found", ex);
    }
  }
  
  private static Constructor findConstructorForInstantiation(Class aClass, Object[] args) {
    try { return findMatchingConstructor(aClass, args); }
    catch (NoSuchMethodException ex) {
      throw new DynamicInvocationException("Cannot instantiate class " + aClass.getName() + " :  no appropriate constructor found", ex);
    }
  }  

  /** Creates factory which constructs objects using given constructor
    * @see torn.dynamic.Dynamic#factory(java.lang.reflect.Constructor,java.lang.Object[])
    */
  public static Factory factory(final Constructor constructor) { return factory(constructor, (Object[])null); }
  
  public static Factory factory(final Constructor constructor, final Object arg) {
    return factory(constructor, new Object[] {arg});
  }
  
  /** Creates factory which constructs objects using given constructor
    * @param constructor constructor to be used
    * @param args        arguments to supply to constructor
    */
  public static Factory factory(final Constructor constructor, final Object[] args) {
    return new Factory() { public Object createObject() { return constructObject(constructor, args); }};
  }

  /** Creates factory which constructs objects of given class using default constructor
    * @see torn.dynamic.Dynamic#factory(java.lang.String,java.lang.Class,java.lang.Object[])
    */
  public static Factory factory(String className) { return factory(className, null, (Object[])null); }
  
  public static Factory factory(String className, Class shouldBeInstance) { return factory(className, shouldBeInstance, (Object[])null); }
  
  public static Factory factory(String className, Object[] args) { return factory(className, null, args); }
  
  public static Factory factory(final String className, final Class shouldBeInstance, final Object arg) { 
    return factory(className, shouldBeInstance, new Object[] {arg});
  }
  
  /** Creates factory which constructs objects 
    * @param className   name of class to be instantiated
    * @param shouldBeInstance   if specified (not null), resulting object type will be checked for this class  
    * @param args        arguments to supply to constructor
    */
  public static Factory factory(final String className,  final Class shouldBeInstance, final Object[] args) {
    return new Factory() {
      Constructor constructor = null;
      public Object createObject() {
        if (constructor == null) {
          synchronized (this) {
            try { 
              Class aClass = Class.forName(className);
              constructor = findConstructorForInstantiation(aClass, args);
            }
            catch (ClassNotFoundException ex) { throw new DynamicInvocationException("Class " + className + " not found", ex); }     
          }
        }
        Object obj = constructObject(constructor, args);
        if (shouldBeInstance != null && !shouldBeInstance.isInstance(obj)) 
          throw new DynamicInvocationException("Class " + className + " should be subclass of " + shouldBeInstance.getName()); 
        else return obj;
      } 
    };
  }
  
  public static Factory factory(final Function fun) {
    return new Factory() {
      public Object createObject() { return fun.invoke(); }
    };
  }

  public static Factory factory(final Function fun, final Object[] args) {
    return new Factory() {
      public Object createObject() { return fun.apply(args); }
    };
  }
  
  /** Creates lazy value using delayed function invocation.
    */
  public static LazyValue lazyValue(Function fun) {
    return new FunLazy(fun, null);
  }
  
  public static LazyValue lazyValue(Function fun, Object[] args) {
    return new FunLazy(fun, args);
  }
  
  static final class FunLazy implements LazyValue {

    Function fun;
    Object[] args;
    Object instance = null;
    
    FunLazy(Function fun, Object[] args) { 
      this.fun = fun; this.args = args;
    }
    
    public Object get() { 
      if (fun != null) synchronized(this) { if (fun != null) {
        instance = args == null ? fun.invoke() : fun.apply(args);
        fun = null; args = null;
      }}
      return instance;
    }     
  }
  
  public static Object instantiate(String className, Class shouldBeInstance) throws DynamicInvocationException { 
    return instantiate(className, shouldBeInstance, (Object[])null); 
  }
  
  public static Object instantiate(String className, Class shouldBeInstance, Object arg) throws DynamicInvocationException { 
    return instantiate(className, shouldBeInstance, new Object[] {arg}); 
  }
  
  /** @param className  Class to be instantiated
    * @param shouldBeInstance if not null, instantiated object should be instance 
    *  of <code>shouldBeInstance</code> class, see: {@link Class#isInstance}
    * @param args   arguments to be passed toa constructor
    */
  public static Object instantiate(String className, Class shouldBeInstance, Object[] args)
                                                   throws DynamicInvocationException {
    try {
      Class aClass = Class.forName(className); 
      Object obj = constructObject(findConstructorForInstantiation(aClass, args), args);
      if (shouldBeInstance != null && !shouldBeInstance.isInstance(obj)) 
        throw new DynamicInvocationException("Class " + className + " should be subclass of " + shouldBeInstance.getName()); 
      else return obj;
    }
    catch (ClassNotFoundException ex) {
      throw new DynamicInvocationException("Class " + className + " not found", ex);
    }
  }
  
  /** @param aClass  Class to be instantiated
    */
  public static Object instantiate(Class aClass) { return instantiate(aClass, (Object[])null); }
  
  public static Object instantiate(Class aClass, Object arg) { return instantiate(aClass, new Object[] {arg}); }


  /** @param aClass     Java class to be instantiated
    */
  public static Object instantiate(Class aClass, Object[] args) {
    Constructor constructor = findConstructorForInstantiation(aClass, args);
    return constructObject(constructor, args);
  }
  
  /******************************************************************************

    Creates factory which dynamicly creates objects 
   
   ******************************************************************************/
  
  public static Factory factory(Class aClass) { return factory(aClass, (Object[])null); }
  
  public static Factory factory(Class aClass, Object arg) { return factory(aClass, new Object[] {arg}); }
  
  public static Factory factory(final Class aClass, final Object[] args) {
    return new Factory() {
      Constructor constructor = null;
      public Object createObject() { 
        if (constructor == null)    
          constructor = findConstructorForInstantiation(aClass, args); 
        return constructObject(constructor, args);
      }
    };
  }
  
  /******************************************************************************

    Creates lazy value 
   
   ******************************************************************************/
  
  public static LazyValue lazyValue(Class aClass) {
    return lazyValue(aClass, (Object[])null);
  }
  
  public static LazyValue lazyValue(Class aClass, Object arg) {
    return arg == null ? lazyValue(aClass, (Object[])null) : lazyValue(aClass, new Object[] {arg});
  }
  
  public static LazyValue lazyValue(Class aClass, Object[] args) {
    return lazyValue(factory(aClass, args));
  }
  
  public static LazyValue lazyValue(String className) {
    return lazyValue(className, (Object[])null);
  }
  
  public static LazyValue lazyValue(String className, Object arg) {
    return arg == null ? lazyValue(className, (Object[])null) : lazyValue(className, new Object[] {arg});
  }
  
  public static LazyValue lazyValue(String className, Object[] args) {
    return lazyValue(factory(className, args));
  }
  
  /** Creates lazy value from given factory.
   */
  public static LazyValue lazyValue(Factory factory) {
    return new Lazy(factory);   
  }
  
  static final class Lazy implements LazyValue {
    
    Factory factory;

    Object instance = null;
    
    Lazy(Factory factory) { this.factory = factory; }
    
    public Object get() { 
      if (factory != null) synchronized(this) { if (factory != null) {
        instance = factory.createObject();
        factory = null;
      }}
      return instance;
    } 
    
  }
  
  /** Invokes method <code>name</code> of object using Java Reflection API.
    * @return <tt>null</tt> if invocation failed with exception, otherwise
    * the value returned by invoked method.  
    * Usefull to call some user-defined methods dynamicly (without knowing their exact signature).
    */
  public static Object tryInvoke(Object obj, String methodName) {
    try { return invoke(obj, methodName); } catch (DynamicInvocationException ex) { return null; }
  }

  public static Object tryInvoke(Object obj, String methodName, Object[] args) {
    try { return invoke(obj, methodName, args); } catch (DynamicInvocationException ex) { return null; }
  }

  /** Dynamic invocation with result class tried to match.
    * @param resultClass searched (expected) class or subclass of result object,
    * method returns null if null value or result object not an instance of expected class
    * @return <tt>null</tt>  if invocation failed with exception or <tt>non-null</tt> value returned by invoked method 
    * or expected result class is null and result is null
    */
  public static Object tryInvoke(Object obj, String methodName, Class resultClass) {
    try { 
      Object result = invoke(obj, methodName);
      if (resultClass == null || resultClass.isInstance(result)) return result;
      else return null;
    } 
    catch (DynamicInvocationException ex) { return null; }
  }
  
  /** Invokes method <code>methodName</code> of object <code>obj</code>
    * with empty argument list.
    */
  public static Object invoke(Object obj, String methodName) {
    return invoke(obj, methodName, null);
  }
  
  private static DynamicInvocationException badInvocation(String methodName, Exception ex) {
    return new DynamicInvocationException("Dynamicly invokation of method " + methodName + " failed : " + ex.getMessage(), ex);
  }
  
  /** Invokes method <code>methodName</code> of object <code>obj</code>
    * with given argument list.
    */
  public static Object invoke(Object obj, String methodName, Object[] args) {
    try { return findMatchingMethod(obj.getClass(), methodName, args).invoke(obj, args);  }
    catch (NoSuchMethodException ex)     { throw badInvocation(methodName, ex); }
    catch (InvocationTargetException ex) { throw badInvocation(methodName, ex); }
    catch (IllegalAccessException ex)    { throw badInvocation(methodName, ex); }
  } 

  /** Curries your functions!
    */
  public static Function curry(Function fun, Object[] args) {
    int newArgsCount = fun.getParameterCount() - args.length;
    if (newArgsCount < 0) throw new IllegalArgumentException("Too many arguments to curry the function");
    else if (newArgsCount == 0) return new CurriedFunction0(fun, args);
    else return new CurriedFunction(fun, args, newArgsCount);
  }
  
  final static class CurriedFunction0 extends Function {
    final Function fun;
    final Object[] curriedArgs;
    CurriedFunction0(Function fun, Object[] curriedArgs) { super(0); this.fun = fun; this.curriedArgs = (Object[])curriedArgs.clone(); }
    public Object invoke() { return fun.apply(curriedArgs); }
   }
  
  final static class CurriedFunction extends Function {
    final Function fun;
    final Object[] curriedArgs;
    final int argsCount;
    CurriedFunction(Function fun, Object[] curriedArgs, int argsCount) { super(argsCount); this.fun = fun; this.curriedArgs = (Object[])curriedArgs.clone(); this.argsCount = argsCount; }

    public Object invoke() { 
      if (argsCount != 0) return badArgsCount(0);
      else return fun.apply(curriedArgs); 
    }
    public Object invoke(Object arg0) { 
      if (argsCount != 1) return badArgsCount(1);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0})); 
    }
    public Object invoke(Object arg0, Object arg1) { 
      if (argsCount != 2) return badArgsCount(2);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0, arg1})); 
    }
    public Object invoke(Object arg0, Object arg1, Object arg2) { 
      if (argsCount != 3) return badArgsCount(3);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0, arg1, arg2}));
    }
    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3) { 
      if (argsCount != 4) return badArgsCount(4);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0, arg1, arg2, arg3})); 
    }
    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) { 
      if (argsCount != 5) return badArgsCount(5);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0, arg1, arg2, arg3, arg4})); 
    }
    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) { 
      if (argsCount != 6) return badArgsCount(6);
      else return fun.apply(CollectionUtils.join(curriedArgs, new Object[] {arg0, arg1, arg2, arg3, arg4, arg5})); 
    }
    public Object apply(Object[] args) {
      if (argsCount != args.length) return badArgsCount(6);
      else return fun.apply(CollectionUtils.join(curriedArgs, args)); 
    }
  }
  
  /** Creates runnable invoking given function when run. 
    */
  public static Runnable runnable(final Function fun) {
    return new Runnable() { public void run() { fun.invoke(); }};
  }
  
  /** Creates runnable applying a function when run. 
    */
  public static Runnable runnable(final Function fun, final Object[] args) {
    return new Runnable() { public void run() { fun.apply(args); }};
  }  
}
