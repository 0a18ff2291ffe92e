/*
 * Keeps a transparent overlay component as the first child of a text component. The overlay paints
 * the notes that a StickyNotes store holds for that component's current document. Mouse presses,
 * drags and releases on the overlay become selection, repositioning and in-place editing.
 * StickyNoteDataHandler keeps the cached note array and the per-note listeners in step with the
 * store and with the component's document property, and each change ends in a Painter notify call
 * that drops or recomputes cached rectangles and repaints them. Editing adds an editor component
 * at index 0 of the text component, and EditorHandler writes or removes the note when editing
 * ends.
 */
package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.CellRendererPane;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.dynamic.Factory;
import torn.editor.common.PendingTasks;
import torn.util.CollectionUtils;

/**
 * Manages sticky notes for a text component.
 */
public class StickyNotesManager {

  /**
   * Uses a fresh DefaultStickyNotes store, so each manager built this way starts with its own
   * store.
   */
  public StickyNotesManager() {
    this(new DefaultStickyNotes());
  }

  /**
   * No text component is attached until install is called, so the note list stays null and nothing
   * is painted until then.
   */
  public StickyNotesManager(StickyNotes stickyNotes) {
    if (stickyNotes == null)
      throw new IllegalArgumentException();
    this.stickyNotes = stickyNotes;
    stickyNotes.addStickyNotesListener(stickyNoteDataHandler);
    // The listener goes on the default editor; setStickyNoteEditor moves it to any replacement
    // editor.
    editor.addCellEditorListener(editorHandler);
    // Mouse handling is attached to the overlay once, for the manager's whole lifetime.
    mouseHandler.install();
  }
	
	// -----------------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------------

	/**
	 * Returns the matching text component.
	 * @return text component
	 */
  public JTextComponent getTextComponent() {
    // Null until install, and null again after uninstall.
    return textComponent;
  }

  /**
   * Never null after construction, because both the constructor and setStickyNotes reject null.
   */
  private StickyNotes stickyNotes;

	/**
	 * Returns the sticky notes.
	 * @return sticky notes
	 */
  public StickyNotes getStickyNotes() {
    return stickyNotes;
  }

	/**
	 * Sets the sticky notes.
	 * @param newStickyNotes sticky notes
	 * @exception IllegalArgumentException sticky notes are null
	 */
  public void setStickyNotes(StickyNotes newStickyNotes) {
    if (newStickyNotes == null)
      throw new IllegalArgumentException();
    // The old store's listener is removed first, so events from the old store no longer reach the
    // data handler after the swap.
    if (stickyNotes != null)
      stickyNotes.removeStickyNotesListener(stickyNoteDataHandler);
    stickyNotes = newStickyNotes;
    stickyNotes.addStickyNotesListener(stickyNoteDataHandler);
    // Data handler does appropriate notification.
    // It also invokes cancelEditing().
    stickyNoteDataHandler.documentChange();
  }

  /**
   * Shared by all managers as their initial renderer.
   */
  private final static StickyNoteRenderer defaultStickyNoteRenderer
    = new DefaultStickyNoteRenderer();
  private StickyNoteRenderer renderer = defaultStickyNoteRenderer;

	/**
	 * Returns the sticky note renderer.
	 * @return sticky note renderer
	 */
  public StickyNoteRenderer getStickyNoteRenderer() {
    return renderer;
  }

	/**
	 * Sets the sticky note renderer.
	 * @param newRenderer sticky note renderer
	 * @exception IllegalArgumentException renderer is null
	 */
  public void setStickyNoteRenderer(StickyNoteRenderer newRenderer) {
    if (newRenderer == null)
      throw new IllegalArgumentException();
    StickyNoteRenderer oldRenderer = renderer;
    renderer = newRenderer;
    // Cached note rectangles take their size from the renderer, so all of them are dropped and
    // recomputed before listeners hear of the change.
    painter.changeAllNotify();
    propertyChangeSupport.firePropertyChange(
      "renderer", oldRenderer, newRenderer);
  }

  /**
   * Shared by all managers as their initial editor.
   */
  private final static StickyNoteEditor defaultStickyNoteEditor
    = new DefaultStickyNoteEditor();
  private StickyNoteEditor editor = defaultStickyNoteEditor;

