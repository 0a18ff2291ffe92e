/*
 * Sends each object to the first argument function whose parameter space accepts it, forming a
 * function over the union of their spaces. The constructor subscribes this object to each
 * function's changes and merges their transfers. Changes are re-broadcast through the support in
 * DynamicFunction.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Uses all argument functions as needed, each function has to have distinct parameter space
 */
public class CompoundFunction<X, Y> extends DynamicFunction<X, Y>
{
    private final ObjectFunctionModel<? super X, ? extends Y>[] functions;
    private ObjectSpace parameterSpace;

    public CompoundFunction(ObjectFunctionModel<? super X, ? extends Y>... functions)
    {
        this.functions = functions;
        for (ObjectFunctionModel<? super X,? extends Y> function : functions)
        {
            function.addObjectChangesListener(this);
            useAnotherTransfers(function);
        }
    }


    /**
     * The union is computed on the first call and cached, so later changes to the argument spaces
     * are not picked up.
     */
    public ObjectSpace getParameterSpace()
    {
        ObjectSpace[] spaces = new ObjectSpace[functions.length];
        
        for (int i = 0, l = functions.length; i < l; i++)
            spaces[i] = functions[i].getParameterSpace();

        if (parameterSpace == null)
            parameterSpace = Spaces.union(spaces);
        return parameterSpace;
    }

    public Y getResult(X object) throws ResultUnavailableException
    {
        for (ObjectFunctionModel<? super X, ? extends Y> functionModel : functions) {
            // Functions are tried in argument order, so if spaces overlapped the earlier function
            // would win.
            if (functionModel.getParameterSpace().isValid(object))
                return functionModel.getResult(object);
        }

        // An object outside every space fails with an unchecked RuntimeException, not a
        // ResultUnavailableException.
        throw new RuntimeException("Cannot handle object: " + object);
    }
}
