/*
 * Receives a collection's notifications: one note added, one removed, or the whole content
 * changed.
 */
package torn.editor.sticky;

import java.util.EventListener;

public interface StickyNotesListener extends EventListener {

    void stickyNoteAdded(StickyNotesEvent event);
    void stickyNoteRemoved(StickyNotesEvent event);
    void contentChanged(StickyNotesEvent event);
}
