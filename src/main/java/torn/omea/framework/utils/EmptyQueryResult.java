/*
 * A query result that holds no objects: hasNext always reports false, and next always throws an
 * OmeaException.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

public class EmptyQueryResult implements QueryResult
{
    public boolean hasNext() throws OmeaException
    {
        return false;
    }

    public OmeaObject next() throws OmeaException
    {
        throw new OmeaException("There is no more objects");
    }
}
