package torn.editor.syntax;

import javax.swing.text.Segment;

/**
 * Accesses basic information about a token.
 */
public abstract class TokenInfo {
  /**
   * @return The token style for the display of this token.
   */
  public abstract String getTokenStyle();

  /**
   * Returns the type associated with this token. The meaning of this type
   * depends on the tokenizer.
   */
  public abstract int getTokenType();

  /**
   * Returns the number of characters in this token.
   */
  public abstract int getTokenLength();

  /**
   * Returns the offset to the first character of this token.
   */
  public abstract int getTokenStartOffset();

  /**
   * Returns the offset to the character immediately following the last character
   * of this token.
   */
  public abstract int getTokenEndOffset();
  
  /**
   * Returns the text of this token.
   */
  public abstract String getTokenText();

  /**
   * Returns the text of this token in the given segment.
   *
   * @param tokenText The segment to receive the token chars.
   */
  public abstract Segment getTokenText(Segment tokenText);

}
