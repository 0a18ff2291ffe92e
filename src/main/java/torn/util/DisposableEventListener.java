package torn.util;

/**
 * A common interface for event listeners that can be disposed.<BR>
 * Components that require frequent momentary creation of event listeners should
 * make these listeners implement DisposableEventListener when possible.
 */
public interface DisposableEventListener
{

}
