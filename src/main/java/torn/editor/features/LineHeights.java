package torn.editor.features;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;

import javax.swing.SizeSequence;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;
import torn.util.ListenerList;

/**
 * This entity keeps information about line heights for a certain text component.
 * It can recalculate line height for given line or calculate line position (y-position)
 * on given component's viewport for given line or given line at given y-position.
 * <p/>
 * This entity fires <code>LineHeightsChangeEvent</code>'s during line-wraps and modifications
 * of the underlying document structure.
 */
public class LineHeights {
    private final JTextComponent textComponent;
    protected ListenerList listenerList = new ListenerList();

    /**
     * This value is <code>-1</code> if line heights have not yet been computed or
     * if all line heights aren't same.
     */
    private int commonLineHeight = -1;

    /**
     * This value is not <code>null</code> if not all line heights are same.
     */
    private SizeSequence divergeLineHeights = null;

    /**
     * Total line count.
     * (Note: some text components may handle empty last line as if it wouldn't exist.
     * The true number of line who have pixels in the viewport can be computed using
     * the method <code>getRealLineCount</code>.)
     */
    private int lineCount;

    protected LineHeights(JTextComponent textComponent) {
        this.textComponent = textComponent;
        documentHandler.install(textComponent);
        textComponent.addPropertyChangeListener(componentHandler);
        textComponent.addComponentListener(componentHandler);
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Entity for pack line range.
     */
    static final class Interval implements Comparable {
        public int start;
        public int length;

        Interval(int start, int length) {
            this.start = start;
            this.length = length;
        }

        public void linesRemoved(int rStart, int rLength) {
            if ((start + length > rStart) && (rStart + rLength > start)) {
                int dLength = Math.min(length, (rStart + rLength) - start);
                dLength = Math.min(dLength, (start + length) - rStart);

                if (dLength > 0) {
                    length -= dLength;

                    if (start >= rStart)
                        start = rStart;
                }
            } else if (start >= rStart + rLength)
                start -= rLength;
        }

        public void linesInserted(int iStart, int iLength) {
            // Intervals at or after the insertion point shift down. One that strictly contains it
            // grows to cover the new lines. One that ends before it is untouched.
            if (start >= iStart)
                start += iLength;
            else if (start + length > iStart)
                length += iLength;
        }

        /**
         * Order is by ascending start; for equal starts the longer interval sorts first.
         * handleUpdatedIntervals relies on this to skip intervals already covered.
         */
        public int compareTo(Object o) {
            Interval i = (Interval) o;
            if (start > i.start)
                return 1;
            if (start < i.start)
                return -1;
            if (length < i.length)
                return 1;
            if (length > i.length)
                return -1;
            return 0;
        }
    }

    /**
     * This class processes pending updates and fire <code>LineHeightsChangeEvent</code>'s
     * when <code>run</code> method is invoked by the <code>PendingTasks.invokeLater</code>.
     */
    final class ChangeHandler implements Runnable {
        /**
         * Collects events and changed line ranges between edits and handles them in one run
         * through PendingTasks.
         */
        final ArrayList notifications;
        final ArrayList intervals;

        ChangeHandler() {
            this.notifications = new ArrayList();
            this.intervals = new ArrayList();
        }

        void notifyLineHeightsRecomputed() {
            // This only matters while a run is queued. Its events describe the old heights, so
            // they are replaced by one removal of every line. Queued intervals are dropped because
            // everything was just measured.
            if (PendingTasks.isPending(this)) {
                notifications.clear();
                intervals.clear();
                notifications.add(new LineHeightsChangeEvent(LineHeights.this, LineHeightsChangeEvent.LINES_REMOVED, 0, Integer.MAX_VALUE));
            }
        }

        void updateAll() {
            // Cleared heights are recomputed lazily on the next query. The queued run then reports
            // every line removed.
            if (areLineHeightsComputed()) {
                notifications.clear();
                intervals.clear();
                clearComputedLineHeights();
            }
            PendingTasks.invokeLater(this);
        }

        void linesUpdated(int start, int length) {
            // A range covering all lines is dropped entirely rather than compared line by line.
            // Nothing is queued while heights are uncomputed, because the next query measures
            // everything anyway.
            if (start == 0 && length == lineCount) {
                updateAll();
            } else {
                if (areLineHeightsComputed()) {
                    intervals.add(new Interval(start, length));
                    PendingTasks.invokeLater(this);
                }
            }
        }

        void linesRemoved(int start, int length) {
            if (areLineHeightsComputed()) {
                // The SizeSequence entries are removed at once so indices stay aligned with the
                // document. Pending intervals are shifted to keep pointing at the same lines. The
                // event end is inclusive.
                if (divergeLineHeights != null)
                    divergeLineHeights.removeEntries(start, length);

                final int n = intervals.size();
                for (int i = 0; i < n; i++) {
                    final Interval interval = (Interval) intervals.get(i);
                    interval.linesRemoved(start, length);
                }
                notifications.add(new LineHeightsChangeEvent(LineHeights.this, LineHeightsChangeEvent.LINES_REMOVED, start, start + length - 1));

                PendingTasks.invokeLater(this);
            }
        }

        void linesInserted(int start, int length) {
            if (areLineHeightsComputed()) {
                // New lines enter the SizeSequence with height 0 and are queued as an updated
                // interval, so the run measures them. Existing intervals are shifted before the
                // new one is added, so it is not shifted itself.
                if (divergeLineHeights != null)
                    divergeLineHeights.insertEntries(start, length, 0);

                final int n = intervals.size();
                for (int i = 0; i < n; i++) {
                    final Interval interval = (Interval) intervals.get(i);
                    interval.linesInserted(start, length);
                }
                intervals.add(new Interval(start, length));
                notifications.add(new LineHeightsChangeEvent(LineHeights.this, LineHeightsChangeEvent.LINES_INSERTED, start, start + length - 1));

                PendingTasks.invokeLater(this);
            }
        }

        public void run() {
            try {
                // If heights were cleared after events were queued, those events are stale. A
                // single removal of all lines is sent instead.
                if (areLineHeightsComputed()) {
                    final int n = notifications.size();
                    for (int i = 0; i < n; i++)
                        fireLineHeightsChange((LineHeightsChangeEvent) notifications.get(i));

                    handleUpdatedIntervals();
                } else {
                    fireLineHeightsChange(new LineHeightsChangeEvent(LineHeights.this, LineHeightsChangeEvent.LINES_REMOVED, 0, Integer.MAX_VALUE));
                }
            } finally {
                notifications.clear();
                intervals.clear();
            }
        }

        void handleUpdatedIntervals() {
            final int nchanges = intervals.size();
            if (nchanges > 0) {
                if (nchanges == 1) {
                    final Interval interval = (Interval) intervals.get(0);

                    if (interval.length > 0)
                        updateLines(interval.start, interval.length);
                } else {
                    final Object[] intervals = this.intervals.toArray();
                    Arrays.sort(intervals);
                    int nextNotUpdated = 0;
                    int lastLine = lineCount;

                    for (int i = 0; i < intervals.length; i++) {
                        final Interval interval = (Interval) intervals[i];
                        int start = interval.start;
                        int length = interval.length;
                        int end = Math.min(lastLine, start + length);

                        if (length > 0 && end > nextNotUpdated) {
                            start = Math.max(start, nextNotUpdated);
                            updateLines(start, end - start);
                            nextNotUpdated = end;
                        }
                    }
                }
            }
        }
    }

    private final ChangeHandler changeHandler = new ChangeHandler();

    /**
     * Class that handles document changes for this entity.
     */
    class DocumentHandler extends TextComponentDocumentHandler {
        /**
         * Called when some text has been inserted.
         *
         * @param event The DocumentEvent describing the change
         */
        public void insertUpdate(DocumentEvent event) {
            insertRemoveUpdate(event);
        }

        /**
         * Called when some text has been removed.
         *
         * @param event The DocumentEvent describing the change
         */
        public void removeUpdate(DocumentEvent event) {
            insertRemoveUpdate(event);
        }

        void insertRemoveUpdate(DocumentEvent event) {
            // lineCount is refreshed on every edit, even while heights are not computed, so
            // getLineCount stays current.
            lineCount = textComponent.getDocument().getDefaultRootElement().getElementCount();

            if (areLineHeightsComputed()) {
                Element root = textComponent.getDocument().getDefaultRootElement();
                root.getElementCount();
                int offset = event.getOffset();
                DocumentEvent.ElementChange change;

                if ((change = event.getChange(root)) != null) {
                    Element removed[] = change.getChildrenRemoved();
                    Element added[] = change.getChildrenAdded();

                    if (removed.length == added.length) {
                        changeHandler.linesUpdated(change.getIndex(), removed.length);
                    } else {
                        if (added.length > removed.length) {
                            changeHandler.linesUpdated(change.getIndex(), removed.length);
                            changeHandler.linesInserted(change.getIndex() + removed.length, added.length - removed.length);
                        } else {
                            changeHandler.linesUpdated(change.getIndex(), added.length);
                            changeHandler.linesRemoved(change.getIndex() + added.length, removed.length - added.length);
                        }
                    }
                } else {
                    // Without a paragraph structure change, the edit stayed within the line
                    // holding offset.
                    changeHandler.linesUpdated(root.getElementIndex(offset), 1);
                }
            }
        }

        /**
         * Called when some attribute has been changed.
         *
         * @param event The DocumentEvent describing the change
         */
        public void changedUpdate(DocumentEvent event) {
            if (areLineHeightsComputed()) {
                Document textDocument = textComponent.getDocument();
                Element root = textDocument.getDefaultRootElement();
                int offset = event.getOffset();
                int length = event.getLength();
                int firstLine = root.getElementIndex(offset);
                int lastLine = root.getElementIndex(offset + length);

                changeHandler.linesUpdated(firstLine, lastLine - firstLine + 1);
            }
        }

        /**
         * This method is called when the document has changed in some way
         * that cannot be represented as a single DocumentEvent.
         */
        public void documentChanged() {
            lineCount = textComponent.getDocument().getDefaultRootElement().getElementCount();
            changeHandler.updateAll();
        }
    }

    private final DocumentHandler documentHandler = new DocumentHandler();

    /**
     * Listener for all changes in text components that we are interested in.
     */
    class ComponentHandler implements ComponentListener, PropertyChangeListener {
        // PropertyChangeListener method implementation

        /**
         * This method gets called when a bound property is changed.
         *
         * @param evt A PropertyChangeEvent object describing the event source
         *            and the property that has changed.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // Wrapping can change the height of any line, so all heights are dropped.
            if ("lineWrap".equals(evt.getPropertyName()))
                changeHandler.updateAll();
        }

        // ComponentListener method implementation

        public void componentHidden(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
        }

        public void componentResized(ComponentEvent e) {
            // Resizing only changes heights when lines wrap to the width.
            if (Boolean.TRUE.equals(textComponent.getClientProperty("lineWrap")))
                changeHandler.updateAll();
        }
    }

    private final ComponentHandler componentHandler = new ComponentHandler();

    /**
     * Notifies line height database that given view of text offsets
     * of this text component is changed.
     *
     * @param startOffset start offset of the view
     * @param endOffset   end offset of the view
     */
    public void notifyViewChanged(int startOffset, int endOffset) {
        if (areLineHeightsComputed()) {
            Document textDocument = textComponent.getDocument();
            Element root = textDocument.getDefaultRootElement();
            int firstLine = root.getElementIndex(startOffset);
            // endOffset is exclusive, so the last line is the one containing endOffset - 1.
            // Example: offsets 10 to 20 cover the lines containing offsets 10 and 19.
            int lastLine = root.getElementIndex(endOffset - 1);

            changeHandler.linesUpdated(firstLine, lastLine - firstLine + 1);
        }
    }

    //
    // Lower level method not supposed to invoked from outside this class
    //

    /**
     * Updates line heights for lines on given range.
     *
     * @param start  the index of the line where data changes
     * @param length number of lines where data changes
     */
    private void updateLines(int start, int length) {
        // The read lock keeps the element and view structure stable while heights are measured. It
        // is taken only for an AbstractDocument.
        readLock();
        try {
            View rootView = getRootView();
            View sectionView = rootView.getView(0);  // TODO: the specs don't say that this view should be paragraph view!!!
            Shape sectionAlloc = rootView.getChildAllocation(0, getRootViewBounds());
            int line, height, changesStart, changesEnd;

            // The first child of the root view is expected to hold one child view per paragraph
            // element.
            assert (lineCount == sectionView.getViewCount());
            changesEnd = start + length;
            line = start;

            // Heights are compared line by line until the first one that differs from the stored
            // value. Lines before it keep their entries, and changesStart marks the first changed
            // line. If no line differs, no event is fired.
            if (divergeLineHeights == null) {
                for (; line < changesEnd; line++) {
                    height = getChildHeight(sectionView, line, sectionAlloc);
                    if (commonLineHeight != height) {
                        // At the first divergent height, switch to a SizeSequence prefilled with
                        // the common height for every line. Then record this line and drop the
                        // common height, so only one representation stays active.
                        divergeLineHeights = new SizeSequence(lineCount, commonLineHeight);
                        divergeLineHeights.setSize(line, height);
                        commonLineHeight = -1;
                        break;
                    }
                }
            } else {
                for (; line < changesEnd; line++) {
                    height = getChildHeight(sectionView, line, sectionAlloc);
                    if (divergeLineHeights.getSize(line) != height) {
                        divergeLineHeights.setSize(line, height);
                        break;
                    }
                }
            }
            changesStart = line;

            // Past the first change, every remaining line in the range is written without
            // comparing. This increment steps over the line already stored before the break.
            line++;
            assert (line >= changesEnd || divergeLineHeights != null);
            for (; line < changesEnd; line++) {
                height = getChildHeight(sectionView, line, sectionAlloc);
                divergeLineHeights.setSize(line, height);
            }

            if (changesStart < changesEnd) {
                fireLineHeightsChange(new LineHeightsChangeEvent(this, LineHeightsChangeEvent.LINES_CHANGED, changesStart, changesEnd));
            }
        } catch (BadLocationException ex) {
            throw new InternalError();
        } finally {
            readUnlock();
        }
    }

    /**
     * Updates whole line heights database.
     */
    private void calculateLineHeights() {
        readLock();
        try {
            View rootView = getRootView();
            View sectionView = rootView.getView(0);  // TODO: the specs don't say that this view should be paragraph view!!!
            Shape sectionAlloc = rootView.getChildAllocation(0, getRootViewBounds());
            int line, height;

            lineCount = sectionView.getViewCount();
            if (lineCount > 0) {
                commonLineHeight = getChildHeight(sectionView, 0, sectionAlloc);
                for (line = 1; line < lineCount; line++) {
                    height = getChildHeight(sectionView, line, sectionAlloc);
                    if (commonLineHeight != height) {
                        divergeLineHeights = new SizeSequence(lineCount, commonLineHeight);
                        divergeLineHeights.setSize(line, height);
                        commonLineHeight = -1;

                        // The break skips the loop increment, so the line just stored is stepped
                        // over here.
                        line++;
                        break;
                    }
                }
                assert (line >= lineCount || divergeLineHeights != null);
                for (; line < lineCount; line++) {
                    height = getChildHeight(sectionView, line, sectionAlloc);
                    divergeLineHeights.setSize(line, height);
                }
            }

            changeHandler.notifyLineHeightsRecomputed();
        } catch (BadLocationException ex) {
            throw new InternalError();
        } finally {
            readUnlock();
        }
    }

    //
    // Information about associated component
    //

    /**
     * Gets total height in pixels of lines in the text component.
     * If line heights are not computed, line heights are calculated.
     *
     * @return total height if lines of text component
     */
    public int getTotalHeight() {
        if (!areLineHeightsComputed())
            calculateLineHeights();

        // Total height is the end of the last line. Example: a common height of 16 and 40 lines
        // give 640.
        if (divergeLineHeights != null) return divergeLineHeights.getPosition(lineCount - 1) + divergeLineHeights.getSize(lineCount - 1);
        return commonLineHeight * lineCount;
    }

    /**
     * Gets height in pixels of given line.
     * If line heights are not computed, line heights are calculated.
     *
     * @param line line index
     * @return height of given line in pixels
     */
    public int getLineHeight(int line) {
        if (!areLineHeightsComputed())
            calculateLineHeights();

        if (divergeLineHeights != null) return divergeLineHeights.getSize(line);
        return commonLineHeight;
    }

    /**
     * Returns y-position of start of given line.
     *
     * @param line line of which the position should be returned
     * @return y-position (of top border of line) of given line
     * @throws IllegalArgumentException if <code>line</code> argument is less then zero
     */
    public int getLineStartPosition(int line) {
        if (line < 0)
            throw new IllegalArgumentException("Invalid line");

        if (!areLineHeightsComputed())
            calculateLineHeights();

        // There is no upper bound check. With a common height, a line past the end gives an
        // extrapolated position.
        if (divergeLineHeights != null) return divergeLineHeights.getPosition(line);
        return commonLineHeight * line;
    }

    /**
     * Returns y-position of end of given line.
     *
     * @param line line of which the position should be returned
     * @return y-position (of lower border of line) of given line
     * @throws IllegalArgumentException if <code>line</code> argument is less then zero
     */
    public int getLineEndPosition(int line) {
        if (line < 0)
            throw new IllegalArgumentException("Invalid line");

        if (!areLineHeightsComputed())
            calculateLineHeights();

        if (divergeLineHeights != null) return divergeLineHeights.getPosition(line) + divergeLineHeights.getSize(line);
        return commonLineHeight * (line + 1);
    }

    /**
     * Returns index of line whose y-position range contains given y-position.
     *
     * @param position y-position of which line index should be computed
     * @return index of line whose y-position range contains given y-position
     */
    public int getLineIndexAtPosition(int position) {
        if (!areLineHeightsComputed())
            calculateLineHeights();

        if (divergeLineHeights != null) return divergeLineHeights.getIndex(position);
        assert (commonLineHeight >= 0);

        // A common height of 0 would divide by zero, so every position maps to the last line.
        if (commonLineHeight == 0) return lineCount - 1;

        int line = position / commonLineHeight;
        if (line < 0)
            line = 0;
        else if (line >= lineCount)
            line = lineCount - 1;
        return line;
    }

    /**
     * @return number of lines (in document) of associated text component
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * @return real line count of line whose height is greather then zero
     */
    public int getRealLineCount() {
        if (lineCount == 0) return 0;

        Document document = textComponent.getDocument();
        // A last element starting at or after the document length is the empty line after a
        // trailing newline, which has no pixels. Example: "ab\n" has length 3 and two elements,
        // the second starting at 3, so 1 is returned.
        return (document.getDefaultRootElement().getElement(lineCount - 1).getStartOffset() >= document.getLength()) ? (lineCount - 1) : lineCount;
    }

    //
    // Listener issues
    //

    public void addLineHeightsChangeListener(LineHeightsChangeListener l) {
        listenerList.add(l);
    }

    public void removeLineHeightsChangeListener(LineHeightsChangeListener l) {
        listenerList.remove(l);
    }

    /**
     * Calls <code>LineHeightsChangeListener.linesInserted</code>,
     * <code>LineHeightsChangeListener.linesRemoved</code> and
     * <code>LineHeightsChangeListener.linesChanged</code> methods
     * if appropriate.
     *
     * @param event line heights change event
     * @see LineHeightsChangeListener
     * @see LineHeightsChangeEvent
     */
    protected void fireLineHeightsChange(LineHeightsChangeEvent event) {
        listenerList.dispatchEvent(LineHeightsChangeEvent.DISPATCHER, event);
    }

    //
    // Line heights instance associations
    //

    private static final WeakHashMap lineHeightsInstanceCache = new WeakHashMap();

    public static LineHeights getLineHeightsForComponent(JTextComponent textComponent) {
        // The map holds the component weakly and the instance through a WeakReference. A
        // LineHeights holds its component strongly, so a strong value would keep the key reachable
        // and the entry would never be cleared.
        WeakReference ref = (WeakReference) lineHeightsInstanceCache.get(textComponent);
        LineHeights lineHeights = (ref != null) ? (LineHeights) ref.get() : null;

        // A missing or cleared reference gets a new instance, which is then cached for the
        // component.
        if (lineHeights == null) {
            lineHeights = new LineHeights(textComponent);
            lineHeightsInstanceCache.put(textComponent, new WeakReference(lineHeights));
        }
        return lineHeights;
    }

    //
    // Common used methods
    //

    private boolean areLineHeightsComputed() {
        // Once computed, exactly one of the two representations is active. -1 with null means
        // nothing is measured yet.
        return commonLineHeight != -1 || divergeLineHeights != null;
    }

    private void clearComputedLineHeights() {
        divergeLineHeights = null;
        commonLineHeight = -1;
    }

    private static int getChildHeight(View parent, int index, Shape a) throws BadLocationException {
        assert (index < parent.getViewCount() && index >= 0);

        Shape alloc = parent.getChildAllocation(index, a);
        // A child allocation need not be a Rectangle; its bounding box gives the height.
        Rectangle rect = (alloc instanceof Rectangle) ?
                (Rectangle) alloc :
                alloc.getBounds();

        return rect.height;
    }

    private Rectangle getRootViewBounds() {
        // Coordinates are relative to the component, inside its insets. A component not yet sized
        // gives an empty rectangle.
        final Rectangle alloc = textComponent.getBounds();

        if (alloc.width > 0 && alloc.height > 0) {

            alloc.y = 0;
            alloc.x = 0;

            final Insets insets = textComponent.getInsets();
            alloc.x += insets.left;
            alloc.y += insets.top;
            alloc.width -= insets.left + insets.right;
            alloc.height -= insets.top + insets.bottom;

            return alloc;
        }

        return new Rectangle(0, 0, 0, 0);
    }

    private void readLock() {
        Document doc = textComponent.getDocument();
        if (doc instanceof AbstractDocument)
            ((AbstractDocument) doc).readLock();
    }

    private void readUnlock() {
        Document doc = textComponent.getDocument();
        if (doc instanceof AbstractDocument)
            ((AbstractDocument) doc).readUnlock();
    }

    private View getRootView() throws BadLocationException {
        // Make sure the view hierarchy has been built before it is queried
        textComponent.getUI().modelToView(textComponent, 0);

        return textComponent.getUI().getRootView(textComponent);
    }
}
