/*
 * Listener for TextBlockModel changes, called through nodelChanged with the describing event.
 */
package torn.editor.textblock;

import java.util.EventListener;

public interface TextBlockModelListener extends EventListener {
    public void nodelChanged(TextBlockModelEvent event);
}
