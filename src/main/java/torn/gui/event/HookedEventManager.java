package torn.gui.event;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import torn.util.CollectionUtils;

/**
 * 
 * <TT>HookedEventManager</TT> allows the programmer to hook AWT between posting
 * the event to the event queue and dispatching the event to the target component.
 * All hooks are notified about <i>every</i> event posted or dispatched by
 * the system. 
 * <p>
 * If a hook returns <b>false</b> for an incoming event, the event is <b>lost</b>
 * no matter what the source is.
 * <p>
 * The hooked queue also catches any exception thrown while dispatching an event
 * and passes it to the registered exception hook, or prints its stack trace
 * when no hook is registered.
 *
 */
public class HookedEventManager {

    private HookedEventManager () {}

    /////////////////////////////////////////////////////////////////////////
    //
    //   Hooks, exception handlers and the event queue
    //
    ////////////////////////////////////////////////////////////////////////
    static final class HookedEventQueue extends EventQueue {

        protected void dispatchEvent (AWTEvent ev) {
            EventHook[] hs = eventHooks;
            for(int i = 0; i < hs.length; i++)
                if(!hs[i].eventDispatched(ev)) return;
            try {
                super.dispatchEvent(ev);
            } catch(Throwable th) {
                handleException(th);
            } finally {
                if(runAfterDispatch != null) runAfterDispatch.run();
            }
        }

        public void pop() {
            super.pop();
        }
        
       public void postEvent (AWTEvent ev) {
            EventHook[] hs = eventHooks;
            for(int i = 0; i < hs.length; i++)
                if(!hs[i].eventPosted(ev)) return;
            super.postEvent(ev);
        }

    }

    static private void handleException (Throwable th) {
        if(th instanceof Exception) {
            if(unhandledExceptionHook != null)
                unhandledExceptionHook.unhandledException(th);
            else
                th.printStackTrace();
        } else if(th instanceof ExceptionInInitializerError) {
            handleException(((ExceptionInInitializerError)th).getException());
        } else if(th instanceof Error) {
            if(errorHook != null)
                errorHook.unhandledException(th);
            else
                th.printStackTrace();
        }
        
    }


    static private EventHook[] eventHooks = new EventHook[0];
    static private ExceptionHook unhandledExceptionHook = null;
    static private ExceptionHook errorHook = null;    	
    static private Runnable runAfterDispatch = null;    
        
    private final static HookedEventQueue queue = new HookedEventQueue();
    private static boolean installed = false;

    public static boolean isInstalled() {
        return installed;
    }
    public synchronized static void install() {
        if(!installed) {
            EventQueue sys = Toolkit.getDefaultToolkit().getSystemEventQueue();
            sys.push(queue); 
            installed = true;
        }
    }
    
    public synchronized static void uninstall() {
        if(installed) {
            queue.pop();
            installed = false;
        }
    }

    public static EventQueue getEventQueue() {
        return queue;
    }


    public synchronized static void registerEventHook (EventHook hook) {
        EventHook[] old = eventHooks;
        EventHook[] newHooks = new EventHook[old.length +1];
        System.arraycopy(old, 0, newHooks, 0, old.length);
        newHooks[newHooks.length -1] = hook;
        eventHooks = newHooks;
    }
    public synchronized static void removeEventHook (EventHook hook) {
        EventHook[] old = eventHooks;
        int hookPos = CollectionUtils.indexOf(old, hook);
        if(hookPos == -1) return;
        EventHook[] nn = new EventHook[old.length -1];
        for(int i = 0; i < hookPos; i++) nn[i] = old[i];
        for(int i = hookPos +1; i < old.length; i++) nn[i-1] = old[i];
        eventHooks = nn;
    }

    public static void setUnhandledExceptionHook (ExceptionHook unhandledExceptionHook) {
        HookedEventManager.unhandledExceptionHook = unhandledExceptionHook;
    }

    public static void setErrorHook (ExceptionHook errorHook) {
        HookedEventManager.errorHook = errorHook;
    }

    public static void runAfterDispatchingEvent (Runnable runWhat) {
        HookedEventManager.runAfterDispatch = runWhat;
    }
}
