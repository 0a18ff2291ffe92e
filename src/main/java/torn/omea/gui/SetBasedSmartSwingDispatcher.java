/*
 * Collects elements from any thread and hands them in one batch to dispatchSet on the Swing event
 * thread. Only the first put after a batch schedules run. Later puts join the pending set, and
 * duplicates collapse into one entry.
 */
package torn.omea.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public abstract class SetBasedSmartSwingDispatcher<E> implements Runnable
{
    private Set<E> elements;

    public SetBasedSmartSwingDispatcher()
    {
    }

    public void putElement(E element)
    {
        boolean invokeLater = false;
        synchronized (this)
        {
            // A null set means no run is queued yet.
            if (elements == null)
            {
                invokeLater = true;
                elements = new HashSet<E>();
            }

            elements.add(element);
        }

        if (invokeLater)
            SwingUtilities.invokeLater(this);
    }

    public final void run()
    {
        Set<E> elementsToDispatch;
        synchronized (this)
        {
            // Swapping the set out under the lock makes elements put during dispatchSet start a
            // new batch.
            elementsToDispatch = elements;
            elements = null;
        }

        if (elementsToDispatch != null)
            dispatchSet(elementsToDispatch);
    }

    protected abstract void dispatchSet(Set<E> elements);
}
