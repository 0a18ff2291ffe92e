package torn.editor.syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds the set of initial token sets.
 * <br/>
 * An initial token set consists of one token of type 0
 * that spans the whole paragraph.
 *
 */
public class InitialTokenSetCache<X extends ParagraphState> {

    /**
     * Cache of initial token sets with line-full context.
     * These token sets consist of 1 token that spans fully whole line.
     *
     */
    private final List<DefaultTokenSet<X>> initialLineFullContextCache = new ArrayList<>(200);

    /**
     * Create new initial token set  with line-full context.
     * These token sets consist of 1 token that spans fully whole line.
     */
    DefaultTokenSet<X> createInitialLineFullContext(int startOffset, int endOffset) {
        assert (endOffset >= startOffset);
        DefaultTokenSet<X> lineFullContext;
        int length = endOffset - startOffset;
        if (length >= initialLineFullContextCache.size()) {
            lineFullContext = new InitialLineFullContext(length);
        } else {
            lineFullContext = initialLineFullContextCache.get(length);
            if (lineFullContext == null) {
                lineFullContext = new InitialLineFullContext(length);
                initialLineFullContextCache.set(length, lineFullContext);
            }
        }
        return lineFullContext;
    }

    boolean isInitialLineFullContext(TokenSet lineFullContext) {
        return InitialLineFullContext.class.isInstance(lineFullContext);
    }

    /**
     * Implementation of cached initial token set for one token
     * of 0 category that spans the whole text.
     */
    final class InitialLineFullContext extends DefaultTokenSet<X> {

        final int length;

        InitialLineFullContext(int length) {
            this.length = length;
        }

        @Override
        public int getTokenCount() {
            return 1;
        }

        @Override
        public int getTokenType(int index) {
            return 0;
        }

        @Override
        public int getTokenLength(int index) {
            return length;
        }

        @Override
        public int getTokenStartOffset(int index) {
            return 0;
        }

        @Override
        public int getTokenEndOffset(int index) {
            return length;
        }

        @Override
        public int getTokenIndexAtPosition(int pos) {
            return 0;
        }

        @Override
        public void setTokenType(int index, int type) {
            // Will assert (not expected to be used).
            assert (false) : "Shouldn't be used";
        }
    }
}
