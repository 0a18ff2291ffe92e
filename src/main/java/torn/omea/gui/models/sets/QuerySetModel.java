/*
 * Base for set models filled from a Query over an OmeaPool; subclasses define how setFilter
 * applies a query.
 */
package torn.omea.gui.models.sets;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;

public abstract class QuerySetModel extends OmeaObjectSetModel {

	public QuerySetModel(OmeaContext context, OmeaPool pool) {
		super(context, pool);
	}

	/**
	 * Uses the pool's none query as the filter.
	 */
	public void setEmptyFilter() {
		setFilter(Queries.none(getPool()));
	}

	public abstract void setFilter(Query query);
}
