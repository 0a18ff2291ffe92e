package torn.omea.utils;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;

/**
 * This is shared logging service for all OMEA modules and applications.
 */
public class OmeaLogger {

    // instantiate the root OMEA logger
    static {
        getLogger("torn.omea");
    }

    /**
     * Returns the standard logger for the OMEA framework. The name must be 'torn.omea'
     * or start with the prefix 'torn.omea.'.
     *
     * @param logger logger id.
     * @return the standard logger for the OMEA framework.
     */
    public static Logger getLogger(String logger) {
        assert logger.equals("torn.omea")  || logger.startsWith("torn.omea.");
        return Logger.getLogger(logger, "torn/omea/utils/logs");
    }

    private static Logger getFeedbackLogger() {
        return Logger.getLogger("feedback.torn.omea", "torn/omea/utils/logs");
    }

    public static void feedback(String logMessage) {
        getFeedbackLogger().log(Level.FINE, logMessage);
    }

    public static void feedback(String logMessage, Object ...params) {
        getFeedbackLogger().log(Level.FINE, logMessage, params);
    }

    public static void feedback(String logMessage, Throwable exception) {
        getFeedbackLogger().log(Level.SEVERE, logMessage, exception);
    }

    private static void notification() {
        if (DebugUtils.isDebugEnabled()) {
            getLogger("torn.omea").info("Traced error has occurred. Please send us your logs to help us improve the application.\nLogs are located in $USER_HOME/.torn/jdesigner");
        }
    }

    public static void feedbackNotify(String logMessage) {
        getFeedbackLogger().log(Level.SEVERE, logMessage);
        notification();
    }

    public static void feedbackNotify(String logMessage, Throwable exception) {
        feedback(logMessage, exception);
        notification();
    }


    public static void showTransferErrors(final Component pane, ObjectTransferModel model) {
        model.addObjectTransferListener(new ObjectTransferListener() {
            public void objectTransferStarted() {
                // ignore
            }

            public void objectTransferCompleted() {
                // ignore
            }

            public void objectTransferFailed() {
                // ignore
            }

            public void objectTransferError(OmeaException ex) {
                getLogger("torn.omea").log(Level.SEVERE, "error-message", ex);
            }
        });
    }
}
