package torn.editor.syntax;

public abstract class TokenWalker extends TokenInfo {
  /**
   * Moves to the next token in the document position.
   * @return Whether a new token has been found.
   */
  public abstract boolean next();

  /**
   * Moves to the previous token in the document position.
   * @return Whether a new token has been found.
   */
  public abstract boolean previous();
}
