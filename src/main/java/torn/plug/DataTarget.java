package torn.plug;

import java.util.Collection;

/**
 * A target of values identified by field ids.
 */
public interface DataTarget {

    Collection getFields();

    void setField(Object id, Object value);
}
