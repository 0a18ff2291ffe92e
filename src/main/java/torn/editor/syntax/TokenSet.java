package torn.editor.syntax;

/**
 * An object that stores the token lengths for a single paragraph.
 */
public abstract class TokenSet<X extends ParagraphState> {
  /**
   * Return the number of tokens in this token set
   */
  public abstract int getTokenCount();
  
  /**
   * Return the type of the nth token in this token set
   */
  public abstract int getTokenType(int tokenIndex);
  
  /**
   * Set the type of the nth token in this token set
   */
  public abstract void setTokenType(int tokenIndex, int type);
  
  /**
   * Return the length of the nth token in this token set
   */
  public abstract int getTokenLength(int tokenIndex);
  
  /**
   * Return the start offset of the nth token in this token set.
   * This offset is relative to the beginning of the paragraph.
   */
  public abstract int getTokenStartOffset(int tokenIndex);
  
  /**
   * Return the end offset of the nth token in this token set.
   * This offset is relative to the beginning of the paragraph.
   */
  public abstract int getTokenEndOffset(int tokenIndex);
  
  /**
   * Find the token at the given offset from the paragraph beginning.
   */
  public abstract int getTokenIndexAtPosition(int paragraphOffset);
  
  /**
   * @return String representation of this token set in the format
   *      [(tokenType, tokenLength), ...]
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    int n = getTokenCount();
    for (int i = 0; i < n; i++) {
      int type = getTokenType(i);
      int length = getTokenLength(i);
      if (i > 0) {
	buf.append(", ");
      }
      buf.append('(').append(type).append(", ").append(length).append(')');
    }
    buf.append(']');
    return buf.toString();
  }

  /**
   * Return the state which can be stored.
   */
  public abstract X getState();

  /**
   * Store the given state.
   */
  public abstract void setState(X state);
}
