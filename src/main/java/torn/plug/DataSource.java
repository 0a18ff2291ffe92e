package torn.plug;

import java.util.Collection;

/**
 * A source of values identified by field ids.
 */
public interface DataSource {

    Collection getFields();

    Object getField(Object id);
}
