package torn.editor.autotext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;
import torn.editor.common.SegmentUtilities;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenInfo;
import torn.editor.syntax.util.TagParser;

/**
 * Implements auto-insertion of the end tag: after '&lt;/' is typed
 * the name of the nearest open tag and '&gt;' are auto-added.
 */
public class HTMLTagCloser implements AutoTextGenerator {
    
    public String getAutoText(Document document, int offset) {
        if (offset <= 3 && offset >= document.getLength()) {
            return null;
        }
        
        if (!(document instanceof SyntaxDocument)) {
            return null;
        }
        Segment text = SegmentCache.getSegment();
        try {
            SyntaxDocument syntaxDocument = (SyntaxDocument)document;
            TokenInfo token = syntaxDocument.getTokenInfoForPosition(offset - 1);
            if (isHtmlEndTagPrefix(offset, text, syntaxDocument, token)) { // html close tag

                // Get a tag token that was open before current position
                String tagName = TagParser.matchClosingTagToInsert(syntaxDocument, offset - 3, unclosedTags);
                if (tagName != null) {
                    return tagName + '>';
                }
            } else if (isCssEndTagPrefix(offset, text, syntaxDocument)) {
                return "style>";
            }
            return null; // null tag name or not proper token at the current position
        } finally {
            SegmentCache.releaseSegment(text);
        }
    }
    
    /**
     * Check whether the sequence "</" was just typed by the user so that
     * the name of the nearest previous opening tag should be inserted.
     */
    private static boolean isHtmlEndTagPrefix(int offset,
    Segment text, SyntaxDocument document, TokenInfo token) {
        return (token.getTokenStartOffset() == offset - 2)
                && token.getTokenStyle().equals("TagMarker")
                && SegmentUtilities.equals(token.getTokenText(text), "</")
                && (offset >= document.getLength() || !Character.isLetter(getChar(document, offset, text)));
    }
    
    private static boolean isCssEndTagPrefix(int offset, Segment text, SyntaxDocument document) {
        boolean status = false;
        if (offset >= document.getLength()) {
            try {
                TokenInfo tokenSlash = document.getTokenInfoForPosition(offset - 1); // /
                if ((tokenSlash.getTokenStartOffset() == offset - 1) && tokenSlash.getTokenStyle().equals("CssDefault")) {
                    TokenInfo tokenLessThan = document.getTokenInfoForPosition(offset - 2); // <

                    if (tokenLessThan.getTokenStyle().equals("CssDefault") && tokenSlash.getTokenText().equals("/") && tokenLessThan.getTokenText().equals("<")) {
                        int cssBlockStartOffset = document.getText(0, document.getLength()).indexOf("<style>");
                        if (document.getTokenInfoForPosition(cssBlockStartOffset).getTokenStyle().equals("CssDefault")) {
                            if (!document.getText(cssBlockStartOffset, document.getLength() - cssBlockStartOffset).contains("</style>")) {
                                status = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
        return status;
    }
    
    /**
     * Get a character at the given offset in a document. If there's a problem then \u0000 is returned.
     */
    private static char getChar(Document document, int offset, Segment text) {
        try {
            document.getText(offset, 1, text);
            return text.array[text.offset];
            
        } catch (BadLocationException ex) {
            return (char)0;
        }
    }
    
    // ---------------------------------------------------------------------
    // Configurable stuff
    // ---------------------------------------------------------------------
    
    /** Default tags for which no closing tag should be created. */
    private static final Collection DEFAULT_UNCLOSED_TAGS = Arrays.asList(new String[] {
                "br", "image", "meta", "hr", "img", "input"
            });
    
    /** Currently set tags for which no closing tag should be created. */
    private Collection unclosedTags = DEFAULT_UNCLOSED_TAGS;
    
    /** Return currently set tags for which no closing tag should be created. */
    public String[] getUnclosedTags() {
        return (String[])unclosedTags.toArray(new String[unclosedTags.size()]);
    }
    
    /**
     * Set tags for which no closing tag should be created during typing.
     * Usually these are " empty" tags that are common to HTML
     * ("br", "input", etc.).
     * However the tag list may be configured according to special needs.
     * Passing null to this method sets tag list to empty list.
     */
    public void setUnclosedTags(String[] tags) {
        unclosedTags = (tags == null)
                ? Collections.emptyList()
                : Arrays.asList((String[])tags.clone());
    }
    
}
