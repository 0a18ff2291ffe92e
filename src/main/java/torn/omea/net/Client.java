/*
 * Opens calls to named services, optionally with a timeout and authentication, and lets them be
 * finished or restarted. It also reports whether it is operating and whether subscriptions are
 * enabled, and routes a service's notifications to a consumer.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Client 
{
	Call newCall(String service) throws OmeaException;
	Call newCall(String service, TimePeriod timeout) throws OmeaException;
	Call newCall(String service, boolean authenticated) throws OmeaException;
	Call newCall(String service, TimePeriod timeout, boolean authenticated) throws OmeaException;
	void finishCall(Call call);
	void restartCall(Call call) throws OmeaException;

	void shutdown();
	boolean isOperating();
	
	
	boolean isSubscriptionEnabled();
	void setReaderForService(final String service, final NotificationConsumer reader);
}
