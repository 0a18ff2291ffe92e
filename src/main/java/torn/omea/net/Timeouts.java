package torn.omea.net;

public interface Timeouts
  {
    /**
     * Time for which the call-initiator waits for a free call.
     */
    TimePeriod waitingForFreeCall();

    TimePeriod authorizationTimeout();

    TimePeriod defaultTimeout();

    TimePeriod listenNoMessageTimeout();

    TimePeriod listenRecallTime();
  }
