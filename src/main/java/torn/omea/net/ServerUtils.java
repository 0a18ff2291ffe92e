/*
 * Wraps a service agent so that a call reaches it only when the call's authorized user is an
 * instance of a given class, and keeps a current user per thread.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class ServerUtils
  {

    public static ServiceAgent checkUserClass(final Class clazz, final ServiceAgent agent)
      {
        assert User.class.isAssignableFrom(clazz);

        return new DedicatedServiceAgent(agent)
          {
            public void handleCall(final Object request, final Call call) throws OmeaException
              {
                if (clazz.isInstance(call.getAuthorizedUser()))
                  {
                    super.handleCall(request, call);
                  }
                else
                  {
                    // A rejected call is answered with the exception through call.say instead of a
                    // throw.
                    call.say(new OmeaException("You have no rights to request that"));
                  }
              }
          };
      }

    /**
     * Each thread has its own value; getUser returns null on a thread that never called setUser.
     */
    private static final ThreadLocal users = new ThreadLocal();

    public static void setUser(final User user)
      {
        users.set(user);
      }

    public static User getUser()
      {
        return (User)users.get();
      }
  }
