/*
 * Coalesces invokeLater requests from any thread into one dispatchEvent call on the Swing event
 * thread. The flag stays set until run clears it, so requests made in the meantime queue nothing
 * more.
 */
package torn.omea.gui;

import javax.swing.SwingUtilities;

public abstract class SmartSwingDispatcher implements Runnable
{
    private boolean dispatching;

    public SmartSwingDispatcher()
    {
    }

    public void invokeLater()
    {
        boolean oldDispatching;
        synchronized (this)
        {
            oldDispatching = dispatching;
            dispatching = true;
        }

        if (!oldDispatching)
            SwingUtilities.invokeLater(this);
    }

    public final void run()
    {
        synchronized (this)
        {
            if (!dispatching)
                return;
            // The flag is cleared before dispatchEvent, so a request made during dispatch
            // schedules another run.
            dispatching = false;
        }
        dispatchEvent();
    }

    protected abstract void dispatchEvent();

}
