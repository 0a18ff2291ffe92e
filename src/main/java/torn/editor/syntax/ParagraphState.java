package torn.editor.syntax;

/**
 * State that may be associated with a paragraph.
 */
public interface ParagraphState 
{
    /**
     * Clears the state.
     */
    void clear();


}
