package torn.editor.marker;

import javax.swing.text.Document;

import torn.editor.common.Fragment;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.util.TagInfo;
import torn.editor.syntax.util.TagParser;

  /**
   * This class automatically define html tags (opening and closing) and
   * returns fragment for painting depending on current caret position in documet.
   */
  public class HTMLMarkAreaSelector implements MarkAreaSelector {
    public Fragment getFragmentToMark( Document doc, int currentPosition ) 
    {
      if( doc instanceof SyntaxDocument )
      {
        TagInfo tag = TagParser.findComplementaryTag( ( SyntaxDocument )doc, currentPosition );
        return tag != null ? new Fragment( tag.getTagStartOffset( ), tag.getTagLength( ) ) : null;
      }
      
      return null;
    }
}
