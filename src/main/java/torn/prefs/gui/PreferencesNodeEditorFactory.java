package torn.prefs.gui;

import torn.prefs.NodeDescription;

/**
 * An abstract factory returning node editors for a given <CODE>NodeDescription</CODE>.
 */

public interface PreferencesNodeEditorFactory {
     
    PreferencesNodeEditor createEditor(NodeDescription node);

}
