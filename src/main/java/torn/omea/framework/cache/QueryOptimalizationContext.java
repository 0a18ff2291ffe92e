/*
 * Wraps a master context, answering queries that QueryUtils reports as always false with an empty
 * result or an immediate completion. Single-object getLater calls are routed to one aggregator per
 * pool, created on first use and kept in a shared map. Each aggregator feeds requests into a
 * TimeoutExecutor, whose task runs a single select for the collected requests and dispatches each
 * object to the monitor that asked for it.
 */
package torn.omea.framework.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.DedicatedContext;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.utils.QueryUtils;
import torn.omea.utils.TimeoutExecutor;

public class QueryOptimalizationContext extends DedicatedContext
{
	public QueryOptimalizationContext(OmeaContext master)
	{
		super(master);
	}

	public QueryResult select(final Query query)
	{
		if(QueryUtils.isAlwaysFalse(query))
			return new EmptyQueryResult();
		return super.select(query);
	}

	public QueryResult select(final Query query, final int maxAllowed)
	{
		if(QueryUtils.isAlwaysFalse(query))
			return new EmptyQueryResult();
		return super.select(query, maxAllowed);
	}

	public void selectLater(final Query query, final QueryMonitor monitor)
	{
		if(QueryUtils.isAlwaysFalse(query))
		{
			// The monitor sees completion with no objects delivered.
			monitor.queryCompleted();
			return;
		}
		super.selectLater(query, monitor);
	}

	public void getLater(final OmeaObjectId id, final QueryMonitor monitor)
	{
		OmeaPool pool = id.getPool();
		OmeaPoolAggregator aggregator;
		// Locking the map ensures concurrent calls for one pool share a single aggregator;
		// aggregators are never removed.
		synchronized(aggregators)
		{
			aggregator = aggregators.get(pool);
			if(aggregator == null)
			{
				aggregator = new OmeaPoolAggregator(pool);
				aggregators.put(pool, aggregator);
			}
		}
		aggregator.getLater(id, monitor);
	}

	/**
	 * Pairs a requested id with the monitor that should receive it.
	 */
	private class OmeaObjectMonitor
	{
		private final OmeaObjectId id;
		private final QueryMonitor monitor;

		private OmeaObjectMonitor(OmeaObjectId id, QueryMonitor monitor)
		{
			this.id = id;
			this.monitor = monitor;
		}
	}

	private final Map<OmeaPool, OmeaPoolAggregator> aggregators = new HashMap<OmeaPool, OmeaPoolAggregator>();

	private class OmeaPoolAggregator
	{
		private final OmeaPool pool;
		private TimeoutExecutor queryExecutor;

		private OmeaPoolAggregator(OmeaPool pool)
		{
			this.pool = pool;
			// batches single-object requests; large batches fetch the whole pool instead
			queryExecutor = new TimeoutExecutor(100, new TimeoutExecutor.Task()
			{
				public void performObjects(Collection objects) throws Throwable
				{
					Query query;
					// For example, 50 requests become a oneOf query over their ids (duplicate ids
					// collapse in the set), while 51 fetch every object of the pool and are
					// matched locally by id.
					if(objects.size() <= 50)
					{
						Set<OmeaObjectId> ids = new HashSet<OmeaObjectId>();
						for(Object object : objects)
							ids.add((((OmeaObjectMonitor) object).id));
						query = Queries.oneOf(ids);
					}
					else
						query = Queries.all(OmeaPoolAggregator.this.pool);
					// Goes to the inherited select, so the always-false check above is skipped.
					QueryResult result = QueryOptimalizationContext.super.select(query);
					Map<OmeaObjectId, OmeaObject> results = new HashMap<OmeaObjectId, OmeaObject>();
					try
					{
						while(result.hasNext())
						{
							OmeaObject object = result.next();
							results.put(object.getId(), object);
						}
					}
					catch(OmeaException e)
					{
						// If reading fails, every request in the batch gets the error and none
						// gets queryCompleted; objects already read are dropped.
						for(Object object : objects)
							((OmeaObjectMonitor) object).monitor.queryError(e);
						return;
					}
					for(Object object : objects)
					{
						OmeaObjectMonitor monitor = (OmeaObjectMonitor) object;
						// A missing id yields only queryCompleted, not an error; requests for the
						// same id each receive the same object.
						OmeaObject fit = results.get(monitor.id);
						if(fit != null)
							monitor.monitor.performObject(fit);
						monitor.monitor.queryCompleted();
					}
				}
			});
		}

		public void getLater(final OmeaObjectId id, final QueryMonitor monitor)
		{
			queryExecutor.addObject(new OmeaObjectMonitor(id, monitor));
		}
	}
}
