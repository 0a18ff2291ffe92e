package torn.editor.transform;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import torn.editor.common.Fragment;

public interface TextTransform
{
  /**
   * @param fragment the region in the document that needs to be transformed
   */
  Fragment transformText(Document text, Fragment fragment) throws BadLocationException;
}
