/*
 * Declares a disposable editor, built on the Editor context, that exposes the Swing component tree
 * behind it and offers whole-text replacement, retrieval and caret placement on its document.
 */
package torn.editor;

import java.awt.Component;

import javax.swing.JLayeredPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.context.Editor;
import torn.editor.gutter.Gutter;
import torn.util.Disposable;

public interface RichTextEditor extends Editor, Disposable {
    
    public Component getPane();
    
    public Gutter getGutter();
    
    public JLayeredPane getLayers();
    
    public JTextComponent getTextComponent();
    
    public Document getDocument();
    
    public void setText(String text);
    
    public String getText();    
    
    public void moveCaretTo(int position); 
}
