/*
 * Routes each call to a per-group ServiceAgent: the group comes from the caller's authorized user
 * through getGroupForUser. Each group's agent is made by createServiceForUserGroup on first use
 * and then cached. Notification subscriptions go to every agent created so far. Lookups share a
 * read lock, while creation takes the write lock.
 */
package torn.omea.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import torn.omea.framework.errors.OmeaException;

public abstract class ServiceMultiplexer<G> implements ServiceAgent
  {
    private final HashMap<Object, ServiceAgent> services   = new HashMap<>();

    private final ReadWriteLock accessLock = new ReentrantReadWriteLock();

    /**
     * Another thread may create the agent between the read unlock and the write lock, so the map
     * is checked again under the write lock; this keeps one agent per group.
     */
    public ServiceAgent getServiceForGroup(final G group)
      {
        ServiceAgent service;

        accessLock.readLock().lock();

        try
          {
            service = services.get(group);
          }
        finally
          {
            accessLock.readLock().unlock();
          }

        if (service == null)
          {
            accessLock.writeLock().lock();

            try
              {
                service = services.get(group);

                if (service == null)
                  {
                    services.put(group, service = createServiceForUserGroup(group));
                  }
              }
            finally
              {
                accessLock.writeLock().unlock();
              }
          }

        return service;
      }

    protected abstract G getGroupForUser(final User user);

    protected abstract ServiceAgent createServiceForUserGroup(final G group);

    /**
     * Only agents that already exist are notified; an agent created later does not learn of
     * earlier subscriptions.
     */
    public void removeNotificationListener(final User user)
      {
        accessLock.readLock().lock();

        try
          {
            for (final Iterator iterator = services.values().iterator(); iterator.hasNext();)
              {
                final ServiceAgent agent = (ServiceAgent)iterator.next();
                agent.removeNotificationListener(user);
              }
          }
        finally
          {
            accessLock.readLock().unlock();
          }
      }

    public void addNotificationListener(final User user)
      {
        accessLock.readLock().lock();

        try
          {
            for (final Iterator iterator = services.values().iterator(); iterator.hasNext();)
              {
                final ServiceAgent agent = (ServiceAgent)iterator.next();
                agent.addNotificationListener(user);
              }
          }
        finally
          {
            accessLock.readLock().unlock();
          }
      }

    public void handleCall(final Object request, final Call call) throws OmeaException
      {
        // An anonymous call passes a null user to getGroupForUser.
        getServiceForGroup(getGroupForUser(call.getAuthorizedUser())).handleCall(request, call); 
      }
  }
