/*
 * Applies case changes to a span of a Swing Document: upper case, lower case, inverted case and
 * per-word capitalization. Each factory method passes a fixed index into getLazyInstance, which
 * builds the matching nested class by reflection on first use and caches it in instances. The
 * three character-by-character transforms only map characters and leave the document handling to
 * SimpleTextTransform. CapitalizeTransform does its own document work: it reads the fragment,
 * splits it into word-break pieces, capitalizes letter-only pieces that follow whitespace or the
 * document start, then replaces the text and returns the new span.
 */
package torn.editor.transform;

import java.text.BreakIterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

/**
 * This class creates case-transforms.
 */
public class TextTransformFactory
{
  /**
   * Array positions are the indices the factory methods pass in, so reordering entries changes
   * which transform each method returns.
   */
  private static final String[] classNames = new String[]{
    "torn.editor.transform.TextTransformFactory$UpperCaseTransform",
    "torn.editor.transform.TextTransformFactory$LowerCaseTransform",
    "torn.editor.transform.TextTransformFactory$InvertCaseTransform",
    "torn.editor.transform.TextTransformFactory$CapitalizeTransform",
  };

  /**
   * Parallel to classNames; a null slot means that transform has not been built yet.
   */
  private static final TextTransform[] instances = new TextTransform[classNames.length];

  private static TextTransform getLazyInstance(int i)
  {
    TextTransform result = instances[i];
    if (result == null)
    {
      try
      {
        // Any reflective failure, such as a missing class or constructor, is turned into an
        // InternalError below.
        result = (TextTransform) Class.forName(classNames[i]).newInstance();
      } catch (Exception ignored)
      {
        throw new InternalError("Could not instantiate " + classNames[i]);
      }
      instances[i] = result;
    }
    return result;
  }


  /**
   * Make the transformed text be upper case.
   */
  public static TextTransform upperCaseTransform()
  {
    return getLazyInstance(0);
  }

  /**
   * Make the transformed text be lower case.
   */
  public static TextTransform lowerCaseTransform()
  {
    return getLazyInstance(1);
  }

  /**
   * Invert the case of the transformed text.
   */
  public static TextTransform invertCaseTransform()
  {
    return getLazyInstance(2);
  }

  /**
   * Make the first letter of every word of the text upper case, and the rest lower case.
   */
  public static TextTransform capitalizeTransform()
  {
    return getLazyInstance(3);
  }


// ==========================================================================================
//  Implementation
// ==========================================================================================

  static final class UpperCaseTransform extends SimpleTextTransform
  {
    protected void transformText(char[] chars, int begin, int count, StringBuffer buffer)
    {
      for (int i = begin; i < begin + count; ++i)
      {
        buffer.append(Character.toUpperCase(chars[i]));
      }
    }
  }

  static final class LowerCaseTransform extends SimpleTextTransform
  {
    protected void transformText(char[] chars, int begin, int count, StringBuffer buffer)
    {
      for (int i = begin; i < begin + count; ++i)
      {
        buffer.append(Character.toLowerCase(chars[i]));
      }
    }
  }

  static final class InvertCaseTransform extends SimpleTextTransform
  {
    protected void transformText(char[] chars, int begin, int count, StringBuffer buffer)
    {
      for (int i = begin; i < begin + count; ++i)
      {
        char c = chars[i];
        // Every character that is not upper case, including digits and punctuation, goes through
        // toUpperCase, so only upper-case letters are lowered.
        buffer.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
      }
    }
  }

  static final class CapitalizeTransform implements TextTransform
  {

    public Fragment transformText(Document text, Fragment fragment) throws BadLocationException
    {
      Segment segment = SegmentCache.getSegment();
      try
      {
        int startOffset = fragment.getStartOffset();
        int length = fragment.getLength();
        StringBuffer buffer = new StringBuffer();

        if (startOffset > 0)
        {
          // Whether the preceding character is whitespace decides if the first word may be
          // capitalized; for a fragment "ello" preceded by "h", it stays "ello".
          text.getText(startOffset - 1, length + 1, segment); // also fetch the preceding char
          boolean prevWhitespace = Character.isWhitespace(segment.array[segment.offset]);
          transformText(segment.array, segment.offset + 1, segment.count - 1, buffer, prevWhitespace);
        } else
        {
          text.getText(startOffset, length, segment);
          transformText(segment.array, segment.offset, segment.count, buffer, true);
        }
        // Removal and insertion both use startOffset, the fragment's own start, not the earlier
        // read offset that included the preceding character.
        text.remove(startOffset, length);
        text.insertString(startOffset, buffer.toString(), null);
        return new Fragment(startOffset, buffer.length());

      } finally
      {
        // Runs even when getText or the edits throw BadLocationException, so the cached segment is
        // always returned.
        SegmentCache.releaseSegment(segment);
      }
    }


    private static void transformText(char[] chars, int begin, int count,
                                      StringBuffer buffer, boolean prevWordEnd)
    {
      // A second borrowed segment only wraps the caller's array as a CharacterIterator; since its
      // begin index is begin, the break positions are absolute indices into chars.
      Segment segment = SegmentCache.getSegment();
      try
      {
        segment.array = chars;
        segment.offset = begin;
        segment.count = count;
        BreakIterator be = BreakIterator.getWordInstance();
        be.setText(segment);
        int start = be.first();
        // prevWordEnd is threaded from piece to piece, so each piece's capitalization depends on
        // whether the previous piece ended in whitespace.
        for (int end = be.next(); end != BreakIterator.DONE; start = end, end = be.next())
        {
          if (end > start)
          {
            prevWordEnd = transformFragment(chars, start, end, buffer, prevWordEnd);
          } else
          {
            prevWordEnd = true; // empty string
          }
        }

      } finally
      {
        SegmentCache.releaseSegment(segment);
      }
    }


    private static boolean isWord(char[] chars, int begin, int end)
    {
      for (int i = begin; i < end; ++i)
      {
        if (!Character.isLetter(chars[i]))
        {
          return false;
        }
      }
      return true;
    }


    /**
     * Returns whether this piece ends in whitespace; for "x-ray" the pieces "x", "-" and "ray"
     * give "X-ray", because "-" ends without whitespace and blocks "ray".
     */
    private static boolean transformFragment(char[] chars, int begin, int end,
                                             StringBuffer buffer, boolean prevWordEnd)
    {
      // A piece with any non-letter, such as a digit or apostrophe, is copied unchanged.
      if (isWord(chars, begin, end) && prevWordEnd)
      {
        buffer.append(Character.toUpperCase(chars[begin]));
        for (int i = begin + 1; i < end; i++)
        {
          buffer.append(Character.toLowerCase(chars[i]));
        }
      } else
      {
        buffer.append(chars, begin, end - begin);
      }
      return Character.isWhitespace(chars[end - 1]);
    }


  }
}
