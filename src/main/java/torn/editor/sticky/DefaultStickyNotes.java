/*
 * Keeps each Swing document's sticky notes in a list held in a weak map, so a document's notes go
 * away once nothing else references that document. Queries, single additions and removals, and
 * wholesale replacement all work on that per-document list. Each change that actually alters the
 * list is reported to registered listeners through the sticky notes event dispatcher. A document
 * never maps to an empty list: an entry is created on the first addition and dropped when its last
 * note is removed or an empty set is stored.
 */
package torn.editor.sticky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;

import javax.swing.text.Document;

import torn.util.ListenerList;

public class DefaultStickyNotes implements StickyNotes {

    private final WeakHashMap stickyNotesForDocument = new WeakHashMap(37);

    // -------------------------------------------------------------------------
    // StickyNotes implementation

    public StickyNote[] getAll(Document document) {
        if (document == null)
            throw new IllegalArgumentException();
        ArrayList stickyNotes = (ArrayList)stickyNotesForDocument.get(document);
        // Returns a fresh array copy, or null rather than an empty array when the document has no
        // notes.
        return stickyNotes != null ? (StickyNote[])stickyNotes.toArray(new StickyNote[stickyNotes.size()]) : null;
    }

    public void setAll(Document document, StickyNote[] stickyNotes) {
        if (document == null)
            throw new IllegalArgumentException();
          // Null and empty arrays both mean clear, and listeners hear of it only if an entry
          // existed.
          if (stickyNotes == null || stickyNotes.length == 0) {
            // remove sticky notes for the new content
            if (stickyNotesForDocument.remove(document) != null) {
                // fire change notifications only if anything happend
                fireCollectionChanged(document);
            }
        } else {
            // sticky notes for the new content
            ArrayList _stickyNotes = new ArrayList(Arrays.asList(stickyNotes));
            // The array is copied into a new list, so later writes to the caller's array leave the
            // stored notes unchanged.
            stickyNotesForDocument.put(document, _stickyNotes);
            // fire change notifications
            fireCollectionChanged(document);
        }
    }

    public void add(Document document, StickyNote stickyNote) {
        if (document == null || stickyNote == null)
            throw new IllegalArgumentException();
        ArrayList stickyNotes = (ArrayList)stickyNotesForDocument.get(document);
        if (stickyNotes == null) {
            stickyNotes = new ArrayList();
            stickyNotesForDocument.put(document, stickyNotes);
        }
        // New notes go to the front, so getAll lists the most recent first; duplicates are not
        // checked, so the same note can be stored twice.
        stickyNotes.add(0, stickyNote);
        // fire change notifications
        fireStickyNoteAdded(document, stickyNote);
    }

    public void remove(Document document, StickyNote stickyNote) {
        if (document == null || stickyNote == null)
            throw new IllegalArgumentException();
        ArrayList stickyNotes = (ArrayList)stickyNotesForDocument.get(document);
        // ArrayList.remove drops only the first equal note, and nothing is fired when the note was
        // absent.
        if (stickyNotes != null && stickyNotes.remove(stickyNote)) {
            // Dropping the emptied list makes getAll return null for this document again.
            if (stickyNotes.isEmpty())
                stickyNotesForDocument.remove(document);
            // fire change notifications
            fireStickyNoteRemoved(document, stickyNote);
        }
    }

    public boolean contains(Document document, StickyNote stickyNote) {
        if (document == null || stickyNote == null)
            throw new IllegalArgumentException();
        ArrayList stickyNotes = (ArrayList)stickyNotesForDocument.get(document);
        return stickyNotes != null ? stickyNotes.contains(stickyNote) : false;
    }

    // -------------------------------------------------------------------------
    // StickyNotesListener management

    protected ListenerList listenerList = new ListenerList();

    public void addStickyNotesListener(StickyNotesListener l) {
        listenerList.add(l);
    }

    public void removeStickyNotesListener(StickyNotesListener l) {
        listenerList.remove(l);
    }

    protected void fireCollectionChanged(Document document) {
        listenerList.dispatchEvent(StickyNotesEvent.DISPATCHER, new StickyNotesEvent(this, document));
    }

    protected void fireStickyNoteAdded(Document document, StickyNote stickyNote) {
        listenerList.dispatchEvent(
            StickyNotesEvent.DISPATCHER,
            new StickyNotesEvent(this, document, StickyNotesEvent.STICKY_NOTE_ADDED, stickyNote)
        );
    }

    protected void fireStickyNoteRemoved(Document document, StickyNote stickyNote) {
        listenerList.dispatchEvent(
            StickyNotesEvent.DISPATCHER,
            new StickyNotesEvent(this, document, StickyNotesEvent.STICKY_NOTE_REMOVED, stickyNote)
        );
    }
}
