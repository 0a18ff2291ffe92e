/*
 * Records a change to a LineHeights source as one of three kinds with a first and last line index,
 * and supplies a shared dispatcher that sends each event to the listener method for its kind.
 */
package torn.editor.features;

import java.util.EventObject;

import torn.util.EventDispatcher;

public class LineHeightsChangeEvent extends EventObject {
    /**
     * These codes are the values of type, and the dispatcher's switch uses them to choose the
     * callback.
     */
    public static final int LINES_INSERTED = 0;
    public static final int LINES_REMOVED = 1;
    public static final int LINES_CHANGED = 2;

    private final int type;
    private final int firstIndex;
    private final int lastIndex;

    public LineHeightsChangeEvent(LineHeights source, int type, int firstIndex, int lastIndex) {
        super(source);

        this.type = type;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    public int getType() {
        return type;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    //
    // ListenerList stuff
    //

    public static final EventDispatcher DISPATCHER = new EventDispatcher() {
        // Both arguments are cast, so a listener of another type or an event of another class
        // throws ClassCastException.
        public void dispatchEvent(Object listener, EventObject event) {
            final LineHeightsChangeListener l = (LineHeightsChangeListener) listener;
            final LineHeightsChangeEvent e = (LineHeightsChangeEvent) event;

            // A type outside the three codes matches no case, so no callback runs.
            switch (e.getType()) {
                case LINES_INSERTED:
                    l.linesInserted(e);
                    break;
                case LINES_REMOVED:
                    l.linesRemoved(e);
                    break;
                case LINES_CHANGED:
                    l.linesChanged(e);
                    break;
            }
        }
    };
}
