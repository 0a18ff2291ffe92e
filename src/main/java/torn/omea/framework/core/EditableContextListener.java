package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * <p/>
 * Czujka zdarzeń obszaru edytowalnego
 */
public interface EditableContextListener
{
    /**
     * Powiadamia o zmianie stanu kontekstu (do edycji, tylko do odczytu)
     *
     * @param context kontekst, którego stan uległ zmianie
     */
    void stateChanged(EditableContext context);

    /**
     * Powiadamia o tym, że zmiany kontekstu zostały cofnięte.
     *
     * @param context kontekst, którego zmiany zostały cofnięte.
     */
    void changesCanceled(EditableContext context);

    /**
     * Powiadamia o tym, że zmiany kontekstu zostały zapisane.
     *
     * @param context kontekst, którego zmiany zostały zapisane
     */
    void changesCommited(EditableContext context);

    /**
     * Powiadamia o błędzie
     *
     * @param context kontekst, w którym wystąpił błąd
     * @param e       błąd, który wystąpił
     */
    void errorOccurred(EditableContext context, OmeaException e);

    /**
     * Powiadamia o zmianie obiektu.
     *
     * @param context   kontekst, w którym zmieniony został obiekt
     * @param object    identyfikator zmienionego obiektu
     */
    void objectChanged(EditableContext context, OmeaObjectId object);
}
