/*
 * A service agent that forwards each call and each notification-listener change unchanged to a
 * master agent, which it also exposes through getMaster.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class DedicatedServiceAgent implements ServiceAgent
{
	private final ServiceAgent master;

	public DedicatedServiceAgent(final ServiceAgent master)
	{
		this.master = master;
	}

	public void removeNotificationListener(final User user)
	{
		master.removeNotificationListener(user);
	}

	public void addNotificationListener(final User user)
	{
		master.addNotificationListener(user);
	}


	public ServiceAgent getMaster()
	{
		return master;
	}

	public void handleCall(final Object request, final Call call) throws OmeaException
	{
		master.handleCall(request, call);
	}


}
