/*
 * Declares query handling for a pool cache, answered either through a monitor or as a result.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;

public interface PoolCache
{
	void handleQuery(Query query, QueryMonitor monitor);
	QueryResult handleQuery(Query query);
}
