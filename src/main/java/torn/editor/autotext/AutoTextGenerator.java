package torn.editor.autotext;

import javax.swing.text.Document;

/**
 * Generator of auto text to add to documents according to current context.
 * General rule is to look in the document's text in the smallest
 * possible context and find possible portion of text to be inserted.
 * Typical use is to insert closing brackets, tags, parentheses, etc.
 *
 * @see AutoText
 */
public interface AutoTextGenerator {
    
    /**
     * Given a document and an offset in it check whether some
     * auto text should be inserted behind the given offset.
     *
     * @param document document that was changed.
     * @param offset current position into the document after the addition
     *  of the character.
     * @return text to add at the given offset or null if none should be added.
     */
    public String getAutoText(Document document, int offset);

}
