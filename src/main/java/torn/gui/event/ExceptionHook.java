package torn.gui.event;

/**
     * Allows the application to process any {@link java.lang.Exception}s thrown inside AWT,
     * or {@link java.lang.Error}s in general.
     */
    public interface ExceptionHook {

        public void unhandledException (Throwable th);
    }
