/*
 * Builds a dot-separated string from the values gathered by RecursiveFunction's walk. Each new
 * value is placed in front of those already collected, and the buffer is turned into a String at
 * the end.
 */
package torn.omea.gui.functions;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;

public class PathFunction extends RecursiveFunction {
    public PathFunction(OmeaIdFunction source, Reference directory, Attribute parentDirectory) {
        super(source, directory, parentDirectory);
    }

    @Override
    protected Object createAgregator() {
        return new StringBuffer(128);
    }

    @Override
    protected Object agregateObject(Object aggregator, Object value) {
        StringBuffer buffer = ((StringBuffer) aggregator);
        if (buffer.length() == 0)
            return buffer.append(value);
        else
            return buffer.insert(0, '.').insert(0, value);
    }

    @Override
    protected Object freeAgregator(Object aggregator) {
        // An empty walk yields the empty string.
        return aggregator.toString();
    }
}
