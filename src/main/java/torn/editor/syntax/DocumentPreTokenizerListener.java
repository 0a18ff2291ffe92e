package torn.editor.syntax;

import javax.swing.event.DocumentEvent;

/**
 * Document listener interface allowing one to use pre-update
 * notification rather than post-update.
 *
 */
public interface DocumentPreTokenizerListener {
    
    void insertUpdate(DocumentEvent e);
    
    void removeUpdate(DocumentEvent e);

}
