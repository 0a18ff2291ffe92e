/*
 * Wraps a QueryResult so that a daemon thread, started by the constructor, drains it into an
 * in-memory queue while callers read from this same object. The thread and the readers share the
 * queue, the complete flag and the exception under this object's monitor. run wakes waiting
 * readers when data, completion or an error appears, and hasNext and next block until one of those
 * is available.
 */
package torn.omea.framework.cache;

import java.util.LinkedList;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.TraceableThread;

public class AsynchronousFetcher extends TraceableThread implements QueryResult
{
	public AsynchronousFetcher(QueryResult result)
	{
		this.result = result;
		this.setDaemon(true);
		this.start();
	}

	private final LinkedList queue = new LinkedList();
	private final QueryResult result;
	private boolean complete = false;
	private OmeaException exception;

	public void run()
	{
		try
		{
			while(result.hasNext())
			{
				synchronized(this)
				{
					// Readers only wait while the queue is empty, so a wake-up is needed only when
					// it goes from empty to one item.
					boolean needToNotify = queue.isEmpty();
					queue.add(result.next());
					if(needToNotify)
						notifyAll();
				}
			}
			synchronized(this)
			{
				complete = true;
				notifyAll();
			}
		}
		catch(OmeaException e)
		{
			synchronized(this)
			{
				exception = e;
				notifyAll();
			}
		}
	}

	public boolean hasNext() throws OmeaException
	{
		while(true)
		{
			synchronized(this)
			{
				// A recorded error takes precedence, so items still queued are never returned
				// after a failure.
				if(exception != null)
					throw exception;
				else if(queue.isEmpty())
				{
					if(complete)
						return false;
					else
					{
						try
						{
							// An interrupt is swallowed; the loop simply rechecks the state and
							// waits again.
							wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
				else
					return true;
			}
		}
	}

	public OmeaObject next() throws OmeaException
	{
		while(true)
		{
			synchronized(this)
			{
				if(exception != null)
					throw exception;
				else if(queue.isEmpty())
				{
					// Once the source is exhausted, next returns null instead of throwing.
					if(complete)
						return null;
					else
					{
						try
						{
							wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
				else
					return (OmeaObject)queue.remove(0);
			}
		}
	}


}
