package torn.editor.marker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.editor.common.Fragment;
import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.features.LineHeights;
import torn.editor.features.LineHeightsChangeEvent;
import torn.editor.features.LineHeightsChangeListener;
import torn.gui.EventDispatchers;
import torn.util.CollectionUtils;
import torn.util.ListenerList;
import torn.util.Timeout;
import torn.util.WeakCollection;

/**
 * It highlights areas of a JTextComponent using MarkPainter class,
 * depending on specified MarkAreaSelector. The marker is also
 * used to draw small guiding vertical lines in gutter components.
 * While highlighting, it waits a certain amount of
 * time after an event fires to make sure that all updates to underlying
 * text document are done.
 * <p>
 * It is possible to create multiple gutter components
 * (in case one needs them - some painting optimizations
 * are actually introduced to handle multiple instances).
 *
 * @see MarkAreaSelector
 * @see MarkPainter
 */
public class Marker {

    // Note the delay at which it checks text component for marking context.
    //
    private static final int DEFAULT_DELAY = 50; // msecs

    /**
     * Constructs an instance with given MarkAreaSelector to use.
     */
    public Marker(MarkAreaSelector markAreaSelector) {
        this(markAreaSelector, new DefaultMarkPainter());
    }

    /**
     * Constructs an instance with given MarkAreaSelector and MarkPainter to use.
     */
    public Marker(MarkAreaSelector markAreaSelector, MarkPainter markPainter) {
        if (markAreaSelector == null) throw new IllegalArgumentException("markAreaSelector cannot be null");
        this.markAreaSelector = markAreaSelector;
        this.markPainter = markPainter;
    }

    private JTextComponent textComponent;
    private MarkAreaSelector markAreaSelector;
    private MarkPainter markPainter;
    private Fragment mark;
    private Rectangle markBounds;
    private LineHeights lineHeights;

    // Runs the delayed update of the mark.
    //
    private final Timeout lazyUpdater = new Timeout(DEFAULT_DELAY, new Runnable() {
        public void run() {
            update();
        }
    });

