/*
 * Supplies fixed Timeouts values: ten seconds for authorization, five seconds for the listen
 * recall time, and one minute for the default, no-message listen and free-call waits.
 */
package torn.omea.net;

public class DefaultTimeouts
    implements Timeouts
{
    public TimePeriod authorizationTimeout ()
    {
        return TEN_SECONDS;
    }

    public TimePeriod defaultTimeout ()
    {
        return ONE_MINUTE;
    }

    public TimePeriod listenNoMessageTimeout ()
    {
        return ONE_MINUTE;
    }

    public TimePeriod listenRecallTime ()
    {
        return FIVE_SECONDS;
    }

    public TimePeriod waitingForFreeCall ()
    {
        return ONE_MINUTE;
    }

    /**
     * Shared constants, so every call returns the same instances.
     */
    public static final TimePeriod FIVE_SECONDS = new TimePeriod(5 * 1000);
    public static final TimePeriod TEN_SECONDS = new TimePeriod(10 * 1000);
    public static final TimePeriod ONE_MINUTE = new TimePeriod(60 * 1000);
}
