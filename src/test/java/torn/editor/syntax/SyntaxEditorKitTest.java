/*
 * Exercises the syntax-highlighting editor through panes built by TestTokenizer.createPane. It
 * checks token lookup and styled colors in a rendered image, underlines and extra selections given
 * as typed fragment sets, display-only letter conversion, and line wrapping with mixed font sizes.
 * The component tests run their bodies through Swing.run, paint with render and count pixels of
 * one color with count, both statically imported from EdtUtil. The last two tests check
 * fragment-set arithmetic directly, without any component.
 */
package torn.editor.syntax;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;

class SyntaxEditorKitTest {

    @Test
    void paintsTokensInTheirStyles() throws Throwable {
        Swing.run(() -> {
            StyleContext styles = new StyleContext();
            // Only the HtmlTag style gets a color, so red pixels in the rendering point to tokens
            // the tokenizer styled as HtmlTag.
            StyleConstants.setForeground(styles.addStyle("HtmlTag", null), Color.RED);
            JEditorPane pane = TestTokenizer.createPane(styles, "<bold>x</bold>");
            SyntaxDocument doc = (SyntaxDocument)pane.getDocument();
            // Offset 2 falls inside the tag name: '<' is at 0, 'b' at 1 and 'o' at 2, so the token
            // there must carry HtmlTag.
            assertEquals("HtmlTag", doc.getTokenInfoForPosition(2).getTokenStyle());
            TokenWalker walker = doc.getTokenWalkerForPosition(0);
            // A walker started at position 0 advances with next(), and the first token it reports
            // is the tag name alone, without its angle bracket.
            assertTrue(walker.next());
            assertEquals("bold", walker.getTokenText());
            assertTrue(count(render(pane), Color.RED) > 0);
        });
    }

    @Test
    void drawsSemanticUnderlinesAndExtraSelections() throws Throwable {
        Swing.run(() -> {
            JEditorPane pane = TestTokenizer.createPane(new StyleContext(), "some words here");
            SyntaxDocument doc = (SyntaxDocument)pane.getDocument();
            // Before any fragments are set, no pixel has the color getUnderlineColor(2) yields,
            // which gives a baseline for the later check.
            assertEquals(0, count(render(pane), TokenizedParagraphViewSupport.getUnderlineColor(2)));

            // Underlines reach the paragraphs as a fragment set stored under SEMANTIC_ATTRIBUTE;
            // this fragment spans offsets 0 to 4, the word "some".
            TypedFragmentSet underlines = new DefaultTypedFragmentSet();
            underlines.putFragment(0, 4, TokenizedParagraphViewSupport.UNDERLINE_RED);
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            attributes.addAttribute(SyntaxDocument.SEMANTIC_ATTRIBUTE, underlines);
            // The false flag merges the attribute into the existing paragraph attributes rather
            // than replacing them.
            doc.setParagraphAttributes(0, doc.getLength(), attributes, false);
            // Extra selections take a separate path, a fragment set in the pane's
            // "extraSelectionSet" client property; offsets 5 to 10 cover "words", since "some "
            // ends at 5.
            TypedFragmentSet selections = new DefaultTypedFragmentSet();
            selections.putFragment(5, 10, TokenizedParagraphViewSupport.SELECTION_BLUE);
            pane.putClientProperty("extraSelectionSet", selections);

            // One rendering serves both checks, so underline and selection tint must both appear
            // in the same paint.
            BufferedImage image = render(pane);
            assertTrue(count(image, TokenizedParagraphViewSupport.getUnderlineColor(2)) > 0);
            // blue at 30% over white
            assertTrue(count(image, new Color(217, 178, 255)) > 0);
        });
    }

    @Test
    void convertsDisplayedLetters() throws Throwable {
        Swing.run(() -> {
            // The model keeps the text "abc" while TEXT_CONVERSION_ATTRIBUTE asks for it to be
            // shown in upper case.
            JEditorPane converted = TestTokenizer.createPane(new StyleContext(), "abc");
            SyntaxDocument doc = (SyntaxDocument)converted.getDocument();
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            attributes.addAttribute(SyntaxDocument.TEXT_CONVERSION_ATTRIBUTE, TextConversionFactory.upperCaseConversion());
            doc.setParagraphAttributes(0, doc.getLength(), attributes, false);
            // The reference pane holds "ABC" literally and is rendered the same way, so equal
            // pixels mean the conversion changes only what is drawn.
            BufferedImage expected = render(TestTokenizer.createPane(new StyleContext(), "ABC"));
            BufferedImage image = render(converted);
            assertEquals("abc", converted.getText());
            // The comparison covers only the top-left 60 by 30 pixel area, and every pixel there
            // must match exactly.
            for (int x = 0; x < 60; x++)
                for (int y = 0; y < 30; y++)
                    assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
        });
    }

    @Test
    void wrapsLinesMeasuringTheirOwnTokens() throws Throwable {
        Swing.run(() -> {
            StyleContext styles = new StyleContext();
            // Tags are set at 40 points while other text keeps the default font, so a line's
            // height depends on which tokens it measures.
            StyleConstants.setFontSize(styles.addStyle("HtmlTag", null), 40);
            // Three paragraphs follow: a plain line, "ab <b>" holding a tag, and 40 copies of
            // "word " (200 characters), long enough to wrap.
            JEditorPane pane = TestTokenizer.createPane(styles, "a long first line\nab <b>\n" + repeat("word ", 40));
            pane.putClientProperty("lineWrap", Boolean.TRUE);
            // small is the default font's line height, the unit used below to count wrapped lines.
            int small = pane.getFontMetrics(styles.getFont(styles.getEmptySet())).getHeight();
            // the 40-point tag name sets the height of its line in the second paragraph
            Rectangle tag = pane.modelToView(23);
            assertTrue(tag.height >= 40, "height " + tag.height);
            // the long third paragraph wraps onto several lines of the small font
            Rectangle last = pane.modelToView(pane.getDocument().getLength());
            // Demanding at least two small lines between the bottom of the tag line and the end of
            // the text shows that the third paragraph wrapped.
            assertTrue(last.y >= tag.y + tag.height + 2 * small, "last line at " + last.y);
        });
    }

    /**
     * Concatenates n copies of s; an n of 0 or less yields the empty string.
     */
    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /** Each fragment as start-end:type, followed by a space. */
    static String describe(List<TypedFragment> fragments) {
        // An empty list yields the empty string.
        StringBuilder b = new StringBuilder();
        for (TypedFragment f : fragments)
            b.append(f.getStartOffset()).append('-').append(f.getEndOffset()).append(':').append(f.getType()).append(' ');
        return b.toString();
    }

    @Test
    void aHigherFragmentEndsWhereItDidUnderALowerOne() {
        // Overlaps here are settled by type: the type-2 fragment keeps 5-10 even though the type-1
        // fragment was put later, and it is reported split at 5 where the lower one begins.
        TypedFragmentSet set = new PrioritizedTypedFragmentSet();
        set.putFragment(0, 10, 2);
        set.putFragment(5, 15, 1);
        assertEquals("0-5:2 5-10:2 10-15:1 ", describe(set.getFragments(0, 15)));
    }

    @Test
    void deletingInsideAFragmentKeepsItsRest() {
        // Deleting 3-6 from a 0-10 fragment leaves its two outer pieces at their old offsets, 0-3
        // and 6-10, not closed up.
        TypedFragmentSet set = new DefaultTypedFragmentSet();
        set.putFragment(0, 10, 2);
        set.deleteFragments(3, 6);
        assertEquals("0-3:2 6-10:2 ", describe(set.getAllFragments()));
    }
}
