package torn.editor.syntax;

import java.util.HashMap;

import torn.editor.common.SegmentUtilities;

/**
 * A utility class to hold a set of keywords that can be quickly searched,
 * either as Strings or as char arrays with offset and length.
 *
 * <p>All public methods are synchronized. Whether matching ignores the case
 * of ASCII letters is chosen at construction.</p>
 */
public class Keywords
{
  // The set is private, all operations must be done through the other methods.
  private final HashMap keywords = new HashMap();
  
  // A bitset to quickly reject all keywords without a matching first letter.
  // Only required when keyword matching is used.
  private final int[] firstCharBitset;
  
  private final Keyword keyword;
  
  private final boolean caseSensitive;
    
  // The extreme lengths of the keywords in the set.
  private int shortest = Integer.MAX_VALUE;
  private int longest = 0;
  
  
  public Keywords(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
    firstCharBitset = new int[8];
    keyword = new Keyword(caseSensitive);
  }

  
  
  /**
   * A utility object that can represent Strings as well as char arrays with
   * offset and length (like a Segment object), below table illustrates the
   * usage:<br>
   * <table border="1">
   * <tr><td></td><td>text</td><td>array</td><td>offset</td><td>count</td></tr>
   * <tr><td>Strings</td><td>yes</td><td>null</td><td>unused</td><td>count</td></tr>
   * <tr><td>Segments</td><td>null</td><td>array</td><td>offset</td><td>count</td></tr>
   * </table>
   */
  static final class Keyword
  {
    final boolean caseSensitive;
    
    String text;
    
    char[] array;
    int offset;
    
    int len;
    int hash;
    
    /** Construct a reused keyword. */
    Keyword(boolean caseSensitive)
    {
      this.caseSensitive = caseSensitive;
    }
    
    void clear()
    {
      this.array = null;
      this.text = null;
    }
    
    Keyword set(String text, int len)
    {
      this.text = text;
      this.len = len;
      this.hash = hash(text, caseSensitive);
      return this;
    }
  
    Keyword set(char[] array, int offset, int count)
    {
      this.array = array;
      this.offset = offset;
      this.len = count;
      this.hash = hash(array, offset, count, caseSensitive);
      return this;
    }
    
    public boolean equals(Object o)
    {
      Keyword k = (Keyword)o;
      
      if (this.len != k.len) return false;
      
      if (this.text != null)
      {
        if (k.text != null)
        {
          return caseSensitive 
            ? this.text.equals(k.text) 
            : equalsIgnoreCase(this.text, k.text, this.len);
        }
        else
        {
          return caseSensitive 
            ? SegmentUtilities.equals(k.array, k.offset, k.len, this.text) 
            : SegmentUtilities.equalsIgnoreCase(k.array, k.offset, k.len, this.text);
        }
      }
      else
      {
        assert (k.text != null);
          
        return caseSensitive 
          ? SegmentUtilities.equals(this.array, this.offset, this.len, k.text) 
          : SegmentUtilities.equalsIgnoreCase(this.array, this.offset, this.len, k.text);
      }
    }
    
    public int hashCode()
    {
      return hash;
    }
  }
  
  
  /**
   * Add another keyword to the set.
   */
  public synchronized void put(final String text)
  {
    final int len = text.length();
    if (len == 0)
    {
      throw new IllegalArgumentException
        ("Zero length keywords not allowed");
    }
    
    shortest = Math.min(shortest, len);
    longest = Math.max(longest, len);
      
    this.keywords.put(new Keyword(caseSensitive).set(text, len), text);
    
    // Add the first char in the set to the quick lookup bitset
    int code = caseSensitive ? (int) text.charAt(0) : text.charAt(0) | 0x20;
    code &= 0xff;
    this.firstCharBitset[code / 32] |= 1 << (code % 32);
  }
  
  
  public synchronized boolean isKeyword(final String text)
  {
    final int len = text.length();
    if (len < shortest || len > longest) return false;
    
    boolean value = keywords.containsKey(keyword.set(text, len));
    this.keyword.clear();
    return value;
  }
  
  
  public synchronized boolean isKeyword(char[] text, int offset, int count)
  {
    if (count < shortest || count > longest) return false;
    
    boolean value = keywords.containsKey(keyword.set(text, offset, count));
    this.keyword.clear();
    return value;
  }

  
  /**
   * Finds a word in the current set of keywords that matches in the given
   * a segment of text. The search starts count long, then count - 1 etc.
   * The function will not return until it has found an object or all
   * keywords had been checked.
   *
   * @return The keyword object if a match was found, null if no match
   *          was found.
   */
  public synchronized String findMatchingKeyword(char[] text, int offset,
    int count)
  {
    if (count == 0) return null;
    
    // Check the unique first letter of the keywords
    int code = caseSensitive ? (int) text[offset] : text[offset] | 0x20;
    code &= 0xff;
    if ((this.firstCharBitset[code / 32] & (1 << (code % 32))) == 0)
      return null;
    
    // We have an interest in this text. Try to find the actual keyword
    count = Math.min(this.longest, count);
    while (count >= this.shortest)
    {
      this.keyword.set(text, offset, count);
      Object o = this.keywords.get(this.keyword);
      if (o != null)
      {
        this.keyword.clear();
        return (String) o;
      }
      
      count--;
    }
    
    this.keyword.clear();
    return null;
  }

  
  private static boolean equalsIgnoreCase(String first, String second, int len)
  {
    for (int i = 0; i < len; i++)
    {
      if (!Keywords.equalsIgnoreCase(first.charAt(i), second.charAt(i)))
        return false;
    }
    return true;
  }
  

  private static boolean equalsIgnoreCase(char ch0, char ch1)
  {
    if ((ch0 | 0x20) >= 'a'
      && (ch0 | 0x20) <= 'z')
    {
      return (ch0 | 0x20) == (ch1 | 0x20);
    }
    else
    {
      return ch0 == ch1;
    }
  }
  

  private static int hash(String s, boolean caseSensitive)
  {
    int len = s.length();
    if (len == 0)
    {
      return 0;
    }
    else
    {
      if (caseSensitive)
      {
        int firstChar = s.charAt(0);
        int middleChar = s.charAt(len >> 1);
        return ((firstChar << 2) ^ middleChar) << 4 ^ len;
      }
      else
      {
        int firstChar = s.charAt(0) | 0x20;
        int middleChar = s.charAt(len >> 1) | 0x20;
        return ((firstChar << 2) ^ middleChar) << 4 ^ len;
      }
    }
  }
  
  
  private static int hash(char[] text, int offset, int count, boolean caseSensitive)
  {
    if (count == 0)
    {
      return 0;
    }
    else
    {
      if (caseSensitive)
      {
        int firstChar = text[offset];
        int middleChar = text[offset + (count >> 1)];
        return ((firstChar << 2) ^ middleChar) << 4 ^ count;
      }
      else
      {
        int firstChar = text[offset] | 0x20;
        int middleChar = text[offset + (count >> 1)] | 0x20;
        return ((firstChar << 2) ^ middleChar) << 4 ^ count;
      }
    }
  }
}
