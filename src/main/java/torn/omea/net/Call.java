/*
 * One side of a conversation: objects are sent with say and received with listenTo, which waits up
 * to the listen timeout.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

public interface Call
{
	User getAuthorizedUser();

	void setListenTimeout(TimePeriod timeout) throws OmeaIOException;
	TimePeriod getListenTimeout() throws OmeaIOException;

	void say(Object request) throws OmeaIOException;
	Object listenTo() throws OmeaIOException;
}
