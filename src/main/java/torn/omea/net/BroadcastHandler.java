package torn.omea.net;

public interface BroadcastHandler
{
	// messages can be sent to any anonymous user
	boolean sendToAnonymous(Object message);

	// messages can be sent to the given user in case of true
	boolean sendToUser(User user, Object message);
}
