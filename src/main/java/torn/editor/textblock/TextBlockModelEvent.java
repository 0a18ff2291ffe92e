/*
 * Abstract change event of a TextBlockModel that reports whether its document changed and which
 * blocks were removed, inserted or changed.
 */
package torn.editor.textblock;

import java.util.EventObject;

import torn.util.EventDispatcher;

public abstract class TextBlockModelEvent extends EventObject {

    public TextBlockModelEvent(TextBlockModel source) {
        super(source);
    }
    
    public abstract boolean hasDocumentChanged();
    
    public abstract TextBlock[] getRemovedBlocks();
    public abstract TextBlock[] getInsertedBlocks();
    public abstract TextBlock[] getChangedBlocks();
    
    
    /**
     * Shared dispatcher that casts the listener and event, then calls nodelChanged; any other
     * listener type throws ClassCastException.
     */
    public static final EventDispatcher DISPATCHER = new EventDispatcher() {
        public void dispatchEvent(Object listener, EventObject event) {
            ((TextBlockModelListener)listener).nodelChanged((TextBlockModelEvent)event);
        }
    };
}
