/*
 * Finds SGML-style tags in a SyntaxDocument by walking its styled tokens: tokens styled
 * "TagMarker" delimit a tag and an "HtmlTag" token between them gives its name. nextTag and
 * previousTag scan a TokenWalker forwards or backwards and fill a DefaultTagInfo with offsets and
 * type. The local Walker wraps them to step tag by tag. matchClosingTagToInsert and
 * findComplementaryTag drive a Walker and keep a stack of tag-name Segments to pair open and close
 * tags. Each stacked Segment comes from SegmentCache and is released on pop or by disposeTagStack
 * in a finally block.
 */
package torn.editor.syntax.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;
import torn.editor.common.SegmentUtilities;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenWalker;

/**
 * A convenient and loosely-checked SGML tag parser.
 */
public class TagParser {
    // Public ------------------------------------------------------------------

    /**
     * Walks the Document tags for the given document.
     */
    public static TagWalker getTagWalkerForPosition(final SyntaxDocument document, int position) {
        // Walker keeps the current tag's offsets next to the TokenWalker it moves, so next and
        // previous can first step the tokens off the current tag before scanning. Its own Segment
        // is reused for every token read and is never returned to the cache.
        final class Walker extends TagWalker {
            private final SyntaxDocument document;
            private final Segment text = new Segment();
            private final TokenWalker t;
            /**
             * When no tag is found at the position, currentTag is null and start and end both
             * equal the position, so next and previous scan outward from there.
             */
            private TagInfo currentTag;
            private int currentTagStart;
            private int currentTagEnd;

            Walker(SyntaxDocument document, int position) {
                this.document = document;
                t = document.getTokenWalkerForPosition(position);
                // When a tag is found, getTagForPosition leaves t on that tag's closing marker.
                currentTag = TagParser.getTagForPosition(document, t, text);
                if (currentTag == null) {
                    currentTagStart = position;
                    currentTagEnd = position;
                } else {
                    currentTagStart = currentTag.getTagStartOffset();
                    currentTagEnd   = currentTag.getTagEndOffset();
                }
            }

            public TagInfo current() {
                return currentTag;
            }

            /**
             * Tokens that start before currentTagEnd are skipped. Example: for a current tag
             * spanning 10 to 15, tokens starting at 10 through 14 are passed over and scanning
             * begins at the first token starting at 15 or later. On a false return currentTag is
             * unchanged but t has moved.
             */
            public boolean next() {
                // Move the token walker until we've moved past the end of the
                // current tag.
                while (t.getTokenStartOffset() < currentTagEnd)
                    if (!t.next()) return false;

                // A new DefaultTagInfo on each step keeps earlier TagInfo objects returned by
                // current() valid with their own offsets.
                DefaultTagInfo tagInfo = new DefaultTagInfo(document);
                // Fails if the first marker met is not "<" or "</", for example a stray ">", so
                // walking stops there.
                if (!nextTag(t, text, tagInfo)) return false;

                currentTag      = tagInfo;
                currentTagStart = tagInfo.startOffset;
                currentTagEnd   = tagInfo.endOffset;
                return true;
            }

            /**
             * Mirror of next: tokens ending after currentTagStart are skipped before previousTag
             * looks for a preceding ">" or "/>".
             */
            public boolean previous() {
                // First move the token walker to the beginning of the current tag.
                while (t.getTokenEndOffset() > currentTagStart)
                    if (!t.previous()) return false;

                DefaultTagInfo tagInfo = new DefaultTagInfo(document);
                if (!previousTag(t, text, tagInfo)) return false;

                currentTag      = tagInfo;
                currentTagStart = tagInfo.startOffset;
                currentTagEnd   = tagInfo.endOffset;
                return true;
            }
        }
        return new Walker(document, position);
    }

    /**
     * This method tries to find a complete tag that is found at or before
     * the passed offset into the document.
     * @return the tag or null if no tag exists.
     */
    public static TagInfo getTagForPosition(SyntaxDocument document, int position) {
        // The cached Segment is released in finally even when the lookup throws.
        Segment text = SegmentCache.getSegment();
        try {
            TokenWalker t = document.getTokenWalkerForPosition(position);
            return getTagForPosition(document, t, text);
        }
        finally {
            SegmentCache.releaseSegment(text);
        }
    }