	/**
	 * Returns the sticky note editor
	 * @return sticky note editor
	 */
  public StickyNoteEditor getStickyNoteEditor() {
    return editor;
  }

	/**
	 * Sets the sticky note editor.
	 * @param newEditor sticky note editor
	 */
  public void setStickyNoteEditor(StickyNoteEditor newEditor) {
    // Unlike the renderer, null is accepted here; a null editor disables editStickyNote, and every
    // cancelEditing call elsewhere is then skipped.
    StickyNoteEditor oldEditor = editor;
    if (editor != null)
      editor.removeCellEditorListener(editorHandler);
    editor = newEditor;
    if (editor != null)
      editor.addCellEditorListener(editorHandler);
    propertyChangeSupport.firePropertyChange("editor", oldEditor, newEditor);
  }

	/**
     * Installs the manager to the specified component.
     * @param textComponent component to install to
     * @exception IllegalArgumentException manager is already installed to some
     *  component or null component supplied
     */
  public void install(JTextComponent textComponent) {
    if (textComponent == null)
      throw new IllegalArgumentException("Null component to install to");
    // Only one component at a time is allowed, so a second install without an uninstall fails.
    if (this.textComponent != null)
      throw new IllegalArgumentException(
        "Already installed to : " + this.textComponent);
    // Set before the handlers are installed, because installPainter and documentChange both read
    // this field.
    this.textComponent = textComponent;
    componentHandler.install(textComponent);
    stickyNoteDataHandler.install(textComponent);
    // Loads the note list for the component's current document and paints it.
    stickyNoteDataHandler.documentChange();
  }

	/**
	 * Uninstalls the manager from a text component.
	 * @param textComponent text component to uninstall the manager from
	 * @exception IllegalArgumentException textComponent is null or
	 *           component doesn't match the one that the manager
	 *           is installed to.
	 */
  public void uninstall(JTextComponent textComponent) {
    if (textComponent == null)
      throw new IllegalArgumentException("Null component to uninstall from");
    // Identity comparison: the argument must be the very component that was passed to install.
    if (textComponent != this.textComponent)
      throw new IllegalArgumentException("Bad component to uninstall from");
    // Editing is cancelled while textComponent is still set, because the cancel handler reads its
    // document and removes the editor from it.
    if (editor != null)
      editor.cancelEditing();
    componentHandler.uninstall(textComponent);
    stickyNoteDataHandler.uninstall(textComponent);
    this.textComponent = null;
  }

  private JTextComponent textComponent;

  /**
   * Keeps the overlay sized to the text component and restores it as the first child whenever
   * children are added or removed.
   */
  final class ContainerHandler
    implements Runnable, ComponentListener, ContainerListener {

    public void componentAdded(ContainerEvent e) {
      // The check is handed to PendingTasks.invokeLater with this handler as the task, so it runs
      // in run() rather than inside the container event.
      PendingTasks.invokeLater(this);
    }

    public void componentRemoved(ContainerEvent e) {
      PendingTasks.invokeLater(this);
    }

    public void run() {
      // After uninstall textComponent is null, so a task that arrives late does nothing.
      if (textComponent != null) {
        // The painter is reinstalled when there are no children, or when the first child is
        // neither the painter nor the open editor. The editor is accepted at index 0 because
        // installEditor puts it there.
        if (textComponent.getComponentCount() == 0
          || textComponent.getComponent(0) != painter
          && textComponent.getComponent(0) != installedEditorComponent) {
          installPainter(textComponent);
        }
      }
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
      // The painter covers the whole text component from its origin, so its coordinates equal the
      // text component's.
      painter.setBounds(0, 0, textComponent.getWidth(),
                        textComponent.getHeight());
    }

    void install(JTextComponent textComponent) {
      installPainter(textComponent);
      painter.setBounds(0, 0, textComponent.getWidth(),
                        textComponent.getHeight());
      // The painter is added before these listeners exist, so its own add raises no container
      // event here.
      textComponent.addContainerListener(this);
      textComponent.addComponentListener(this);
    }

    void uninstall(JTextComponent textComponent) {
      textComponent.removeContainerListener(this);
      textComponent.removeComponentListener(this);
      uninstallPainter(textComponent);
    }

    void installPainter(JTextComponent textComponent) {
      // Removing first and then adding at index 0 makes the painter the first child, which Swing
      // paints above later children.
      textComponent.remove(painter); // might occur elsewhere
      textComponent.add(painter, 0);
      painter.setBounds(0, 0, textComponent.getWidth(),
                        textComponent.getHeight());
      // Allocations are recomputed because the component's size may differ from when they were
      // cached.
      painter.changeAllNotify();
    }

    void uninstallPainter(JTextComponent textComponent) {
      textComponent.remove(painter);
      // The repaint clears the area where notes were drawn.
      textComponent.repaint();
    }

  }

