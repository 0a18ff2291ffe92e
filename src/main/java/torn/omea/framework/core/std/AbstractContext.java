package torn.omea.framework.core.std;

import java.util.ArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Abstrakcyjny kontekst. Operacje <code>get</code> oraz <code>select</code>
 * implementowane są w kontekstach pochodnych. Zawiera obsługę
 * czujek kontekstu.
 */
public abstract class AbstractContext implements OmeaContext
{
    /**
     * Lista czujek dodanych do tego kontekstu.
     */
    private final ArrayList contextListeners = new ArrayList();

    public void addContextListener(final ContextListener listener)
    {
        synchronized (contextListeners) {
            contextListeners.add(listener);
        }
    }

    public void removeContextListener(final ContextListener listener)
    {
        synchronized (contextListeners) {
            contextListeners.remove(listener);
        }
    }

    /**
     * Transakcja została zatwierdzona, należy powiadomić czujki
     * o zmianach.
     *
     * @param report raport transakcji
     */
    protected void fireTransactionCommited(final TransactionNotice report)
    {
        final ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) {
            list[i].transactionCommited(report);
        }
    }

    /**
     * Informuje czujki o otwarciu kontekstu
     */
    protected void fireContextOpened()
    {
        final ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) {
            list[i].contextOpened();
        }
    }

    /**
     * Informuje czujki o zamknięciu kontekstu
     */
    protected void fireContextClosed()
    {
        final ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) {
            list[i].contextClosed();
        }
    }
}
