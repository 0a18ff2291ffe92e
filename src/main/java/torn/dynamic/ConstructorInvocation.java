/*
 * Wraps a public constructor as a Function, so that invoking it with up to six arguments creates
 * an instance. The constructor is resolved lazily: each constructor records a class name, a
 * Constructor, or a class with argument types. The first call to any invoke method,
 * getParameterCount or getParameterTypes runs init, which looks up the constructor and obtains a
 * stub from StubManager. Later calls go through that stub, and a StubException becomes the result
 * of badArgsCount for the number of arguments given.
 */
package torn.dynamic;

import java.lang.reflect.Constructor;

import torn.util.Function;

public final class ConstructorInvocation extends Function {
  
  private String className;
  private Class clazz;
  private Class[] argumentTypes; 
  private int paramsCount;
  private Constructor constructor;
  private Stub stub = null;
  
  /**
   * Used when no argument types were given: the class must declare exactly one public constructor,
   * otherwise the lookup fails with an exception naming the class.
   */
  private static Constructor findConstructor(Class clazz) {
    Constructor[] constructors = clazz.getConstructors();
    if (constructors.length == 1) return constructors[0];
    if (constructors.length == 0) {
      throw new DynamicInvocationException("Class " + clazz.getName() + " has no public constructor");
    }
    else {
      throw new DynamicInvocationException("Class " + clazz.getName() + " has more than one constructor");
    }
  }
  
  private static Constructor findConstructor(Class clazz, Class[] argumentTypes) {
    try { 
      return clazz.getConstructor(argumentTypes);
    }
    catch (Exception ex) {
      throw new DynamicInvocationException("No constructor " + PackageUtils.describeConstructor(argumentTypes) + " found in class " + clazz.getName());
    }
  }
  
  public ConstructorInvocation(String className) {
    super(0);
    this.className = className;
  }
  
  public ConstructorInvocation(Constructor constructor) {
    super(0);
    this.constructor = constructor;
  }
  
  public ConstructorInvocation(Class clazz, Class[] argumentTypes) {
    super(0);
    this.clazz = clazz;
    this.argumentTypes = argumentTypes;
  }

  private void init() {
    // A Constructor passed in directly skips the lookup; otherwise the class is loaded by name if
    // it was not given.
    if (constructor == null) {
      try {
        if (clazz == null) clazz = Class.forName(className);
      } 
      catch (ClassNotFoundException ex) {
        throw new DynamicInvocationException("Class declaring the routine to be invoked not found : " + className);
      }
      if (argumentTypes != null) {
        constructor = findConstructor(clazz, argumentTypes);
        // Once the constructor is resolved the argument types are no longer needed; className is
        // likewise dropped at the end of init.
        argumentTypes = null;
      }
      else constructor = findConstructor(clazz);
    }
    paramsCount = constructor.getParameterTypes().length;    
    // Six is the widest invoke overload, so constructors with more parameters are rejected here.
    if (paramsCount > 6) throw new DynamicInvocationException("Maximum of 6 method parameters supported");  
    stub = StubManager.getStub(constructor, 3, null);
    className = null;
  }

  public Object invoke() {
    // A null stub means init has not yet run; the stub is assigned near the end of init, so a
    // failed lookup is retried on the next call.
    if (stub == null) init();
    try { return stub.invoke(); }
    catch (StubException ex) { return badArgsCount(0); }
  }
  
  public Object invoke(Object a0) {
    if (stub == null) init();
    try { return stub.invoke(a0); }
    catch (StubException ex) { return badArgsCount(1); }
  }
  
  public Object invoke(Object a0, Object a1) {
    if (stub == null) init();
    try { return stub.invoke(a0, a1); }
    catch (StubException ex) { return badArgsCount(2); }
  }

  public Object invoke(Object a0, Object a1, Object a2) {
    if (stub == null) init();
    try { return stub.invoke(a0, a1, a2); }
    catch (StubException ex) { return badArgsCount(3); }
  }
  
  public Object invoke(Object a0, Object a1, Object a2, Object a3) {
    if (stub == null) init();
    try { return stub.invoke(a0, a1, a2, a3); }
    catch (StubException ex) { return badArgsCount(4); }
  }
  
  public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4) {
    if (stub == null) init();
    try { return stub.invoke(a0, a1, a2, a3, a4); }
    catch (StubException ex) { return badArgsCount(5); }
  }
  
  public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4, Object a5) {
    if (stub == null) init();
    try { return stub.invoke(a0, a1, a2, a3, a4, a5); }
    catch (StubException ex) { return badArgsCount(6); }
  }

  public int getParameterCount() {
    if (stub == null) init();
    return paramsCount;
  }
  
  public Class[] getParameterTypes() {
    if (stub == null) init();
    return constructor.getParameterTypes();
  }
  
}