  private final ContainerHandler componentHandler = new ContainerHandler();

  /**
   * Turns a press on a note into selection, a single left-button drag into a move, and a single
   * left click with no drag into editing.
   */
  final class MouseHandler implements MouseListener, MouseMotionListener {

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
      StickyNote clickedStickyNote
        = painter.getStickyNoteAt(e.getX(), e.getY());
      if (clickedStickyNote != null) {
        setSelectedStickyNote(clickedStickyNote);
        // Only a single left-button press arms a drag; a double press or another button selects
        // the note without arming a drag.
        if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
          draggableStickyNote = clickedStickyNote;
          dragOrigin = e.getPoint();
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
      // Ends a drag that passed the threshold. Clearing all three fields makes
      // getDraggedStickyNoteAlloc return null again, and the note keeps the position that
      // updateDraggedPosition wrote. No editor opens after a drag.
      if (draggedStickyNoteOrigin != null) {
        draggableStickyNote = null;
        draggedStickyNoteOrigin = null;
        draggedStickyNoteAlloc = null;
      } else if (isVisible()) {
        draggableStickyNote = null;
        if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
          StickyNote stickyNote
            = painter.getStickyNoteAt(e.getX(), e.getY());
          if (stickyNote != null)
            editStickyNote(stickyNote);
        }
      }
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
      if (draggableStickyNote != null) {
        Point mouse = e.getPoint();
        if (draggedStickyNoteOrigin == null) {
          // Drag threshold example: a press at (100,50) and a move to (106,57) give a distance of
          // about 9.2, so nothing moves; a move to (108,57) gives about 10.6, and the drag begins.
          if (mouse.distance(dragOrigin) < 10)
            return;
          // The note's rectangle at drag start is captured once, and later moves are offsets from
          // this fixed origin.
          draggedStickyNoteOrigin
            = painter.getAllocation(draggableStickyNote);
        }
        // Example: origin (40,20,120,80), press at (100,50) and mouse at (130,45) give the
        // rectangle (70,15,120,80).
        draggedStickyNoteAlloc = new Rectangle(
          draggedStickyNoteOrigin.x + mouse.x - dragOrigin.x,
          draggedStickyNoteOrigin.y + mouse.y - dragOrigin.y,
          draggedStickyNoteOrigin.width,
          draggedStickyNoteOrigin.height);
        // changeNotify finds the cached allocation, stores this rectangle, writes the new document
        // position, and repaints both the old and the new area.
        painter.changeNotify(draggableStickyNote);
      }
    }

    /**
     * Set by a single left press; it is already non-null before the threshold is passed.
     */
    StickyNote draggableStickyNote;
    Point dragOrigin;
    /**
     * Non-null only once a drag is under way; mouseReleased and getDraggedStickyNoteAlloc both
     * test it as the drag marker.
     */
    Rectangle draggedStickyNoteOrigin;
    Rectangle draggedStickyNoteAlloc;

    /**
     * Returns the live drag rectangle only for the dragged note and only after the threshold;
     * Painter then uses it instead of a rectangle placed from the text position.
     */
    Rectangle getDraggedStickyNoteAlloc(StickyNote stickyNote) {
      return draggedStickyNoteOrigin != null
             && stickyNote == draggableStickyNote
             ? draggedStickyNoteAlloc
             : null;
    }

