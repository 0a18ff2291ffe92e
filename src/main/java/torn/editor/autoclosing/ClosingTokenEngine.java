/*
 * Base for pluggable rules that decide what to insert when a bracket or quote is typed, and
 * whether Backspace should also delete the matching closer. Subclasses answer with literal text or
 * one of the marker strings below, which ClosingTokenManager compares with equals. The static
 * helpers classify characters and map openers to closers for the manager.
 */
package torn.editor.autoclosing;

public abstract class ClosingTokenEngine {
    
    /**
     * Marker telling the caller to step the caret over the closer already present instead of
     * inserting anything.
     */
    protected final static String SKIP_INSERT_TEXT = "SKIP";
    
    protected final static String IGNORE_INSERT_TEXT = "IGNORE";
    
    /**
     * Marker for no pair: the caller falls back to the key's normal action.
     */
    protected final static String DO_NOT_INSERT_PAIR = "DO_NOT_INSERT_PAIR";
    
    protected final static String INCORRECT_CHAR = "INCORRECT_CHAR";
      
    /**
     * Returns the text to insert or a marker; the neighbour characters may be null at the document
     * edges.
     */
    public abstract String tryToAddText(String pressedCharacter, String nextCharacter, String prevCharacter);
        
    public abstract boolean hasToRemovePair(String prevCharacter, String nextCharacter);
    
    protected String returnPair(Character c) {
        return returnPair(c.toString());
    }
    
    /**
     * Maps an opener to opener plus closer, so "(" gives "()"; closers and any other character
     * give DO_NOT_INSERT_PAIR.
     */
    protected String returnPair(String c) {
        if (c.equals("(")) {
            return "()";
        } else if (c.equals("[")) {
            return "[]";
        } else if (c.equals("\"")) {
            return "\"\"";
        } else if (c.equals("'")) {
            return "''";
        } else if (c.equals("{")) {
            return "{}";
        } else {
            return DO_NOT_INSERT_PAIR;
        }
    }
    
    /**
     * Quotes map to themselves because the same character both opens and closes.
     */
    public static String returnClosingChar(String c) {
        if (c.equals("(")) {
            return ")";
        } else if (c.equals("[")) {
            return "]";
        } else if (c.equals("\"")) {
            return "\"";
        } else if (c.equals("'")) {
            return "'";
        } else if (c.equals("{")) {
            return "}";
        } else {
            return INCORRECT_CHAR;
        }        
    }
    
    public static boolean isSpecialCharacter(String character) {
        return character.equals("(") ||
               character.equals(")") ||
               character.equals("\"") ||
               character.equals("'") ||
               character.equals("[") ||
               character.equals("]") ||
               character.equals("{") ||
               character.equals("}");
    }

    public static boolean isSpecialClosingCharacter(String character) {
        return character.equals(")") ||               
               character.equals("\"") ||
               character.equals("'") ||
               character.equals("]") ||
               character.equals("}");
    }
    
    /**
     * Leaves quotes out, so a selection can still be wrapped in quotes while closing brackets
     * typed over a selection keep the wrapped action's behaviour.
     */
    public static boolean isSpecialClosingCharacterWithoutStrings(String character) {
        return character.equals(")") ||               
               character.equals("]") ||
               character.equals("}");
    }    
    
}
