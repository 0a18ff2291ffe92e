package torn.editor.transform;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

public abstract class SimpleTextTransform implements TextTransform
{

  public Fragment transformText(Document text, Fragment region) throws BadLocationException
  {
    Segment segment = SegmentCache.getSegment();
    try
    {
      int startOffset = region.getStartOffset();
      int length = region.getLength();
      text.getText(startOffset, length, segment);
      StringBuffer buffer = new StringBuffer();
      transformText(segment.array, segment.offset, segment.count, buffer);
      text.remove(startOffset, length);
      text.insertString(startOffset, buffer.toString(), null);
      return new Fragment(startOffset, buffer.length());

    } finally
    {
      SegmentCache.releaseSegment(segment);
    }
  }


  /**
   * Convert the text given by chars and append it to the end of buffer.  ie.,
   *    Do not start at the beginning of buffer, rather append the transformed
   *    text onto the buffer's contents.
   */
  protected abstract void transformText(char[] chars, int begin, int count,
                                        StringBuffer buffer);
}
