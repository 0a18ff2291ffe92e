/*
 * Checks the case transforms on a plain document: each changes only the given region and returns
 * that same region.
 */
package torn.editor.transform;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

import torn.editor.common.Fragment;

class TextTransformFactoryTest {

    private static String transform(TextTransform transform, String text, int start, int length) throws Exception {
        PlainDocument doc = new PlainDocument();
        doc.insertString(0, text, null);
        // Every transform must report back the fragment it was given, as the text length does not
        // change.
        assertEquals(new Fragment(start, length), transform.transformText(doc, new Fragment(start, length)));
        return doc.getText(0, doc.getLength());
    }

    @Test
    void transformsTheCaseOfTheRegionOnly() throws Exception {
        // Region 3 of length 2 is "cD", which becomes "CD" while the rest is untouched.
        assertEquals("ab CD ef", transform(TextTransformFactory.upperCaseTransform(), "ab cD ef", 3, 2));
        assertEquals("AB cd EF", transform(TextTransformFactory.lowerCaseTransform(), "AB Cd EF", 3, 2));
        assertEquals("aB cD", transform(TextTransformFactory.invertCaseTransform(), "Ab Cd", 0, 5));
        // Offset 6 with length 10 covers "wORLD wide", which becomes "World Wide".
        assertEquals("hello World Wide", transform(TextTransformFactory.capitalizeTransform(), "hello wORLD wide", 6, 10));
        // a region starting inside a word leaves that word's letters as they are
        assertEquals("heLLO World", transform(TextTransformFactory.capitalizeTransform(), "heLLO world", 2, 9));
    }
}
