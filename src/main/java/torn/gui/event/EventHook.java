package torn.gui.event;

import java.awt.AWTEvent;

/**
     * Allows an application to watch and handle every event posted and dispatched
     * by AWT.
     * <P>
     * An event hook is notified about an event before it is even posted into any queue.
     * The event is dispatched to a component only if all active hooks return <b>true</b>.
     *
     */
    public interface EventHook {


        /** Allows the application to examine the posted event. */
        public boolean eventPosted (AWTEvent ev);

        /** Allows the application to examine the event previously posted with {@link #eventPosted}. */
        public boolean eventDispatched (AWTEvent ev);
        
    }
