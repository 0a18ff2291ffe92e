/*
 * Tests EditContext, which loads an item's text into the editors registered with it, keeps unsaved
 * edits per item so that every editor opening that item sees them, and saves or revokes them
 * through the loadContent and storeContent hooks of a subclass. Context is a small subclass backed
 * by a map. The test follows item 1 through an edit, a save, a second edit and a revoke, and
 * collects the listener's event types in order.
 */
package torn.editor.context;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import torn.editor.DefaultRichTextEditor;
import torn.gui.Swing;

class EditContextTest {

    /** A caller's context that stores texts by item. */
    static class Context extends EditContext {
        /**
         * Saved text by item id; the test fills it to set up items and removes an entry to make a
         * reload fail.
         */
        final Map<Object, String> store = new HashMap<Object, String>();

        protected Object loadContent(Object itemID, String contentType) throws StorageException {
            // A missing item throws instead of giving null, so the revoke callback and
            // setEditedItem(a, 3) both see a failure.
            if (!store.containsKey(itemID)) throw new StorageException("No item " + itemID);
            return store.get(itemID);
        }

        /**
         * Each id given is saved with its current edited text of the default content type.
         */
        protected void storeContent(Object[] itemIDs) {
            for (Object id : itemIDs)
                store.put(id, (String)getEditedContent(id, AbstractEditor.DEFAULT_CONTENT_TYPE));
        }
    }

    @Test
    void editorsOfOneItemShareItsUnsavedChanges() throws Throwable {
        Swing.run(() -> {
            Context context = new Context();
            context.store.put(1, "one");
            context.store.put(2, "two");
            final List<Integer> events = new ArrayList<Integer>();
            context.addEditContextListener(new EditContextAdapter() {
                public void itemModified(EditContextEvent e) {
                    events.add(e.getType());
                }

                public void changesSaved(EditContextEvent e) {
                    events.add(e.getType());
                }

                public void changesRevoked(EditContextEvent e) {
                    events.add(e.getType());
                }
            });
            DefaultRichTextEditor a = new DefaultRichTextEditor(), b = new DefaultRichTextEditor();
            context.register(a);
            context.register(b);

            context.setEditedItem(a, 1);
            assertEquals("one", a.getText());
            assertFalse(context.isAnyItemModified());
            // Offset 3 is the end of "one", so the text becomes "one!" and item 1 counts as
            // modified.
            a.getDocument().insertString(3, "!", null);
            assertTrue(context.isItemModified(1));
            // Moving editor a to item 2 keeps item 1's unsaved text in the context.
            context.setEditedItem(a, 2);
            assertEquals("two", a.getText());
            context.setEditedItem(b, 1);
            // Editor b gets the unsaved "one!", not the stored "one".
            assertEquals("one!", b.getText());

            // Saving writes "one!" to the map and clears the modified state.
            context.saveChanges(1);
            assertEquals("one!", context.store.get(1));
            assertFalse(context.isAnyItemModified());

            b.getDocument().insertString(0, "?", null);
            // Once the stored copy is gone, the reload done by revokeChanges fails.
            context.store.remove(1);
            final List<Object> errors = new ArrayList<Object>();
            context.revokeChanges(1, (itemID, contentType, ex) -> errors.add(itemID));
            // The failure is passed to the callback once, and item 1 still ends up unmodified.
            assertEquals(1, errors.size());
            assertFalse(context.isItemModified(1));
            // Item 3 was never stored, so the StorageException from loadContent reaches the
            // caller.
            assertThrows(StorageException.class, () -> context.setEditedItem(a, 3));
            // Events: modified by "!", saved, modified by "?", revoked.
            assertEquals(java.util.Arrays.asList(EditContextEvent.ITEM_MODIFIED, EditContextEvent.CHANGES_SAVED,
                    EditContextEvent.ITEM_MODIFIED, EditContextEvent.CHANGES_REVOKED), events);
            a.dispose();
            b.dispose();
        });
    }
}
