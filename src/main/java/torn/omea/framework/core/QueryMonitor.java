package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * <p/>
 * Monitor zapytań wykonywanych w tle.
 */
public interface QueryMonitor
{
    /**
     * Wywoływane przy znalezieniu obiektu zapytania
     *
     * @param object instancja obiektu
     */
    void performObject(OmeaObject object);

    /**
     * Wywoływane przy błędzie zapytania.
     *
     * @param e błąd występujący przy zapytaniu
     */
    void queryError(OmeaException e);

    /**
     * Wywoływane po pomyślnym zakończeniu zapytania.
     */
    void queryCompleted();
}
