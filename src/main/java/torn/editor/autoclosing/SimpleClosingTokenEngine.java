/*
 * Default pairing rules: an unescaped opener gets its closer, retyping the closer that already
 * follows the caret steps over it, and a pair is removed only when its two halves sit next to each
 * other.
 */
package torn.editor.autoclosing;

public class SimpleClosingTokenEngine extends ClosingTokenEngine {
    
    public String tryToAddText(String pressedCharacter, String nextCharacter, String prevCharacter) {
        // an escaped character never opens a pair
        if (prevCharacter == null || !prevCharacter.equals("\\")) {
            if (nextCharacter == null) {
                return super.returnPair(pressedCharacter);
            }
            // Typing "(" before "x" gives "()", while typing ")" before "x" gives
            // DO_NOT_INSERT_PAIR because ")" opens nothing.
            if (!pressedCharacter.equals(nextCharacter)) {
                return returnPair(pressedCharacter);
            }
            // A closer typed before the same closer is skipped; an opener typed before the same
            // opener falls through to DO_NOT_INSERT_PAIR.
            if (pressedCharacter.equals(nextCharacter) &&
                ClosingTokenEngine.isSpecialClosingCharacter(pressedCharacter)) {
                return SKIP_INSERT_TEXT;
            }
        }
        return DO_NOT_INSERT_PAIR;
    }

    public boolean hasToRemovePair(String prevCharacter, String nextCharacter) {
        return prevCharacter.equals("(") && nextCharacter.equals(")") ||
               prevCharacter.equals("[") && nextCharacter.equals("]") ||
               prevCharacter.equals("\"") && nextCharacter.equals("\"") ||
               prevCharacter.equals("'") && nextCharacter.equals("'") ||
               prevCharacter.equals("{") && nextCharacter.equals("}");
    }
}
