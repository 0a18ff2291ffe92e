package torn.editor.marker;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import torn.editor.RichTextEditor;
import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.features.LineHeights;
import torn.editor.features.LineHeightsChangeEvent;
import torn.editor.features.LineHeightsChangeListener;
import torn.gui.EventDispatchers;
import torn.util.ListenerList;
import torn.util.Timeout;

/**
 * Abstract class for various RichTextEditor's features.
 * A feature follows changes of the underlying
 * RichTextEditor and keeps its painter up to date
 * (see updatePainter).
 * <p>
 * Updates are delayed if subclass uses runLazyUpdate
 * in all relevant cases.
 */
public abstract class RichTextEditorFeature {

    // Note the delay at which it checks text component for marking context.
    //
    private static final int DEFAULT_DELAY = 50; // msecs

    /**
     * Updates painter after the configured delay,
     * or immediately if the delay is zero.
     */
    protected void runLazyUpdate() {
        if (editor == null) return;
        if (lazyUpdater.getMilliseconds() == 0) {
            try {
                updatePainter();
            } catch (BadLocationException e) {
                lazyUpdater.start();
            }
        } else {
            lazyUpdater.start();
        }
    }

    /**
     * Updates painter without throwing BadLocationException.
     */
    private void updatePainterNoException() {
        try {
            updatePainter();
        } catch (BadLocationException e) {
        }
    }

    protected RichTextEditor editor;
    private LineHeights lineHeights;

    // Runs the delayed update of the painter.
    //
    private final Timeout lazyUpdater = new Timeout(DEFAULT_DELAY, new Runnable() {
        public void run() {
            try {
                updatePainter();
            } catch (BadLocationException e) {
            }
        }
    });

    public void install(RichTextEditor editor) {
        if (editor == null) throw new IllegalArgumentException("Null component to install to");
        if (this.editor != null) throw new IllegalArgumentException("Already installed to : " + this.editor);
        this.editor = editor;
        lineHeights = LineHeights.getLineHeightsForComponent(editor.getTextComponent());
        documentHandler.install(editor.getTextComponent());
        componentHandler.install(editor.getTextComponent());
        lineHeights.addLineHeightsChangeListener(lineHeightsChangeHandler);
        installPainter();
        runLazyUpdate();
    }

    public void uninstall(RichTextEditor editor) {
        if (editor == null) throw new IllegalArgumentException("Null component to uninstall from");
        if (editor != this.editor) throw new IllegalArgumentException("Bad component to uninstall from");
        uninstallPainter();
        documentHandler.uninstall(editor.getTextComponent());
        componentHandler.uninstall(editor.getTextComponent());
        lineHeights.removeLineHeightsChangeListener(lineHeightsChangeHandler);
        lineHeights = null;
        this.editor = null;
    }

    /**
     * Installs painter on editor.
     */
    protected abstract void installPainter();

    /**
     * Uninstalls painter from editor.
     */
    protected abstract void uninstallPainter();

    //*********************************************************************
    //** Event handling stuff
    //*********************************************************************

    // Listens for events from the editor document to update the painter.
    //
    private final TextComponentDocumentHandler documentHandler = new TextComponentDocumentHandler() {

        public void insertUpdate(DocumentEvent e) {
            runLazyUpdate();
        }

        public void removeUpdate(DocumentEvent e) {
            runLazyUpdate();
        }

        public void changedUpdate(DocumentEvent e) {
            runLazyUpdate();
        }

        public void documentChanged() {
            updatePainterNoException();
        }
    };

    // Handles layout update and
    // maintains the painter component under
    // the editor.
    //
    final class ComponentHandler implements Runnable, ComponentListener, ContainerListener, AncestorListener {

        public void componentResized(ComponentEvent e) {
            runLazyUpdate();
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
            updatePainterNoException();
        }

        public void run() {
            installPainter();
        }

        void install(JTextComponent textComponent) {
            textComponent.addComponentListener(this);
            textComponent.addContainerListener(this);
            textComponent.addAncestorListener(this);
        }

        void uninstall(JTextComponent textComponent) {
            textComponent.removeComponentListener(this);
            textComponent.removeContainerListener(this);
            textComponent.removeAncestorListener(this);
        }
    }

    /**
     * Updates painter.
     */
    protected void updatePainter() throws BadLocationException {
        lazyUpdater.stop();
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

    //*********************************************************************
    //** Predicates and Properties
    //*********************************************************************

    /**
     * Returns active editor.
     */
    public RichTextEditor getEditor() {
        return editor;
    }

    //*********************************************************************
    //** Properties
    //*********************************************************************

    /**
     * Returns the amount of time in milliseconds that
     * it waits before it starts update. It enables
     * editor document to be updated just before the changes.
     */
    public int getDelayMillis() {
        return lazyUpdater.getMilliseconds();
    }

    /**
     * Sets the amount of time in milliseconds that
     * it waits before it starts update. It enables
     * editor document to be updated just before the changes.
     */
    public void setDelayMillis(int millis) {
        lazyUpdater.setMilliseconds(millis);
    }

    //*********************************************************************
    //** Listening
    //*********************************************************************

    private final ListenerList listenerList = new ListenerList();

    public void addChangeListener(ChangeListener l) {
        listenerList.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(l);
    }

    protected void fireStateChanged() {
        if (!listenerList.isEmpty()) {
            listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
        }
    }

}