    /**
     * Walks backwards from the token walker's position to the nearest tag
     * open marker and parses the tag starting there. Only the starting token
     * may be a tag marker other than an open marker.
     */
    private static TagInfo getTagForPosition(Document document, TokenWalker t, Segment text) {
        // Only the token under the position may be a closing marker such as ">" without ending the
        // search. Example: on the ">" of "<b>" the walk continues back to "<" and parses the tag
        // forward. Inside text after "<a>", the first earlier marker is the ">" of "<a>", and the
        // result is null.
        boolean startPosition = true;
        do {
            if (t.getTokenStyle().equals("TagMarker")) {
                t.getTokenText(text);
                if (isStartTagOpenMarker(text) || isEndTagOpenMarker(text)) {
                    DefaultTagInfo tagInfo = new DefaultTagInfo(document);
                    return nextTag(t, text, tagInfo) ? tagInfo : null;
                }
                if (!startPosition) {
                    return null;
                }
            }
            startPosition = false;
        } while (t.previous());
        return null;
    }

    /**
     * Looks backwards from the given position for the nearest open tag that
     * is not closed and whose name is not in unclosedTags.
     * @return the name of that tag or null if there is none.
     */
    public static String matchClosingTagToInsert(SyntaxDocument document, int position, Collection unclosedTags) {
        // Starting at position-1 lets a tag that ends exactly at the position count.
        TagWalker walker = TagParser.getTagWalkerForPosition(document, position-1);
        // If no tag covers position-1, the walker steps back to the nearest preceding tag; if
        // there is none, there is nothing to close.
        if (walker.current() == null && !walker.previous()) {
            return null;    // No tag before the position.
        }

        // Walking backwards, close tags push their names. An open tag pops the top only if its
        // name matches, and is otherwise ignored. An open tag met with an empty stack is unclosed,
        // and its name is returned unless it appears in unclosedTags. Example: "<ul><li>x</li>"
        // pushes "li", "<li>" pops it, and "<ul>" gives "ul". EMPTY and INVALID tags fall through
        // the switch.
        Stack tagStack = new Stack();
        Segment text = SegmentCache.getSegment();
        try {
            do {
                TagInfo tagInfo = walker.current();
                switch (tagInfo.getTagType()) {
                case TagInfo.OPEN:
                    if (tagStack.isEmpty()) {
                        if (!containsIgnoreCase(unclosedTags, tagInfo.getTagName(text))) {
                            // text was filled by getTagName(text); toString copies it before the
                            // finally block releases the Segment.
                            return text.toString();
                        }
                    } else {
                        if (SegmentUtilities.equalsIgnoreCase(tagInfo.getTagName(text), peekTag(tagStack))) {
                            popTag(tagStack);
                        }
                    }
                    break;

                case TagInfo.CLOSE:
                    pushTag(tagStack, tagInfo);
                    break;
                }
            } while (walker.previous());
        }
        finally {
            disposeTagStack(tagStack);
            SegmentCache.releaseSegment(text);
        }
        return null;
    }

    /**
     * A null collection excludes nothing. Elements are cast to String and compared without regard
     * to case.
     */
    private static boolean containsIgnoreCase(Collection names, Segment text) {
        if (names == null) return false;
        Iterator i = names.iterator();
        while (i.hasNext()) {
            if (SegmentUtilities.equalsIgnoreCase(text, (String)i.next()))
                return true;
        }
        return false;
    }

    /**
     * Same as findComplementaryTag(TagWalker) using a new TagWalker.
     */
    public static TagInfo findComplementaryTag(SyntaxDocument document, int position) {
        TagWalker walker = TagParser.getTagWalkerForPosition(document, position);
        return findComplementaryTag(walker);
    }