    void install() {
      painter.addMouseListener(this);
      painter.addMouseMotionListener(this);
    }

  }

  private final MouseHandler mouseHandler = new MouseHandler();

  /**
   * Mirrors the store's notes for the current document into stickyNoteList and keeps a property
   * listener on each listed note. It reloads everything when the text component's document
   * property changes.
   */
  final class StickyNoteDataHandler
    implements StickyNotesListener, PropertyChangeListener {

    public void contentChanged(StickyNotesEvent e) {
      if (textComponent == null)
        return;
      // Selection is cleared before the list is rebuilt, so a selected note does not outlive its
      // content.
      if (selectedStickyNote == e.getStickyNote())
        setSelectedStickyNote(null);
      Document document = textComponent.getDocument();
      // Events for other documents held in the same store are ignored.
      if (document == e.getDocument()) {
        StickyNote[] oldValue = stickyNoteList;
        // Listeners come off the old notes and go onto the new ones, so notes that left the store
        // stop reporting to this handler.
        if (stickyNoteList != null)
          for (int i = 0; i < stickyNoteList.length; i++)
            stickyNoteList[i].removePropertyChangeListener(this);
        // A null result is tolerated here and everywhere else as meaning there are no notes.
        stickyNoteList = stickyNotes.getAll(document);
        if (stickyNoteList != null)
          for (int i = 0; i < stickyNoteList.length; i++)
            stickyNoteList[i].addPropertyChangeListener(this);
        painter.changeAllNotify();
        propertyChangeSupport.firePropertyChange(
          "content", oldValue, stickyNoteList);
      }
    }

    public void stickyNoteAdded(StickyNotesEvent e) {
      if (textComponent == null)
        return;
      Document document = textComponent.getDocument();
      if (document == e.getDocument()) {
        StickyNote[] oldValue = stickyNoteList;
        stickyNoteList = stickyNotes.getAll(document);
        StickyNote stickyNote = e.getStickyNote();
        // Only the new note gets a listener; the other notes keep the ones they already have.
        stickyNote.addPropertyChangeListener(this);
        // Only the new note's rectangle is computed and repainted, rather than the whole cache.
        painter.addNotify(stickyNote);
        propertyChangeSupport.firePropertyChange(
          "content", oldValue, stickyNoteList);
      }
    }

    public void stickyNoteRemoved(StickyNotesEvent e) {
      if (textComponent == null)
        return;
      if (selectedStickyNote == e.getStickyNote())
        setSelectedStickyNote(null);
      Document document = textComponent.getDocument();
      if (document == e.getDocument()) {
        StickyNote[] oldValue = stickyNoteList;
        stickyNoteList = stickyNotes.getAll(document);
        StickyNote stickyNote = e.getStickyNote();
        stickyNote.removePropertyChangeListener(this);
        painter.removeNotify(stickyNote);
        propertyChangeSupport.firePropertyChange(
          "content", oldValue, stickyNoteList);
      }
    }

    /**
     * This handler listens both to notes and to the component's document property, so the event
     * source picks the path.
     */
    public void propertyChange(PropertyChangeEvent e) {
      if (e.getSource() instanceof StickyNote)
        stickyNoteChange(e);
      else
        documentChange();
    }

    void stickyNoteChange(PropertyChangeEvent e) {
      StickyNote stickyNote = (StickyNote)e.getSource();
      // Changes from notes no longer in the list are ignored.
      if (contains(stickyNote))
        painter.changeNotify(stickyNote);
    }

    /**
     * Full reload, used on install, on a store swap and on document replacement. Editing is
     * cancelled first because the edited note may not be in the new list.
     */
    void documentChange() {
      if (editor != null)
        editor.cancelEditing();
      Object oldValue = stickyNoteList;
      if (stickyNoteList != null)
        for (int i = 0; i < stickyNoteList.length; i++)
          stickyNoteList[i].removePropertyChangeListener(this);
      // With no installed component the list becomes null, and the painter then draws nothing.
      stickyNoteList
        = textComponent != null
        ? stickyNotes.getAll(textComponent.getDocument())
        : null;
      if (stickyNoteList != null)
        for (int i = 0; i < stickyNoteList.length; i++)
          stickyNoteList[i].addPropertyChangeListener(this);
      painter.changeAllNotify();
      propertyChangeSupport.firePropertyChange(
        "content", oldValue, stickyNoteList);
    }

    void install(JTextComponent textComponent) {
      textComponent.addPropertyChangeListener("document", this);
    }

    void uninstall(JTextComponent textComponent) {
      textComponent.removePropertyChangeListener("document", this);
    }

  }

  private final StickyNoteDataHandler stickyNoteDataHandler
    = new StickyNoteDataHandler();

  /**
   * Applies the editor's outcome to the edited note, then removes the editor component.
   */
  final class EditorHandler implements CellEditorListener {

    public void editingCanceled(ChangeEvent e) {
      // Guarded so that an event arriving while no editor component is installed does nothing.
      if (installedEditorComponent != null) {
        // On cancel, the note's stored text decides removal and the typed text is discarded. For
        // example, a note with empty text that is cancelled is removed from the store when
        // autoRemoveIfEmpty is true.
        String text = editedStickyNote.getText();
        if (autoRemoveIfEmpty
          && (text == null || text.length() == 0))
          stickyNotes.remove(
            textComponent.getDocument(), editedStickyNote);
        uninstallEditor();
      }
    }

    public void editingStopped(ChangeEvent e) {
      if (installedEditorComponent != null) {
        // On stop, the typed value is used: if it is empty or null the note is removed (when
        // autoRemoveIfEmpty is on); otherwise it becomes the note's text.
        String text = editor.getEditorValue();
        if (autoRemoveIfEmpty
          && (text == null || text.length() == 0))
          stickyNotes.remove(
            textComponent.getDocument(), editedStickyNote);
        else
          editedStickyNote.setText(text);
        uninstallEditor();
      }
    }

  }

  private final EditorHandler editorHandler = new EditorHandler();

  /**
   * Transparent overlay that paints notes through a CellRendererPane, caches each note's rectangle
   * in allocations, and claims mouse events only where a note is drawn.
   */
  final class Painter extends Component {

    public void paint(Graphics g) {
      if (stickyNoteList == null)
        return;
      // Painted last to first, so the first note ends up on top.
      for (int i = stickyNoteList.length - 1; i >= 0; i--) {
        StickyNote stickyNote = stickyNoteList[i];
        // The edited note is skipped because the editor component is shown in its place.
        if (stickyNote != editedStickyNote)
          paint(g, stickyNote);
      }
    }

    /**
     * Calls paint directly without clearing a background, since the overlay is transparent.
     */
    public void update(Graphics g) {
      paint(g);
    }

    void paint(Graphics g, StickyNote stickyNote) {
      Rectangle alloc = getAllocation(stickyNote);
      // hitClip skips notes that lie outside the region being repainted.
      if (alloc != null && g.hitClip(alloc.x, alloc.y, alloc.width, alloc.height)) {
        Component c = renderer.getStickyNoteRendererComponent(
          textComponent, stickyNote);
        // The renderer component is stamped at the note's rectangle through the pane rather than
        // kept as a child.
        cellRendererPane.paintComponent(g, c, textComponent,
                                        alloc.x, alloc.y,
                                        alloc.width, alloc.height, true);
      }
    }

    void updateDraggedPosition(StickyNote stickyNote, Rectangle alloc) {
      // The note's top-left corner is mapped back to a document offset, which becomes the note's
      // position.
      int newPosition = textComponent.viewToModel(alloc.getLocation());
      // isMutating makes changeNotify ignore the property event that setPosition raises, because
      // the caller already holds the new rectangle and repaints it itself.
      isMutating = true;
      stickyNote.setPosition(newPosition);
      isMutating = false;
    }

    final CellRendererPane cellRendererPane = new CellRendererPane();
    /**
     * Maps each note to its rectangle in text component coordinates; an absent or null entry means
     * the rectangle is recomputed on the next getAllocation.
     */
    final HashMap allocations = new HashMap(17);
    boolean isMutating = false;

    Rectangle getAllocation(StickyNote stickyNote) {
      try {
        // Cache first. On a miss, a note under drag takes its drag rectangle, and any other note
        // is placed from its document position.
        Rectangle alloc = (Rectangle)allocations.get(stickyNote);
        if (alloc == null) {
          alloc = mouseHandler.getDraggedStickyNoteAlloc(stickyNote);
          if (alloc != null) {
            updateDraggedPosition(stickyNote, alloc);
          } else {
            int position = stickyNote.getPosition();
            int docLength = textComponent.getDocument().getLength();
            // The position is clamped into [0, length-1]: in a document of length 5, position 9
            // becomes 4 and -2 becomes 0; an empty document gives -1, then 0.
            if (position >= docLength)
              position = docLength - 1;
            if (position < 0)
              position = 0;
            // modelToView gives the caret rectangle at that offset; its location is kept and its
            // size is replaced by the renderer's.
            alloc = textComponent.modelToView(position);
            if (alloc == null)
              return null;
            Component c = renderer.getStickyNoteRendererComponent(
              textComponent, stickyNote);
            // A Scrollable renderer's viewport size takes precedence over its preferred size.
            Dimension size = (c instanceof Scrollable)
                             ? ((Scrollable)c).getPreferredScrollableViewportSize()
                             : c.getPreferredSize();
            alloc.setSize(size);
          }
          // A dragged note's rectangle is cached too and reused until changeNotify replaces it.
          allocations.put(stickyNote, alloc);
        }
        return alloc;
      } catch (BadLocationException ex) {
        // A position the view cannot map leaves the note undrawn and unhittable.
        return null;
      }
    }

    StickyNote getStickyNoteAt(int x, int y) {
      if (stickyNoteList != null)
        for (int i = 0; i < stickyNoteList.length; i++) {
          StickyNote stickyNote = stickyNoteList[i];
          Rectangle alloc = getAllocation(stickyNote);
          if (alloc == null)
            return null;
          if (alloc.contains(x, y))
            return stickyNote;
        }
      return null;
    }

    /**
     * Repaints each old cached area to clear stale drawings, then recomputes and repaints every
     * rectangle; when hidden, only the cache is dropped and is rebuilt on the next lookup.
     */
    void changeAllNotify() {
      if (isVisible()) {
        for (Iterator i = allocations.values().iterator(); i.hasNext();)
          repaint((Rectangle)i.next());
        allocations.clear();
        if (stickyNoteList != null)
          for (int i = 0; i < stickyNoteList.length; i++) {
            Rectangle alloc = getAllocation(stickyNoteList[i]);
            if (alloc != null)
              repaint(alloc);
          }
      } else {
        allocations.clear();
      }
    }

    /**
     * Dropping the cache entry also repaints the area where the removed note was drawn.
     */
    void removeNotify(StickyNote stickyNote) {
      Rectangle alloc = (Rectangle)allocations.remove(stickyNote);
      if (alloc != null && isVisible())
        repaint(alloc);
    }

    void addNotify(StickyNote stickyNote) {
      if (isVisible()) {
        Rectangle alloc = getAllocation(stickyNote);
        if (alloc != null)
          repaint(alloc);
      }
    }

    void changeNotify(StickyNote stickyNote) {
      if (isMutating) // it's our change, we'll repaint soon..
        return;
      Rectangle oldAlloc = (Rectangle)allocations.get(stickyNote);
      if (oldAlloc == null) { // was not touched yet..
        if (isVisible()) {
          Rectangle newAlloc = getAllocation(stickyNote);
          if (newAlloc != null)
            repaint();
        }
      } else {
        // For the note under drag, the drag rectangle is kept and its document position updated;
        // any other note has its entry dropped and recomputed from its current state.
        Rectangle newAlloc = mouseHandler.getDraggedStickyNoteAlloc(stickyNote);
        if (newAlloc != null) {
          updateDraggedPosition(stickyNote, newAlloc);
        } else {
          allocations.remove(stickyNote);
          newAlloc = getAllocation(stickyNote);
        }
        // newAlloc is null when the position cannot be mapped; getAllocation treats that stored
        // null as a miss.
        allocations.put(stickyNote, newAlloc);
        if (isVisible()) {
          // Both areas are repainted, so the note is cleared where it was and drawn where it is
          // now.
          repaint(oldAlloc);
          if (newAlloc != null)
            repaint(newAlloc);
        }
      }
    }

    void repaint(StickyNote stickyNote) {
      Rectangle alloc = (Rectangle)allocations.get(stickyNote);
      if (alloc != null && isVisible())
        repaint(alloc);
    }

    void repaint(Rectangle rect) {
      repaint(rect.x, rect.y, rect.width, rect.height);
    }

    public boolean contains(Point p) {
      return contains(p.x, p.y);
    }

    /**
     * Hit testing defines the overlay's shape: Swing routes mouse events to the painter only over
     * a note, and elsewhere they reach the text component beneath.
     */
    public boolean contains(int x, int y) {
      return getStickyNoteAt(x, y) != null;
    }

    public boolean isOpaque() {
      return false;
    }

    public boolean isFocusTraversable() {
      return false;
    }

    /**
     * Layout is skipped here, because ContainerHandler sizes the overlay directly with setBounds.
     */
    public void invalidate() { }

    public void validate() { }

  }

  private final Painter painter = new Painter();

  //-- Visible -----------------------------------------------------------

  public boolean isVisible() {
    return painter.isVisible();
  }

  public void setVisible(boolean value) {
    if (value != isVisible()) {
      // Hiding also cancels editing, so no editor stays open over notes that are no longer
      // painted.
      painter.setVisible(value);
      if (!value && editor != null)
        editor.cancelEditing();
      propertyChangeSupport.firePropertyChange("visible", !value, value);
    }
  }

  //-- Editor Installation -----------------------------------------------

  private StickyNote editedStickyNote;
  private Component installedEditorComponent;

  /**
   * The note must be in the current list. Any editing in progress is stopped first, so only one
   * note is edited at a time.
   */
  public void editStickyNote(StickyNote stickyNote) {
    if (!contains(stickyNote))
      throw new IllegalArgumentException();
    if (textComponent != null && editor != null) {
      editor.stopEditing();
      Rectangle rect = painter.getAllocation(stickyNote);
      // A note without a rectangle gets no editor.
      if (rect != null) {
        // The repaint is queued before editedStickyNote is set, so by the time it runs the note is
        // skipped and the editor shows in its place.
        painter.repaint(stickyNote);
        editedStickyNote = stickyNote;
        installEditor(rect, stickyNote.getText(), stickyNote.getColor());
      }
    }
  }

  protected void installEditor(
    Rectangle rect, String text, Color color) {
    installedEditorComponent = editor.getStickyNoteEditorComponent(
      textComponent, rect, text, color);
    // Index 0 puts the editor in front of the painter, and ContainerHandler.run accepts it in that
    // slot.
    textComponent.add(installedEditorComponent, 0);
    textComponent.repaint(rect);
  }

  protected void uninstallEditor() {
    if (installedEditorComponent != null) {
      // Focus is read before removal, since removing the component takes focus away from it.
      boolean editorHadFocus = installedEditorComponent.hasFocus();
      textComponent.repaint(installedEditorComponent.getBounds());
      textComponent.remove(installedEditorComponent);
      installedEditorComponent = null;
      if (editorHadFocus)
        textComponent.requestFocusInWindow();
      // Repaints where the edited note was; editedStickyNote is cleared right after, so the note
      // is drawn again.
      painter.repaint(editedStickyNote);
      editedStickyNote = null;
    }
  }

  //-- Selected Sticky Note -----------------------------------------------

  private StickyNote selectedStickyNote = null;

  /**
   * Moves the selected note to index 0 of stickyNoteList by swapping it with the current first
   * note, so it is painted last and hit first. For example, [A,B,C] with C selected becomes
   * [C,B,A].
   */
  public void setSelectedStickyNote(StickyNote stickyNote) {
    if (stickyNote != selectedStickyNote) {
      // A note outside the current list is rejected; null clears the selection without reordering.
      if (stickyNote != null && !contains(stickyNote))
        throw new IllegalArgumentException();
      if (stickyNote != null) {
        int index = CollectionUtils.indexOf(stickyNoteList, stickyNote);
        if (index != 0) {
          StickyNote swapped = stickyNoteList[0];
          stickyNoteList[0] = stickyNote;
          stickyNoteList[index] = swapped;
          // Only the selected note's area is repainted, now above any note it overlaps.
          painter.repaint(stickyNote);
        }
      }
      StickyNote oldSelectedStickyNote = selectedStickyNote;
      selectedStickyNote = stickyNote;
      propertyChangeSupport.firePropertyChange(
        "selection", oldSelectedStickyNote, selectedStickyNote);
    }
  }

  public StickyNote getSelectedStickyNote() {
    return selectedStickyNote;
  }

  //-- Painting -----------------------------------------------------------

  public StickyNote getStickyNoteAt(int x, int y) {
    return painter.getStickyNoteAt(x, y);
  }

  //-- Properties ---------------------------------------------------------

  private PropertyChangeSupport
    propertyChangeSupport = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(
    String propertyName, PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(
    String propertyName, PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
  }

  //----------------------------------------------------------------------

  private boolean autoRemoveIfEmpty = true;

  /**
   * Decides whether EditorHandler removes a note whose text ends up null or empty.
   */
  public void setAutoRemoveIfEmpty(boolean value) {
    if (autoRemoveIfEmpty != value) {
      autoRemoveIfEmpty = value;
      propertyChangeSupport.firePropertyChange(
        "autoRemoveIfEmpty", !value, value);
    }
  }

  public boolean getAutoRemoveIfEmpty() {
    return autoRemoveIfEmpty;
  }

  /**
   * Order matters: index 0 is painted topmost and hit first, and setSelectedStickyNote reorders
   * the array in place.
   */
  private StickyNote[] stickyNoteList;

  public StickyNote[] getContent() {
    // Returns a copy, so callers cannot reorder the internal array that sets paint and hit order.
    return stickyNoteList == null ? null
      : (StickyNote[])stickyNoteList.clone();
  }

  public boolean contains(StickyNote stickyNote) {
    // Membership is checked only against the current document's list.
    return stickyNoteList != null
      && CollectionUtils.contains(stickyNoteList, stickyNote);
  }

  //-- Popup Menu -----------------------------------------------------------

  final class PopupMenuHandler extends MouseAdapter {

    /**
     * Holds either a ready JPopupMenu or a Factory; a factory is used on the first trigger, and
     * its product replaces it.
     */
    PopupMenuHandler(Object popupMenu) {
      this.popupMenu = popupMenu;
    }

    public void mouseReleased(MouseEvent e) {
      // The popup trigger is checked on both release and press, because platforms differ in which
      // event carries it.
      if (e.isPopupTrigger())
        mousePopupTrigger(e);
    }

    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger())
        mousePopupTrigger(e);
    }

    void mousePopupTrigger(MouseEvent e) {
      Point p = e.getPoint();
      StickyNote clickedStickyNote
        = painter.getStickyNoteAt(p.x, p.y);
      // The menu opens only over a note, at painter coordinates, which equal text component
      // coordinates.
      if (clickedStickyNote != null)
        getPopupMenu().show(painter, p.x, p.y);
    }

    Object popupMenu;

    JPopupMenu getPopupMenu() {
      if (popupMenu instanceof Factory) {
        // The factory runs once, and later triggers reuse the same menu; a product that is not a
        // JPopupMenu raises IllegalStateException.
        popupMenu = ((Factory)popupMenu).createObject();
        if (!(popupMenu instanceof JPopupMenu))
          throw new IllegalStateException(
            "Factory did not produce JPopupMenu instance");
      }
      return (JPopupMenu)popupMenu;
    }

    void install() {
      painter.addMouseListener(this);
    }

    void uninstall() {
      painter.removeMouseListener(this);
      // Hides a menu that already exists; a factory that was never used has no menu to hide.
      if (popupMenu instanceof JPopupMenu)
        ((JPopupMenu)popupMenu).setVisible(false);
    }

  }

  private PopupMenuHandler popupMenuHandler;

  public void setPopupMenu(JPopupMenu popupMenu) {
    setPopupMenuObject(popupMenu);
  }

  public void setPopupMenu(Factory popupMenuFactory) {
    setPopupMenuObject(popupMenuFactory);
  }

  private void setPopupMenuObject(Object popupMenu) {
    // The old handler is detached before a new one is installed, so at most one popup handler
    // listens on the painter; passing null removes the popup menu.
    if (popupMenuHandler != null)
      popupMenuHandler.uninstall();
    popupMenuHandler
      = popupMenu != null ? new PopupMenuHandler(popupMenu) : null;
    if (popupMenuHandler != null)
      popupMenuHandler.install();
  }

}
