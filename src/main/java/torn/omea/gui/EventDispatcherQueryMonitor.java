/*
 * Forwards query monitor callbacks to another monitor on the Swing event dispatch thread. Each
 * callback is wrapped in a Runnable and queued with SwingUtilities.invokeLater, so the calling
 * thread returns at once. The wrapped monitor receives the calls in the order they were queued.
 */
package torn.omea.gui;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;

public class EventDispatcherQueryMonitor implements QueryMonitor
{
    private final QueryMonitor gui;

    public EventDispatcherQueryMonitor(QueryMonitor gui)
    {
        this.gui = gui;
    }

    /**
     * The object is captured and handed over later, so the wrapped monitor reads it after this
     * method has returned.
     */
    public void performObject(final OmeaObject object)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                gui.performObject(object);
            }
        });
    }

    public void queryCompleted()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                gui.queryCompleted();
            }
        });
    }

    public void queryError(final OmeaException error)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                gui.queryError(error);
            }
        });
    }
}