    public void install(JTextComponent textComponent) {
        if (textComponent == null) throw new IllegalArgumentException("Null component to install to");
        if (this.textComponent != null) throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        this.textComponent = textComponent;
        lineHeights = LineHeights.getLineHeightsForComponent(textComponent);
        documentHandler.install(textComponent);
        componentHandler.install(textComponent);
        lineHeights.addLineHeightsChangeListener(lineHeightsChangeHandler);
        update();
    }

    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null) throw new IllegalArgumentException("Null component to uninstall from");
        if (textComponent != this.textComponent) throw new IllegalArgumentException("Bad component to uninstall from");
        setMarkedFragment(null);
        documentHandler.uninstall(textComponent);
        componentHandler.uninstall(textComponent);
        lineHeights.removeLineHeightsChangeListener(lineHeightsChangeHandler);
        lineHeights = null;
        this.textComponent = null;
    }

    //*********************************************************************
    //** Event handling stuff
    //*********************************************************************

    // Listens for events from the textComponent to update mark areas.
    //
    private final TextComponentDocumentHandler documentHandler = new TextComponentDocumentHandler() {

        public void insertUpdate(DocumentEvent e) {
            lazyUpdater.start();
        }

        public void removeUpdate(DocumentEvent e) {
            lazyUpdater.start();
        }

        public void changedUpdate(DocumentEvent e) {
            lazyUpdater.start();
        }

        public void documentChanged() {
            update();
        }
    };

    // Handles layout update and
    // maintains the painter component under
    // the textComponent.
    //
    final class ComponentHandler implements Runnable, ComponentListener, ContainerListener, AncestorListener, CaretListener {

        public void caretUpdate(CaretEvent e) {
            lazyUpdater.start();
        }

        public void componentResized(ComponentEvent e) {
            update();
        }

        public void componentHidden(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
        }

        public void componentRemoved(ContainerEvent e) {
            PendingTasks.invokeLater(this);
        }

        public void componentAdded(ContainerEvent e) {
            PendingTasks.invokeLater(this);
        }

        public void ancestorAdded(AncestorEvent e) {
        }

        public void ancestorRemoved(AncestorEvent e) {
        }

        public void ancestorMoved(AncestorEvent e) {
            maybeRepaintGutterComponents();
        }

        public void run() {
            if (textComponent != null && !CollectionUtils.contains(textComponent.getComponents(), painter)) {
                installPainter(textComponent);
            }
        }

        void install(JTextComponent textComponent) {
            installPainter(textComponent);
            textComponent.addCaretListener(this);
            textComponent.addComponentListener(this);
            textComponent.addContainerListener(this);
            textComponent.addAncestorListener(this);
        }

        void uninstall(JTextComponent textComponent) {
            textComponent.removeCaretListener(this);
            textComponent.removeComponentListener(this);
            textComponent.removeContainerListener(this);
            textComponent.removeAncestorListener(this);
            uninstallPainter(textComponent);

        }

        void installPainter(JTextComponent textComponent) {
            textComponent.add(painter);
            if (markBounds != null) {
                painter.setBounds(markBounds);
                textComponent.repaint(markBounds);
            } else {
                painter.setBounds(0, 0, 0, 0);
            }
        }

        void uninstallPainter(JTextComponent textComponent) {
            textComponent.remove(painter);
        }
    }

    private final ComponentHandler componentHandler = new ComponentHandler();

    LineHeightsChangeListener lineHeightsChangeHandler = new LineHeightsChangeListener() {
        public void linesChanged(LineHeightsChangeEvent e) {
            lazyUpdater.start();
        }

        public void linesInserted(LineHeightsChangeEvent e) {
        }

        public void linesRemoved(LineHeightsChangeEvent e) {
        }
    };

    public void activateMarkers() {
        updateAndRepaintGutterComponents();
    }

    //*********************************************************************
    //** Predicates and Properties
    //*********************************************************************

    /**
     * Returns associated textComponent.
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    //*********************************************************************
    //** Bounds calculation
    //*********************************************************************

    // Queries current text layout to find out paint bounds
    // for begin/end positions of given fragment.
    //
    protected Rectangle calculateMarkBounds(Fragment fragment) {
        int start = fragment.getStartOffset();
        int end = fragment.getEndOffset();
        Document document = textComponent.getDocument();
        Element root = document.getDefaultRootElement();
        int firstLine = root.getElementIndex(start);
        int lastLine = root.getElementIndex(end);
        try {
            Rectangle rect = null;
            if (firstLine == lastLine) {
                // The fragment is on a single line.
                //
                rect = union(rect, textComponent.modelToView(start), textComponent.modelToView(end));
            } else {
                // The fragment resides on multiple lines.
                //
                rect = union(rect, textComponent.modelToView(start), textComponent.modelToView(root.getElement(firstLine).getEndOffset() - 1));
                rect = union(rect, textComponent.modelToView(root.getElement(lastLine).getStartOffset()), textComponent.modelToView(end));
                for (int i = firstLine + 1; i <= lastLine - 1; i++) {
                    Element element = root.getElement(i);
                    rect = union(rect, textComponent.modelToView(element.getStartOffset()), textComponent.modelToView(element.getEndOffset()));
                }
            }
            if (rect == null || rect.height == 0) return null;
            return rect;
        } catch (BadLocationException ex) {
            return null;
        }
    }

    // Utility method. Returns null if start or end is null.
    // It reuses the rectangle in the 1st argument if possible.
    //
    private static Rectangle union(Rectangle rect, Rectangle start, Rectangle end) {
        if (start == null || end == null) return null;
        int x1 = Math.min(start.x, end.x);
        int y1 = Math.min(start.y, end.y);
        int x2 = Math.max(start.x + start.width, end.x + end.width);
        int y2 = Math.max(start.y + start.height, end.y + end.height);
        if (rect == null) {
            rect = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        } else {
            x1 = Math.min(rect.x, x1);
            y1 = Math.min(rect.y, y1);
            x2 = Math.max(rect.x + rect.width, x2);
            y2 = Math.max(rect.y + rect.height, y2);
            rect.setBounds(x1, y1, x2 - x1, y2 - y1);
        }
        return rect;
    }

    // Calculates the fragment at cursor position,
    // considering the mark area selector.
    //
    private Fragment calculateMark() {
        if (textComponent == null) return null;
        Document document = textComponent.getDocument();
        if (document == null || markAreaSelector == null) return null;
        int caretPosition = textComponent.getCaretPosition();
        if (caretPosition <= 0) return null;
        return markAreaSelector.getFragmentToMark(document, caretPosition - 1);
    }

    //*********************************************************************
    //** Updating and repainting
    //*********************************************************************

    // Recalculates the mark immediately.
    //
    private void update() {
        lazyUpdater.stop();
        setMarkedFragment(calculateMark());
    }

    protected void setMarkedFragment(Fragment newMark) {
        // Sets the mark.
        //
        Fragment oldMark = mark;
        mark = newMark;

        // Updates bounds and repaints if needed.
        //
        Rectangle oldMarkBounds = markBounds;
        markBounds = mark == null ? null : calculateMarkBounds(mark);
        if (!eq(markBounds, oldMarkBounds) && textComponent != null) {
            if (oldMarkBounds != null) textComponent.repaint(oldMarkBounds);
            if (markBounds != null) {
                painter.setBounds(markBounds);
                textComponent.repaint(markBounds);
            } else {
                painter.setBounds(0, 0, 0, 0);
            }
        }

        // Fires state changed event.
        //
        if (!eq(oldMark, newMark)) fireStateChanged();
        updateAndRepaintGutterComponents();
    }

    private static boolean eq(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    //*********************************************************************
    //** Properties
    //*********************************************************************

    public MarkPainter getMarkPainter() {
        return markPainter;
    }

    public void setMarkPainter(MarkPainter markPainter) {
        this.markPainter = markPainter;
        if (textComponent != null && markBounds != null) textComponent.repaint(markBounds.x, markBounds.y, markBounds.width + 1, markBounds.height + 1);
    }

    public MarkAreaSelector getMarkAreaSelector() {
        return markAreaSelector;
    }

    public void setMarkAreaSelector(MarkAreaSelector markAreaSelector) {
        if (markAreaSelector == null) throw new IllegalArgumentException("markAreaSelector cannot be null");
        this.markAreaSelector = markAreaSelector;
        update();
    }

    /**
     * Returns the amount of time in milliseconds that
     * Marker waits before it starts to look for something
     * to highlight in text component. It enables text
     * document to be updated just before the search.
     */
    public int getDelayMillis() {
        return lazyUpdater.getMilliseconds();
    }

    /**
     * Sets the amount of time in milliseconds that
     * Marker waits before it starts to look for something
     * to highlight in text component. It enables text
     * document to be updated just before the search.
     */
    public void setDelayMillis(int millis) {
        lazyUpdater.setMilliseconds(millis);
    }

    //*********************************************************************
    //** Listening
    //*********************************************************************

    protected ListenerList listenerList = new ListenerList();

    public void addChangeListener(ChangeListener l) {
        listenerList.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(l);
    }

    public Fragment getMark() {
        return mark;
    }

    protected void fireStateChanged() {
        if (!listenerList.isEmpty()) {
            listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
        }
    }

    /**
     * Component that paints the mark inside textComponent.
     * Unless the mark painter paints over text, it paints
     * the text again on top of the mark.
     */
    final class Painter extends Component {

        final Rectangle rect = new Rectangle();

        public void paint(Graphics g) {
            if (markPainter != null && markBounds != null) {
                rect.setBounds(0, 0, getWidth(), getHeight());
                markPainter.paintMark(g, rect);
                if (!markPainter.shouldBePaintingOverText()) {
                    Graphics clipped = g.create(0, 0, rect.width, rect.height);
                    clipped.translate(-getX(), -getY());
                    textComponent.getUI().paint(clipped, textComponent);
                    clipped.dispose();
                }
            }
        }

        public void update(Graphics g) {
            paint(g);
        }

        public boolean isOpaque() {
            return false;
        }

        public boolean isFocusTraversable() {
            return false;
        }

        public void invalidate() {
        }

        public void validate() {
        }
    }

    // Painter component added to textComponent.
    //
    private final Component painter = new Painter();

    //*********************************************************************
    //** Gutter component
    //*********************************************************************

    // The gutter color of distance paintings.
    //
    private static final Color DEFAULT_GUTTER_MARKER_COLOR = new Color(128, 0, 0);

    // Keeps references to components that need repainting.
    //
    private WeakCollection gutterComponents = null;

    private void maybeRepaintGutterComponents() {
        if (gutterComponents != null) {
            Iterator iterator = gutterComponents.iterator();
            while (iterator.hasNext()) {
                GutterComponent gutterComponent = (GutterComponent) iterator.next();
                gutterComponent.maybeRepaint();
            }
        }
    }

    private void updateAndRepaintGutterComponents() {
        if (gutterComponents != null) {
            Iterator iterator = gutterComponents.iterator();
            while (iterator.hasNext()) {
                GutterComponent gutterComponent = (GutterComponent) iterator.next();
                gutterComponent.updateAndRepaint();
            }
        }
    }

    /**
     * Component that draws a vertical line connecting the line
     * where the mark starts with the line containing the caret.
     */
    final class GutterComponent extends JComponent {

        {
            setMinimumSize(new Dimension(6, 0));
            setPreferredSize(new Dimension(6, 0));
            setMaximumSize(new Dimension(6, Integer.MAX_VALUE));
            setForeground(DEFAULT_GUTTER_MARKER_COLOR);
            setOpaque(false);
        }

        private int upper; // y0
        private int lower; // y1

        // Repaints if needed.
        //
        void maybeRepaint() {
            if (upper != lower) repaint();
        }

        // Updates information and repaints if something is changed.
        //
        private void updateAndRepaint() {
            int oldUpper = upper;
            int oldLower = lower;
            update();
            if (oldLower != lower || oldUpper != upper) {
                repaint();
            }
        }

        // Updates information about location of match line.
        //
        private void update() {
            Fragment mark = getMark();
            if (mark == null) {
                upper = lower = 0;
                return;
            }
            int caretPosition = textComponent.getCaretPosition();
            Element root = textComponent.getDocument().getDefaultRootElement();
            int line0 = root.getElementIndex(mark.getStartOffset());
            int line1 = root.getElementIndex(caretPosition);
            if (line0 == line1) {
                upper = lower = 0;
                return;
            }
            try {
                Rectangle startRect = textComponent.modelToView(root.getElement(Math.min(line0, line1)).getStartOffset());
                Rectangle endRect = textComponent.modelToView(root.getElement(Math.max(line0, line1)).getStartOffset());
                upper = startRect.y + startRect.height / 2;
                lower = endRect.y + endRect.height / 2;
            } catch (BadLocationException ex) {
                upper = lower = 0;
            }
        }

        public void paintComponent(Graphics g) {
            if (upper != lower) {
                // Calculates y shift for current component.
                //
                int topOffset = textComponent.getLocationOnScreen().y - getLocationOnScreen().y;

                g.setColor(getForeground());
                g.fillRect(1, topOffset + upper - 1, 2, lower - upper + 2);
                g.fillRect(3, topOffset + upper - 1, 2, 2);
                g.fillRect(3, topOffset + lower - 1, 2, 2);
            }
        }

    }

    public JComponent createGutterComponent() {
        GutterComponent gutterComponent = new GutterComponent();
        if (gutterComponents == null) gutterComponents = new WeakCollection(new ArrayList());
        gutterComponents.add(gutterComponent);
        return gutterComponent;
    }

}
