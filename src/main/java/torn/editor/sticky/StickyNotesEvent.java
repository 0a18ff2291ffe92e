package torn.editor.sticky;

import java.util.EventObject;

import javax.swing.text.Document;

import torn.util.EventDispatcher;

public class StickyNotesEvent extends EventObject {

    /**
     * Sticky note has been added to the collection.
     */
    public static final int STICKY_NOTE_ADDED = 0;
    /**
     * Sticky note has been removed from the collection.
     */
    public static final int STICKY_NOTE_REMOVED = 1;
    /**
     * Collection of stikcy notes has changed.
     */
    public static final int CONTENT_CHANGED = 2;

    private final Document document;
    private final int type;
    private final StickyNote note;

    public StickyNotesEvent(StickyNotes source, Document document) {
        this(source, document, CONTENT_CHANGED, null);
    }

    public StickyNotesEvent(StickyNotes source, Document document, int type, StickyNote note) {
        super(source);
        if (document == null)
            throw new IllegalArgumentException();
        if (type < 0 || type > 2)
            throw new IllegalArgumentException();
        if ((type == CONTENT_CHANGED) ^ (note == null))
            throw new IllegalArgumentException();
        this.document = document;
        this.type = type;
        this.note = note;
    }

    /**
     * Returns a StickyNotesEvent type. One of <code>STICKY_NOTE_ADDED</code>
     * <code>STICKY_NOTE_REMOVED</code> or <code>CONTENT_CHANGED</code>.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns a <code>Document</code> whose stickyNotes have changed.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Returns a <code>StickyNote</code> being added or removed if this
     * event was fired due to note being added or removed.
     * If this event was fired due to general content change, method will
     * return <code>null</code>.
     */
    public StickyNote getStickyNote() {
        return note;
    }


    public static final EventDispatcher DISPATCHER =
        new EventDispatcher() {
            public void dispatchEvent(Object _listener, EventObject _event) {
                StickyNotesListener listener = (StickyNotesListener)_listener;
                StickyNotesEvent event = (StickyNotesEvent)_event;
                switch (event.getType()) {
                    case STICKY_NOTE_ADDED:
                        listener.stickyNoteAdded(event);
                        break;
                    case STICKY_NOTE_REMOVED:
                        listener.stickyNoteRemoved(event);
                        break;
                    case CONTENT_CHANGED:
                        listener.contentChanged(event);
                        break;
                }
            }
        };
}
