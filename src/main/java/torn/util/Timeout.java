package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs the specified Runnable when a specified number of milliseconds have
 * expired since the last call to start().
 */
public class Timeout implements ActionListener {
    private final Runnable runWhenTimeout;
    private final Timer timer;
    private int milliseconds;
    private long whenStarted;
    private boolean isRunning = false;

    public Timeout(int milliseconds, Runnable runWhenTimeout) {
        this.runWhenTimeout = runWhenTimeout;
        this.milliseconds = milliseconds;
        this.timer = new Timer(milliseconds, this);
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
        timer.setDelay(milliseconds);
    }

    /**
     * Called by the Timer when the timeout has expired.
     */
    public void actionPerformed(ActionEvent event) {
        timer.stop();
        isRunning = false;
        runWhenTimeout.run();
    }

    /**
     * Restarts the Timer and sets isRunning to true.
     */
    public void start() {
        isRunning = true;
        timer.restart();
    }

    public void stop() {
        timer.stop();
        isRunning = false;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

}
