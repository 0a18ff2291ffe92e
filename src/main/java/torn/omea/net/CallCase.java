/*
 * A request that runs to a result, optionally bounded by a timeout.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface CallCase 
{
	Object call() throws OmeaException;
	Object call(TimePeriod timeout) throws OmeaException;
}
