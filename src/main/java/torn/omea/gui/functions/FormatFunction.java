/*
 * Formats the result of a master function with a java.text.Format. The parameter space is the
 * master's, and the master's changes and transfers are passed on.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

/**
 * Simply uses Format.format to convert source value to it's string representation
 */
public class FormatFunction<K> extends DynamicFunction<K, String> {
    private final ObjectFunctionModel<? super K, ?> master;
    private final Format formatter;

    public FormatFunction(ObjectFunctionModel<K, ?> master, Format formatter) {
        this.master = master;
        this.formatter = formatter;
        useAnotherTransfers(master);
        // The fields are assigned before subscribing, because the lazily created support calls
        // getParameterSpace, which reads master.
        master.addObjectChangesListener(this);
    }

    public ObjectSpace getParameterSpace() {
        return master.getParameterSpace();
    }

    public String getResult(K object) throws ResultUnavailableException {
        Object value = master.getResult(object);
        // A null master result gives null without calling the formatter. An unsupported value
        // makes Format.format throw IllegalArgumentException, which propagates.
        return value != null ? formatter.format(value) : null;
    }
}
