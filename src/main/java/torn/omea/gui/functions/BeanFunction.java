/*
 * Reads a value from an object by reflectively calling a public no-argument method looked up by
 * name. Class.getMethod also finds inherited public methods. The parameter space is the method's
 * declaring class, which can be a superclass of inputClass.
 */
package torn.omea.gui.functions;

import java.lang.reflect.Method;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Calls the named no-argument method and returns its result.
 */
public class BeanFunction<O, V> extends StaticFunction<O, V>
{
    private final Method method;

    private BeanFunction(Method method) throws RuntimeException {
        super(Spaces.javaClass(method.getDeclaringClass()));
        this.method = method;
    }

    public V getResult(O object) throws ResultUnavailableException {
        try {
            //noinspection unchecked
            return (V)method.invoke(object);
        } catch (Exception e) {
            // Any failure of the call is reported as NO_ACCESS, with the original exception kept
            // as the cause. This covers access errors, exceptions thrown by the method and wrong
            // target types.
            throw new ResultUnavailableException(ResultUnavailableException.Variant.NO_ACCESS, e);
        }
    }

    public BeanFunction(Class<O> inputClass, String functionName) {
        this(getMethod(inputClass, functionName));
    }

    private static <O> Method getMethod(Class<O> inputClass, String functionName) {
        try {
            return inputClass.getMethod(functionName);
        } catch (NoSuchMethodException e) {
            // A missing method makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
