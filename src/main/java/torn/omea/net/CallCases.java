/*
 * Builds CallCase objects that each run one exchange with a named service through a Client: open a
 * call, send, then wait for a confirmation or a reply. The message and query cases retry once on a
 * fresh call after restartCall, and release the call in a finally block. It also builds
 * BroadcastHandlers that answer with fixed flags.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class CallCases
{
	public static CallCase message(final Client client, final String service, final Object message)
	{
		return new CallCase()
		{
			public Object call() throws OmeaException
			{
				Call call  = client.newCall(service);
	
				try
				{
					call.say(message);
					CallParts.listenForConfirmationOrError(call);
				}
				catch (OmeaIOException e)
				{
					// Only an OmeaIOException leads to the single retry on the restarted call; a
					// failure during the retry propagates, and finally still finishes the call.
					client.restartCall(call);
					call.say(message);
					CallParts.listenForConfirmationOrError(call);
				}
				finally
				{
					client.finishCall(call);
				}
				return null;
			}
			
			public Object call(TimePeriod timeout) throws OmeaException
			{
				Call call  = client.newCall(service, timeout);
	
				try
				{
					call.say(message);
					// Setting the listen timeout after say means it bounds the wait for the
					// confirmation.
					call.setListenTimeout(timeout);
					CallParts.listenForConfirmationOrError(call);
				}
				catch (OmeaIOException e)
				{
					client.restartCall(call);
					call.say(message);
					call.setListenTimeout(timeout);
					CallParts.listenForConfirmationOrError(call);
				}
				finally
				{
					client.finishCall(call);
				}
				return null;
			}
		};
	}

	public static CallCase query(final Client client, final String service, final Object query)
	{
		return new CallCase()
		{
			public Object call() throws OmeaException
			{
				Call call  = client.newCall(service);
	
				try
				{
					call.say(query);
					return call.listenTo();
				}
				catch (OmeaIOTimeoutException e)
				{
					throw e;
				}
				catch (OmeaException ex)
				{
					// Any other OmeaException, including a server error reply, gets one retry.
					client.restartCall(call);
					call.say(query);
					return call.listenTo();
				}
				finally
				{
					client.finishCall(call);
				}
			}
			
			public Object call(TimePeriod timeout) throws OmeaException
			{
				Call call  = client.newCall(service, timeout);
	
				try
				{
					call.setListenTimeout(timeout);
					call.say(query);
					return call.listenTo();
				}
				catch (OmeaIOTimeoutException e)
				{
					throw e;
				}
				catch (OmeaException ex)
				{
					client.restartCall(call);
					call.setListenTimeout(timeout);
					call.say(query);
					return call.listenTo();
				}
				finally
				{
					client.finishCall(call);
				}
			}
		};
	}

	public static CallCase getAuthorizedUser(final Client client)
	{
		return new CallCase()
		{
			public Object call() throws OmeaException
			{
				Call call  = client.newCall("");
				User user = call.getAuthorizedUser();
				client.finishCall(call);
				return user;
			}

			public Object call(TimePeriod timeout) throws OmeaException
			{
				Call call  = client.newCall("", timeout);
				User user = call.getAuthorizedUser();
				client.finishCall(call);
				return user;
			}
		};
	}


	/**
	 * Both methods ignore the message and the user and just return their flag; for example, (true,
	 * false) accepts every anonymous send and refuses every user send.
	 */
	public static final BroadcastHandler createGenericHandler(final boolean acceptAnonymous, final boolean acceptUsers)
	{
		return new BroadcastHandler()
		{
			public boolean sendToAnonymous(final Object message)
			{
				return acceptAnonymous;
			}

			public boolean sendToUser(final User user, final Object message)
			{
				return acceptUsers;
			}
		};
	}

	/**
	 * Shared handler that accepts every send.
	 */
	public static final BroadcastHandler ALL = createGenericHandler(true, true);
}
