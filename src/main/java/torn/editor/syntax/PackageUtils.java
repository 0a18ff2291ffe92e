/*
 * Static helpers for the syntax package. They test whether a Segment holds only whitespace,
 * compare the token types of two TokenSets over a prefix, and read a span of a Swing Document into
 * a Segment the caller supplies.
 */
package torn.editor.syntax;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

class PackageUtils
{
  /**
   * Only looks at the characters from offset to offset + count, not at the whole backing array. An
   * empty segment counts as whitespace.
   */
  static boolean isWhitespace(final Segment text)
  {
    for (int i = text.offset; i < text.offset + text.count; i++)
    {
      if (!Character.isWhitespace(text.array[i]))
      {
        return false;
      }
    }
    return true;
  }
  
  
  /**
   * Compares positions 0 to length - 1 only. A length of 0 gives true.
   */
  static boolean isTokenLayoutIdentical(TokenSet first, TokenSet second,
    final int length)
  {
    if (first == second) return true;
    
    for (int i = 0; i < length; i++)
    {
      if (first.getTokenType(i) != second.getTokenType(i))
      {
        return false;
      }
    }
    
    return true;
  }
  
  
  /**
   * Reads the span up to endOffset, not including it.
   */
  static void getText(final Document document, final int startOffset, 
    final int endOffset, Segment text)
  {
    try
    {
      if (document.getLength() < startOffset)
      {
        System.out.println("bdzie blad..!");
      }
      document.getText(startOffset, endOffset - startOffset, text);
      assert (text.count == endOffset - startOffset);
    } 
    catch (BadLocationException ex)
    {
      // On a bad location the segment is handed back to SegmentCache before the unchecked
      // exception is thrown, so the caller must not use it afterwards.
      SegmentCache.releaseSegment(text);
      throw new RuntimeException("Bad location : " + startOffset +
        ", " + endOffset);
    }
  }
}
