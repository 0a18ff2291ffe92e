/*
 * Interface for a model that groups the lines of a Swing Document into TextBlock objects, found by
 * line or by index, with listeners for model changes.
 */
package torn.editor.textblock;

import javax.swing.text.Document;

public interface TextBlockModel {
    public void setDocument(Document document);
    public Document getDocument();

    public TextBlock getLastBlockBeforeLine(int line);
    public TextBlock getFirstBlockAfterLine(int line);
    public TextBlock getBlockAtLine(int line);

    public int getBlockCount();
    public TextBlock getBlock(int index);

    public void addTextBlockModelListener(TextBlockModelListener listener);
    public void removeTextBlockModelListener(TextBlockModelListener listener);
}
