package torn.util;

import java.lang.reflect.Method;
import java.util.EventObject;

import torn.dynamic.DynamicInvocationException;
import torn.dynamic.MethodInvocation;

/**
 * A common superclass for generic listeners.
 * GenericListener class wraps a specified method of a specified object as a
 * listener implementation. The wrapped method should have no parameters or one
 * parameter of type <tt>EventObject</tt>.
 */
class GenericListener
{

  /**
   * An object the listener invokes the method in.
   */
  private Object invocationTarget;

  /**
   * A name of the method it invokes. Method is searched dynamically.
   */
  private String methodName;

  /**
   * A cached method invocation object.
   */
  private MethodInvocation invocation;


  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericListener(Object invocationTarget, String methodName)
  {
    this.invocationTarget = invocationTarget;
    this.methodName = methodName;
  }

  /**
   * Find invoker method, first with no parameters, then with an argument for an event.
   */
  private Method findInvokerMethod()
  {
    Class targetClass = invocationTarget.getClass();

    try
    {
      return targetClass.getMethod(methodName, (Class[]) null);
    }
    catch (NoSuchMethodException noParam)
    {
      try
      {
        return targetClass.getMethod(methodName, new Class[] { EventObject.class });
      }
      catch (NoSuchMethodException anyParam)
      {
        throw new DynamicInvocationException("Could not create invoker " + methodName + " for class " + invocationTarget.getClass().getName() + " - no appropriate method found");
      }
    }
  }

  /**
   * Invoke method of target object with or without an event argument.
   */
  protected final void invoke(EventObject e)
  {
    if (invocation == null)
    {
      invocation = new MethodInvocation(invocationTarget, findInvokerMethod());
    }
    if (invocation.getParameterCount() == 0)
      invocation.invoke();
    else
      invocation.invoke(e);
  }

}
