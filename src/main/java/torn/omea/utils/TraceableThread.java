package torn.omea.utils;

/**
 * A thread of the OMEA framework.
 */
public class TraceableThread extends Thread {

    public TraceableThread() {
    }

    public TraceableThread(String name) {
        super(name);
    }
}
