package torn.editor.sticky;

import javax.swing.text.Document;

/**
 * A collection of sticky notes associated with documents.
 *
 * @see       StickyNote
 * @see       StickyNotesListener
 *
 */
public interface StickyNotes {

    /**
     * Returns an array of all <code>StickyNote<code> instances associated
     * with the given document.
     *
     */
    StickyNote[] getAll(Document document);

    /**
     * Sets an array of all <code>StickyNote<code> instances associated
     * with the given document.
     *
     */
    void setAll(Document document, StickyNote[] stickyNotes);

    /**
     * Adds a <code>StickyNote<code> to this collection associated with
     * the specified document.
     *
     */
    void add(Document document, StickyNote stickyNote);

    /**
     * Removes a <code>StickyNote<code> from this collection associated
     * with the specified document.
     */
    void remove(Document document, StickyNote stickyNote);

    /**
     * Returns wheather the specified sticky note is added to collection.
     *
     */
    boolean contains(Document document, StickyNote stickyNote);

    /**
     * Listener management.
     *
     */
    void addStickyNotesListener(StickyNotesListener l);

    void removeStickyNotesListener(StickyNotesListener l);
}
