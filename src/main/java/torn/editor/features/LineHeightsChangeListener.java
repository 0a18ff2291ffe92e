/*
 * Receives line-height changes through one callback per event kind, chosen by
 * LineHeightsChangeEvent.DISPATCHER.
 */
package torn.editor.features;

import java.util.EventListener;

public interface LineHeightsChangeListener extends EventListener {
    void linesInserted(LineHeightsChangeEvent e);

    void linesRemoved(LineHeightsChangeEvent e);

    void linesChanged(LineHeightsChangeEvent e);
}
