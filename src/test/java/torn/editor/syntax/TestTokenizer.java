/*
 * Splits each line into tokens for test documents (tag markers, tag names and everything else)
 * with no state carried between lines.
 */
package torn.editor.syntax;

import javax.swing.JEditorPane;
import javax.swing.text.StyleContext;

/**
 * A caller's tokenizer for tests: "<", "</", ">", "/>" are "TagMarker",
 * the word after "<" or "</" is "HtmlTag", the rest is "Default".
 */
public class TestTokenizer implements Tokenizer<TestTokenizer.State> {

    /**
     * Holds nothing, so clear has nothing to reset.
     */
    public static class State implements ParagraphState {
        public void clear() {}
    }

    /**
     * One shared instance serves every line, since no token depends on the previous line.
     */
    private static final State STATE = new State();
    private static final String[] STYLES = { "Default", "TagMarker", "HtmlTag" };

    /**
     * The incoming state is ignored and the tag-name flag starts false on each line, so a tag
     * split across lines loses its name style.
     */
    public TokenSet<State> tokenizeLine(State state, char[] c, int offset, int count, int lineStart, SyntaxDocument<State> document) {
        DefaultTokenSet<State> tokens = new DefaultTokenSet<State>();
        tokens.setState(STATE);
        boolean tagNameNext = false;
        for (int i = offset, end = offset + count; i < end; ) {
            int start = i, type = 0;
            if (c[i] == '<') {
                // "</" is one two-character marker; a lone "<" is one character.
                i += (i + 1 < end && c[i + 1] == '/') ? 2 : 1;
                type = 1;
                tagNameNext = true;
            } else if (c[i] == '>' || (c[i] == '/' && i + 1 < end && c[i + 1] == '>')) {
                i += c[i] == '>' ? 1 : 2;
                type = 1;
            } else if (Character.isLetter(c[i])) {
                while (i < end && Character.isLetterOrDigit(c[i])) i++;
                // Only a letter run clears the flag, so in "< b" or "<>b" the b still counts as a
                // tag name; digits may follow the first letter.
                type = tagNameNext ? 2 : 0;
                tagNameNext = false;
            } else {
                // Any other character becomes a one-character Default token, so the loop advances
                // on every pass.
                i++;
            }
            // Every token length is at least 1.
            tokens.safeAddToken(i - start, type);
        }
        return tokens;
    }

    public String getStyleName(int tokenType) {
        // Token types are only 0, 1 or 2, matching the three names.
        return STYLES[tokenType];
    }

    /** A syntax pane as a caller builds it, sized for painting. */
    public static JEditorPane createPane(StyleContext styles, String text) {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new SyntaxEditorKit());
        pane.setDocument(new SyntaxDocument<State>(styles, new TestTokenizer()));
        pane.setText(text);
        // A fixed size lets tests paint and map offsets without a frame.
        pane.setSize(300, 120);
        return pane;
    }
}
