/*
 * Tests tag parsing over documents built with the test tokenizer: walking tag by tag, finding the
 * matching open or close tag, and choosing the tag to close at a position.
 */
package torn.editor.syntax.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TestTokenizer;

class TagParserTest {

    private static SyntaxDocument document(String text) throws Exception {
        SyntaxDocument doc = new SyntaxDocument<TestTokenizer.State>(new StyleContext(), new TestTokenizer());
        // No view is needed; the document produces tokens from its text.
        doc.insertString(0, text, null);
        return doc;
    }

    @Test
    void walksTagsAndMatchesNestedPairs() throws Exception {
        // Tags start at 0 "<a>", 3 "<b>", 6 "<b/>", 11 "</b>", 16 "<br>" and 20 "</a>".
        SyntaxDocument doc = document("<a><b><b/>x</b>\n<br></a>");
        TagWalker walker = TagParser.getTagWalkerForPosition(doc, 3);
        assertEquals("b", walker.current().getTagName());
        assertTrue(walker.next());
        assertEquals(TagInfo.EMPTY, walker.current().getTagType());
        assertTrue(walker.next());
        assertEquals(TagInfo.CLOSE, walker.current().getTagType());

        // From "<a>" at 0 the match is "</a>" at 20, four characters long, past the unclosed
        // "<br>".
        TagInfo close = TagParser.findComplementaryTag(doc, 0);
        assertEquals(20, close.getTagStartOffset());
        assertEquals(4, close.getTagLength());
        // From "</b>" at 11 the search goes back to "<b>" at 3, skipping the empty "<b/>".
        TagInfo open = TagParser.findComplementaryTag(doc, 11);
        assertEquals(3, open.getTagStartOffset());
        // an open tag closed by its parent's end tag has no match
        assertNull(TagParser.findComplementaryTag(document("<a><b></a>"), 3));
    }

    @Test
    void findsTheTagToCloseSkippingUnclosedOnes() throws Exception {
        SyntaxDocument doc = document("<a><b>x</b><br>");
        // Both "a" and "br" are open at the end; with "br" in the list it is passed over and "a"
        // is chosen.
        assertEquals("a", TagParser.matchClosingTagToInsert(doc, doc.getLength(), Arrays.asList("br")));
        assertEquals("br", TagParser.matchClosingTagToInsert(doc, doc.getLength(), null));
        // In "<a></a>" every tag is closed, so at offset 7 nothing remains to close.
        assertNull(TagParser.matchClosingTagToInsert(document("<a></a>"), 7, null));
    }
}
