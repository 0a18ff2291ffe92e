package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.event.CellEditorListener;
import javax.swing.text.JTextComponent;

/**
 * An editor to be used by a sticky notes-aware text editor.
 * <code>StickyNoteEditor</code> can be viewed as a live editor for
 * a part of a <code>StickyNotes</code> collection.
 *
 */
public interface StickyNoteEditor {

    /**
     * Returns a component which can be directly installd as a child of
     * another component and which performs the actual editing. The
     * component is supposed to handle actions associated with in-place
     * editing like handling key events and stopping editing on a focus
     * lost event. It must provide also some means for reading result
     * value and stopping-cancelling editing.
     *
     * @param   owner               a text component to which it is assumed
     *            this component will be added.
     * @param   rect                a rectangle within text component in
     *            which this component will be placed.
     * @param   valueToEdit         an initial value for this editor.
     * @param   backgroundColor     a background color for the component.
     */
    Component getStickyNoteEditorComponent(
        JTextComponent owner, Rectangle rect, String valueToEdit, Color backgroundColor);

    /**
     * The method shall be invoked by the editor when the value edited
     * has been confirmed by the user (e.g. by pressing the ENTER key).
     *
     */
    void stopEditing();

    /**
     * The method shall be invoked by the editor when editing has been
     * cancelled by the user (e.g. by pressing the ESC key).
     *
     */
    void cancelEditing();

    /**
     * Returns a value which has been entered in this editor by the user.
     *
     */
    String getEditorValue();

    /**
     * Listener management methods.
     *
     */
    void addCellEditorListener(CellEditorListener l);
    void removeCellEditorListener(CellEditorListener l);
}
