package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * Czujka zdarzeń kontekstu.
 */
public interface ContextListener
{

    /**
     * Transakcja została zatwierdzona.
     */
    void transactionCommited(final TransactionNotice notice);

    /**
     * Kontekst został otwarty.
     */
    void contextOpened();

    /**
     * Kontekst został zamknięty.
     */
    void contextClosed();
}
