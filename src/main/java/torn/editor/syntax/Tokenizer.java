/*
 * Contract for turning one line's characters, given the paragraph state, into a token set, and
 * naming each token type's style.
 */
package torn.editor.syntax;

public interface Tokenizer <X extends ParagraphState> {

	public static final int DEFAULT_TOKEN_TYPE = 0;

	public TokenSet<X> tokenizeLine(X paragraphState, char[] fragmentChars, 
			int offsetShift, int lineNumber, int lineStartOffset,
			SyntaxDocument<X> document);
	
	public String getStyleName(int tokenType) throws IllegalArgumentException;
}