    /**
     * This will find the matching closing tag for an open tag, or the
     * matching open tag for a closing tag.
     * @return null if no complementary tag is found.
     */
    public static TagInfo findComplementaryTag(TagWalker walker) {
        TagInfo firstTag = walker.current();
        if (firstTag == null) return null;

        // The first tag's name seeds the stack, so an empty stack means the first tag has just
        // been matched.
        Stack tagStack = new Stack();
        pushTag(tagStack, firstTag);

        int type = firstTag.getTagType();
        Segment text = SegmentCache.getSegment();
        try {
            // Pattern match the tag structure for the pair type and
            // keep a stack of the unmatched tags as we move through
            // the document.
            if (type == TagInfo.OPEN) {
                while (walker.next()) {
                    TagInfo tag = walker.current();
                    switch (tag.getTagType()) {
                    case TagInfo.OPEN:
                        pushTag(tagStack, tag);
                        break;

                    case TagInfo.CLOSE:
                        while (true) {
                            if (SegmentUtilities.equalsIgnoreCase(tag.getTagName(text), peekTag(tagStack))) {
                                popTag(tagStack);
                                if (tagStack.isEmpty()) return tag;
                                // else break from inner while() and read more tags
                                break;
                            } else {
                                popTag(tagStack);
                                // The close tag matched nothing still open, including the first
                                // tag, so there is no complement.
                                if (tagStack.isEmpty()) return null;
                            }
                        }
                        break;
                    }
                }
            }
            else if (type == TagInfo.CLOSE) {
                // Going backward, close tags are pushed and open tags pop only on a name match.
                // Non-matching open tags are skipped as unclosed elements. Example: from "</p>" in
                // "<p><b>x</p>", "<b>" is skipped and "<p>" is returned.
                while (walker.previous()) {
                    TagInfo tag = walker.current();
                    switch (tag.getTagType()) {
                    case TagInfo.OPEN:
                        if (SegmentUtilities.equalsIgnoreCase(tag.getTagName(text), peekTag(tagStack))) {
                            popTag(tagStack);
                            if (tagStack.isEmpty()) return tag;
                        }
                        break;

                    case TagInfo.CLOSE:
                        pushTag(tagStack, tag);
                        break;
                    }
                }
            }
            return null;
        }
        finally {
            disposeTagStack(tagStack);
            SegmentCache.releaseSegment(text);
        }
    }

    /**
     * Each push takes a fresh Segment from the cache, and the stack owns it until popTag or
     * disposeTagStack releases it.
     */
    private static void pushTag(Stack stack, TagInfo tag) {
        stack.push(tag.getTagName(SegmentCache.getSegment()));
    }

    private static void popTag(Stack stack) {
        Segment text = (Segment)stack.pop();
        SegmentCache.releaseSegment(text);
    }

    private static Segment peekTag(Stack stack) {
        return (Segment)stack.peek();
    }

    /**
     * Releases whatever remains on the stack; run in finally so early returns free every pushed
     * Segment.
     */
    private static void disposeTagStack(Stack stack) {
        int n = stack.size();
        for (int i = 0; i < n; i++) {
            Segment text = (Segment)stack.get(i);
            SegmentCache.releaseSegment(text);
        }
    }

    // Package -----------------------------------------------------------------

    static final class DefaultTagInfo extends TagInfo {
        private final Document document;

        /**
         * Offsets are set by nextTag or previousTag. If no HtmlTag token lies between the markers,
         * nameOffset and nameLength stay 0.
         */
        private int startOffset;
        private int endOffset;
        private int nameOffset;
        private int nameLength;
        private int type;

        DefaultTagInfo(Document document) {
            this.document = document;
        }

        /**
         * Example: "<br/>" starting at offset 10 ends at 15, giving a length of 5.
         */
        public int getTagLength() {
            return endOffset - startOffset;
        }

        public String getTagName() {
            try {
                return document.getText(nameOffset, nameLength);
            }
            catch (BadLocationException ex) {
                // Offsets are taken when the tag is parsed, so an edit to the document afterwards
                // can leave them out of range.
                throw new IllegalStateException("Stale data");
            }
        }

        public Segment getTagName(Segment text) {
            try {
                document.getText(nameOffset, nameLength, text);
                return text;
            }
            catch (BadLocationException ex) {
                throw new IllegalStateException("Stale data");
            }
        }

        public int getTagStartOffset() {
            return startOffset;
        }

        public int getTagEndOffset() {
            return endOffset;
        }

        public int getTagType() {
            return type;
        }
    }

