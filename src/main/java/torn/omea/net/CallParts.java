/*
 * Shared protocol marker objects, plus helpers that read one reply from a call and check it.
 * Depending on the helper, the reply must be the CONFIRMATION marker, or an error object received
 * from the peer is rethrown, or the reply is returned as the result.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

public class CallParts 
{
	public static final Object SWITCH_TO_LISTENING = "SWITCH TO LISTENING";
	public static final Object SERVICE_CHANGE = "SERVICE CHANGE";
	public static final Object CONFIRMATION = "CONFIRMATION";
	public static final Object KEEP_ALIVE = "KEEP_ALIVE";

	public static final String CANCELLED = "CANCELLED";
	
	public static void listenForConfirmation(Call session) throws OmeaIOException
	{
		Object result = session.listenTo();
		if (CONFIRMATION.equals(result) == false)
			throw new OmeaIOException("Unexpected tag: "+ result);
	}
	
	public static void listenForConfirmationOrError(Call session) throws OmeaException
	{
		Object result = session.listenTo();
		if (result instanceof OmeaException)
			throw (OmeaException)result;
		
		if (CONFIRMATION.equals(result) == false)
			throw new OmeaIOException("Unexpected tag: "+ result);
	}


	public static Object listenForResultOrError(Call session) throws OmeaException
	{
		Object result = session.listenTo();
		// Any Throwable received as a reply is wrapped in OmeaException rather than returned as a
		// result.
		if (result instanceof Throwable)
			throw new OmeaException((Throwable)result);
		
		return result;
	}

}
