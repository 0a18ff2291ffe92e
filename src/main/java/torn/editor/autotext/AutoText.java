package torn.editor.autotext;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.common.TextComponentDocumentHandler;

/**
 * Implements auto text fill during typing.
 * Add some text by looking at previous text (and/or other document stuff).
 * It is typically used to auto-close syntax elements (like tags, parens, etc.)
 * during typing.
 *
 * @see AutoTextGenerator
 */
public class AutoText {

    /** Text component this object is installed on. */
    private JTextComponent textComponent;
    
    /**
     * Generator of auto text to insert. If null then no auto text is inserted.
     * @see #setAutoTextGenerator
     */
    private AutoTextGenerator autoTextGenerator;
    
    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------
    
    /**
     * Construct auto text object with no {@link AutoTextGenerator}.
     */
    public AutoText() {
    }
    
    /**
     * Construct auto text object with specific {@link AutoTextGenerator}.
     */
    public AutoText(AutoTextGenerator autoTextGenerator) {
        this.autoTextGenerator = autoTextGenerator;
    }
    
    /**
     * Set a generator of auto text to insert. If null then no auto text is inserted.
     */
    public void setAutoTextGenerator(AutoTextGenerator autoTextGenerator) {
        this.autoTextGenerator = autoTextGenerator;
    }
    
    /**
     * Get the generator of auto text to insert. If null then no auto text is inserted.
     */
    public AutoTextGenerator setAutoTextGenerator() {
        return autoTextGenerator;
    }
 
    // ------------------------------------------------------------------------
    // Main document listener
    // ------------------------------------------------------------------------
    
    final class DocumentHandler extends TextComponentDocumentHandler implements Runnable {
        
        /**
         * Since we must work after document is updated listens to insert update
         * and in those make sure that the actual invocation occurs later.
         * We check given offset with -1 to know whether it is pending.
         */
        private int offset = -1;
        
        public void insertUpdate(DocumentEvent e) {
            // Track the insertion of just one character (from the keyboard)
            if (e.getLength() == 1) {
                offset = e.getOffset();
                SwingUtilities.invokeLater(this);
            }
        }
        
        /**
         * Do what is needed to be done after the document was changed
         * if the change occured from a keyboard.
         */
        public void run() {
            // Must ensure that the object's component's type id is correct.
            // If it is not then just do nothing.
            if (!featureCanBeInvokedOnObjectType(textComponent)) {
                return;
            }
            if (offset != -1) {
                maybeInsertText(offset + 1);
                offset = -1; // Mark as inproceeded
            }
        }
        
    } // End of document listener class

    /**
     * Check whether the feature can be invoked for the given document's type.
     */
    private static boolean featureCanBeInvokedOnObjectType(JTextComponent textComponent) {
        final int PALIO = 1;
        final int GROOVY = 101;
        Long type = (Long)textComponent.getClientProperty("typeID");
        if (type.longValue() == PALIO)
            return true;
        else if (type.longValue() == GROOVY)
            return false; // cannot be invoked for groovy scripts
        return false; // can be invoked only for palio
    }

    private final DocumentHandler documentHandler = new DocumentHandler();

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    /** Get text component this object is installed on. */
    public JTextComponent getTextComponent() {
        return textComponent;
    }
    
    /**
     * Check whether text should be inserted at the given offset and do so when necessary. 
     */
    protected void maybeInsertText(int offset) {
        // Return immediately if there is set no auto text generator.
        if (autoTextGenerator == null) {
            return;
        }
        
        Document document = textComponent.getDocument();
        if (offset >= 0 && offset <= document.getLength()) { // sanity check
            String text = autoTextGenerator.getAutoText(document, offset);
            if (text != null) {
                try {
                    document.insertString(offset, text, null);
                    textComponent.getCaret().setDot(offset + text.length());
                } catch (BadLocationException e) {
                }
            }
        }
    }
 
    // ------------------------------------------------------------------------
    // Handle the text component
    // ------------------------------------------------------------------------
        
    public void install(JTextComponent textComponent) {
        documentHandler.install(textComponent);
        this.textComponent = textComponent;
    }
    
    public void uninstall(JTextComponent textComponent) {
        documentHandler.uninstall(textComponent);
        this.textComponent = null;
    }
}