    /**
     * This takes a tokenizer and moves it so it points to
     * the first tag found (<TAG>, </TAG> or <TAG/>).
     */
    private static boolean nextTag(TokenWalker t, Segment text, DefaultTagInfo tagInfo) {
        // Non-marker tokens before the tag are skipped. Between the markers, the last HtmlTag
        // token seen sets the name. The type comes from the pair of markers: "<" then ">" is OPEN,
        // "<" then "/>" is EMPTY, "</" then ">" is CLOSE, and "</" then "/>" is INVALID. On
        // success t rests on the closing marker.
        do {
            String style = t.getTokenStyle();
            if (style.equals("TagMarker")) {
                t.getTokenText(text);
                if (isStartTagOpenMarker(text)) {
                    tagInfo.startOffset = t.getTokenStartOffset();
                    tagInfo.type = TagInfo.OPEN;
                } else if (isEndTagOpenMarker(text)) {
                    tagInfo.startOffset = t.getTokenStartOffset();
                    tagInfo.type = TagInfo.CLOSE;
                } else {
                    return false;
                }
                while (t.next()) {
                    String innerStyle = t.getTokenStyle();
                    if (innerStyle.equals("HtmlTag")) {
                        tagInfo.nameOffset = t.getTokenStartOffset();
                        tagInfo.nameLength = t.getTokenEndOffset() - tagInfo.nameOffset;
                    } else if (innerStyle.equals("TagMarker")) {
                        t.getTokenText(text);
                        if (isTagEndMarker(text)) {
                            tagInfo.endOffset = t.getTokenEndOffset();
                            return true;
                        } else if (isEmptyTagEndMarker(text)) {
                            // A "/>" after "</" makes no sense as a tag, so it is marked INVALID
                            // instead of EMPTY.
                            tagInfo.type = (tagInfo.type == TagInfo.OPEN) ? TagInfo.EMPTY : TagInfo.INVALID;
                            tagInfo.endOffset = t.getTokenEndOffset();
                            return true;
                        } else {
                          return false;
                        }
                    }
                }
                return false;
            }
        } while (t.next());
        return false;
    }

    /**
     * This takes a tokenizer and moves it backwards so it points to
     * the nearest preceding tag (<TAG>, </TAG> or <TAG/>).
     */
    private static boolean previousTag(TokenWalker t, Segment text, DefaultTagInfo tagInfo) {
        // The type is first guessed from the end marker (">" gives OPEN, "/>" gives EMPTY) and
        // fixed up on reaching the open marker. Because scanning runs backwards, the first HtmlTag
        // in the text sets the name. On success t rests on the opening marker.
        do {
            String style = t.getTokenStyle();
            if (style.equals("TagMarker")) {
                t.getTokenText(text);
                if (isTagEndMarker(text)) {
                    tagInfo.type = TagInfo.OPEN;
                    tagInfo.endOffset = t.getTokenEndOffset();
                } else if (isEmptyTagEndMarker(text)) {
                    tagInfo.type = TagInfo.EMPTY;
                    tagInfo.endOffset = t.getTokenEndOffset();
                } else {
                    return false;
                }
                while (t.previous()) {
                    String innerStyle = t.getTokenStyle();
                    if (innerStyle.equals("HtmlTag")) {
                        tagInfo.nameOffset = t.getTokenStartOffset();
                        tagInfo.nameLength = t.getTokenEndOffset() - tagInfo.nameOffset;
                    } else if (innerStyle.equals("TagMarker")) {
                        t.getTokenText(text);
                        if (isStartTagOpenMarker(text)) {
                            tagInfo.startOffset = t.getTokenStartOffset();
                            return true;
                        } else if (isEndTagOpenMarker(text)) {
                            // "</" turns a tentative OPEN into CLOSE and an EMPTY into INVALID;
                            // "<" keeps the guess.
                            tagInfo.type = (tagInfo.type == TagInfo.OPEN) ? TagInfo.CLOSE : TagInfo.INVALID;
                            tagInfo.startOffset = t.getTokenStartOffset();
                            return true;
                        } else {
                          return false;
                        }
                    }
                }
                return false;
            }
        } while (t.previous());
        return false;
    }

    /**
     * Match "<"
     */
    private static boolean isStartTagOpenMarker(Segment text) {
        // Markers are matched by exact length and characters, so a token such as "<<" matches none
        // of the four tests.
        return text.count == 1
        &&     text.array[text.offset] == '<';
    }

    /**
     * Match "</"
     */
    private static boolean isEndTagOpenMarker(Segment text) {
        return text.count == 2
        &&     text.array[text.offset]   == '<'
        &&     text.array[text.offset+1] == '/';
    }

    /**
     * Match ">"
     */
    private static boolean isTagEndMarker(Segment text) {
        return text.count == 1
        &&     text.array[text.offset] == '>';
    }

    /**
     * Match "/>"
     */
    private static boolean isEmptyTagEndMarker(Segment text) {
        return text.count == 2
        &&     text.array[text.offset]   == '/'
        &&     text.array[text.offset+1] == '>';
    }
}
