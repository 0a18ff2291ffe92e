/*
 * Maps an object through source, then applies each element function to that intermediate value and
 * joins their results into one string. The parameter space is source's. The constructor registers
 * no listeners on source or the elements.
 */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

/**
 *  Concatenates result strings of all argument functions.
 */
public class Concatention extends StaticFunction
{
    private final ObjectFunctionModel source;
    private final ObjectFunctionModel[] elements;

    public Concatention(ObjectFunctionModel source, ObjectFunctionModel... elements) {
        super(source.getParameterSpace());

        this.source = source;
        this.elements = elements;
    }

    public Object getResult(Object object) throws ResultUnavailableException {
        Object root = source.getResult(object);

        StringBuffer buffer = new StringBuffer(128);

        for (ObjectFunctionModel element : elements) {
            // Elements receive the source's result, not the original object.
            Object value = element.getResult(root);

            // Null results are skipped. For example, results "a", null and "b" give "ab", and no
            // elements at all gives "".
            if (value != null)
                buffer.append(value);
        }

        return buffer.toString();
    }
}
