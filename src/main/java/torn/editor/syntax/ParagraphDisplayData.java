package torn.editor.syntax;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;

/**
 * Holds per paragraph display data and supports some basic operations on it.
 */
final class ParagraphDisplayData
{
    private static final int UNKNOWN = -1;

    /**
     * Set through constructor and never nulled  
     */
    final BasicTokenizedParagraphView view;

    /**
     * Set through constructor and never nulled
     */
    final Element element;

    /**
     * Set through constructor and never nulled
     */
    final AttributeSet paragraphAttributes;

    /**
     * Style context form corresponding document. Set through constructor and never nulled. 
     */
    final StyleContext styleContext;

    /**
     * All tokens of this paragraph.
     */
    private TokenSet cached_tokenSet;

    /**
     * Cached data for tokens of the paragraph. Indexed in the same order as the cached tokens. 
     */
    private TokenDisplayData[] cached_tokenData;

    /**
     * Width in pixels of the paragraph before invalidate occurs.
     * It is stored on document update and holds the paragraph's
     * width before the cached width is marked as unknown.
     */
    private int widthBeforeInvalidate = UNKNOWN;
    /**
     * Width in pixels of whole paragraph.
     */
    private int cached_totalWidth = UNKNOWN;

    /**
     * Height of the paragraph before invalidate occurs.
     * It is stored on document update and holds the paragraph's
     * height before the cached height is marked as unknown.
     */
    private int heightBeforeInvalidate = UNKNOWN;
    /**
     * Height of the whole paragraph.
     */
    private int cached_height = UNKNOWN;

    /**
     * Flag indicating that paragraph attributes cached below are valid or not.
     */
    private boolean cachedParagraphAttributeValid;

    /**
     * Reference to paragraph attribute "TextConversion". 
     * It replace the key-based query in search for text conversion.  
     */
    private Object cachedParagraphAttribute_TextConversion;
    /**
     * Reference to paragraph attribute "StyleConstants.Bold". 
     * It replace the key-based query in search for bold attribute.
     */
    private Object cachedParagraphAttribute_Bold;
    /**
     * Reference to paragraph attribute "StyleConstants.Italic". 
     * It replace the key-based query in search for italic attribute.
     */
    private Object cachedParagraphAttribute_Italic;
    /**
     * Reference to paragraph attribute "StyleConstants.FontSize". 
     * It replace the key-based query in search for font size attribute.
     */
    private Object cachedParagraphAttribute_FontSize;
    /**
     * Reference to paragraph attribute "StyleConstants.FontFamily". 
     * It replace the key-based query in search for font settings.
     */
    private Object cachedParagraphAttribute_FontFamily;

    /**
     * Creates instance of displayData object related to given tokenized paragraph view. 
     * @param view Tokenized paragraph view.
     */
    public ParagraphDisplayData(BasicTokenizedParagraphView view) {
        this.view = view;
        this.element = view.getElement();
        this.paragraphAttributes = this.element.getAttributes();
        this.styleContext = ( (SyntaxDocument) this.element.getDocument() ).getStyleContext();
    }

    /**
     * Updates the cached data after a document update.
     * This method records also the sizes before update.
     * @param e Document event.
     */
    public void updateCachedDataAfterUpdate(DocumentEvent e) {
        // Store the width.
        widthBeforeInvalidate = cached_totalWidth;
        cached_totalWidth = UNKNOWN;
        // Store the height.
        heightBeforeInvalidate = cached_height;
        cached_height = UNKNOWN;
        boolean stylesMightChange = (e.getType() == DocumentEvent.EventType.CHANGE)
                && !(e instanceof SyntaxDocument.TokenSetUpdateEvent);
        if (stylesMightChange) {
            this.cachedParagraphAttributeValid = false;
        }
        // Check if the token data has yet resolved.
        if (cached_tokenSet != null) {
            if (cached_tokenData != null) {
                // Get the backup of previous token set.
                final TokenSet oldTokenSet = cached_tokenSet;
                // Resolve current token set.
                final TokenSet newTokenSet = resolveTokenSet();
                // Store new token set as the cached one.
                cached_tokenSet = newTokenSet;
                // Check if we need to update the token data.
                int oldTokenCount = oldTokenSet.getTokenCount();
                int newTokenCount = newTokenSet.getTokenCount();
                if (oldTokenCount == newTokenCount) {
                    if (! stylesMightChange && PackageUtils.isTokenLayoutIdentical(oldTokenSet, newTokenSet, newTokenCount)) {
                        // Token layout is the same, only sizes need recalculation.
                        this.invalidateCachedSizeValues();
                    } else {
                        // Token layout or styles have changed, refresh styles.
                        invalidateTokenData(newTokenSet);
                    }
                } else {
                    // Token count has changed, invalidate the token data.
                    invalidateAndExpandCachedTokenData(newTokenSet, oldTokenCount, newTokenCount);
                }
            } else {
                // The token data hasn't been created yet, the token set will be resolved again on demand.
                cached_tokenSet = null;
            }
        }
    }

    /**
     * Invalidates cached size related values at existing token data components.
     * Called by updateCachedDataAfterUpdate.
     */
    private void invalidateCachedSizeValues() {
        assert cached_tokenData != null;
        for (TokenDisplayData tokenData : cached_tokenData) {
            tokenData.invalidateSizeData();
        }
    }

    /**
     * Creates the token data set based on current <em>tokenSet</em> structure.
     * @param tokenSet The token set to handle.
     * @return Array of the token data objects.
     */
    private TokenDisplayData[] createTokenData(TokenSet tokenSet) {
        TokenDisplayData[] tokenData = new TokenDisplayData[tokenSet.getTokenCount()];
        Tokenizer tokenizer = this.getTokenizer();
        if (tokenizer == null) {
            for (int i = 0; i < tokenData.length; i++) {
                tokenData[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
            }
        } else {
            for (int i = 0; i < tokenData.length; i++) {
                tokenData[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
        }
        return tokenData;
    }

    /**
     * Updates token data array by using the <em>tokenSet</em> provided as an argument for this method.
     * Gets styles according to token type.
     * @param tokenSet The token set to handle.
     */
    private void invalidateTokenData(TokenSet tokenSet) {
        assert cached_tokenData != null;
        Tokenizer tokenizer = this.getTokenizer();
        if (tokenizer == null) {
            for (TokenDisplayData tokenData : cached_tokenData) {
                tokenData.changeTokenAttributes(SimpleAttributeSet.EMPTY);
            }
        } else {
            for (int i = 0; i < cached_tokenData.length; i++) {
                cached_tokenData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
        }
    }

    /**
     * Updates existing token data expanding or contracting it if needed by the size of <em>tokenSet</em>.
     * The attributes of the tokens updated accordingly to <em>tokenSet</em>.
     * @param tokenSet New token set to consider.
     * @param old_tokenCount Current size of cache.
     * @param new_tokenCount New size of the cache.
     */
    private void invalidateAndExpandCachedTokenData(TokenSet tokenSet, int old_tokenCount, int new_tokenCount) {
        assert cached_tokenData != null;
        Tokenizer tokenizer = this.getTokenizer();
        // Update token data (expand the structure).
        TokenDisplayData[] old_tokenData = cached_tokenData;
        TokenDisplayData[] new_tokenData = new TokenDisplayData[new_tokenCount];
        // Copy the reusable element instances.
        int reusedElements = Math.min(new_tokenCount, old_tokenCount);
        System.arraycopy(old_tokenData, 0, new_tokenData, 0, reusedElements);
        // Check if tokenizer exists for this paragraph.
        if (tokenizer == null) {
            // For no-tokenizer paragraph use simple attributes.
            // Update the reused elements.
            for (int i = 0; i < reusedElements; i++) {
                new_tokenData[i].changeTokenAttributes(SimpleAttributeSet.EMPTY);
            }
            // Create missing elements.
            for (int i = reusedElements; i < new_tokenCount; i++) {
                new_tokenData[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
            }
        } else {
            // For tokenizer exists case, use token styles.
            // Update the reused elements.
            for (int i = 0; i < reusedElements; i++) {
                new_tokenData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
            // Create missing elements.
            for (int i = reusedElements; i < new_tokenCount; i++) {
                new_tokenData[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
        }
        // Store the new token data.
        cached_tokenData = new_tokenData;
    }

    /**
     * Gets display data assigned to each token. If not generated yet on first call token data
     * is created by getting the attributes pointed by token type. The tokenizer is taken from the
     * document and the styles associated with token type are used.<br/>
     * Note: The size of the array does match the size returned by the getTokenCount method.<br/> 
     * @return Array of token display data.
     * @see #getTokenSet()
     */
    public TokenDisplayData[] getTokenDisplayData() {
        if (cached_tokenData == null) {
            cached_tokenData = createTokenData(this.getTokenSet());
        }
        return cached_tokenData;
    }

    /**
     * Gets token set for element.
     */
    public TokenSet getTokenSet() {
        if (cached_tokenSet == null) {
            cached_tokenSet = resolveTokenSet();
        }
        return cached_tokenSet;
    }

    /**
     * Determines the document offset at x-axis position x1, scanning the tokens from left to right
     * starting at x0. On an ArrayIndexOutOfBoundsException a detailed debug report is thrown.
     * @return Offset within the document.
     */
    public int getOffset(int x0, int x1) {
        final Segment s = SegmentCache.getSegment();
        try {
            final int startOffset = element.getStartOffset();
            int tok_p1 = startOffset;
            int width;

            // Get number of tokens.
            TokenSet tokenSet = getTokenSet();
            // Iterate the tokens format.
            TokenDisplayData[] tokenDataList = getTokenDisplayData();
            for (int token = 0; token < tokenDataList.length; token++) {
                // Calculate next token offset.
                final TokenDisplayData tokenData = tokenDataList[token];
                int tok_p0 = tok_p1;
                tok_p1 = startOffset + tokenSet.getTokenEndOffset(token);
                // Determine width of this token.
                width = tokenData.getWidthUninitializedText(this, x0, tok_p0, tok_p1, s);
                // Check the token boundaries.
                Font lastFont = null;
                FontMetrics fm = null;
                if (x0 + width >= x1) {
                    final Font font = tokenData.getFont(this);
                    if (font != lastFont) {
                        fm = styleContext.getFontMetrics(font);
                        lastFont = font;
                    }
                    PackageUtils.getText(element.getDocument(), tok_p0, tok_p1, s);
                    tokenData.applyTextConversion(this, s);
                    try {
                        int offset = Utilities.getTabbedTextOffset(s, fm, x0, x1, view, tok_p0);
                        return tok_p0 + offset;
                    } catch(ArrayIndexOutOfBoundsException e) {
                        System.err.println();
                        e.printStackTrace();
                        StringBuilder builder = new StringBuilder("Debug information for issue 134.");
                        builder.append("s.begin=").append(s.getBeginIndex()).append(';');
                        builder.append("s.end=").append(s.getEndIndex()).append(';');
                        builder.append("s.array=[");
                        for (char c : s.array) {
                            builder.append((int) c).append(',');
                        }
                        builder.append("];\n");
                        builder.append("s.array.length=").append(s.array.length).append(';');
                        builder.append("e.tabsize=").append(view.getTabSize()).append(';');
                        builder.append("e.tabbase=").append(view.getTabBase()).append(';');
                        builder.append("metrics=").append(fm).append(";\n");
                        builder.append("x0=").append(x0).append(';');
                        builder.append("x1=").append(x1).append(';');
                        builder.append("startOffset=").append(tok_p0).append(';');
                        builder.append("\n").append("Document:\n");
                        builder.append("Length:"+view.getDocument().getLength());
                        try {
                            builder.append("\nText:"+view.getDocument().getText(0,view.getDocument().getLength()));
                        } catch (BadLocationException e1) {
                            e1.printStackTrace();
                        }
                        throw new RuntimeException(builder.toString(), e);
                    }
                }
                // Move to the next token slot position.
                x0 += width;
            }
            return element.getEndOffset();
        } finally {
            SegmentCache.releaseSegment(s);
        }
    }

    /**
     * Gets width of the whole paragraph.
     */
    public int getWidth() {
        if (cached_totalWidth == UNKNOWN) {
            cached_totalWidth = calculateWidth(view.tabBase, element.getStartOffset(), element.getEndOffset());
        }
        return cached_totalWidth;
    }

    /**
     * Determines width of the given fragment of text located within paragraph.
     * @param x0 The current x-axis offset (start point of the fragment to measure). 
     * @param p0 The offset within document where the fragment to calculate the width of starts.
     * @param p1 The offset within document where the fragment to calculate the width of ends.
     */
    public int getWidth(int x0, int p0, int p1) {
        if (p0 == element.getStartOffset() && p1 == element.getEndOffset()) {
            return getWidth();
        } else {
            return calculateFragmentWidth(x0, p0, p1);
        }
    }

    /**
     * Determines each token in the set and calculate total width of all them.
     * @param x0 Initial x-axis offset to use while measuring.
     * @param p0 Start offset of the text to measure.
     * @param p1 End offset of the text to measure.
     */
    private int calculateWidth(int x0, int p0, int p1) {
        // Get number of tokens.
        final TokenSet tokenSet = getTokenSet();
        if (tokenSet != paragraphAttributes.getAttribute("TokenSet")) {
            // The cached token set is no longer the one attached to this paragraph; measure as empty.
            return 0;
        }
        int width;

        final Segment s = SegmentCache.getSegment();
        try {
            // Scan the token set.
            int tok_p1 = p0;
            int span = 0;
            TokenDisplayData[] tokenDataList = getTokenDisplayData();
            for (int token = 0; token < tokenDataList.length; token++) {
                // Calculate next token offset.
                final TokenDisplayData tokenData = tokenDataList[token];
                int tok_p0 = tok_p1;
                tok_p1 = p0 + tokenSet.getTokenEndOffset(token);
                // Determine width of this token.
                width = tokenData.getWidthUninitializedText(this, x0 + span, tok_p0, tok_p1, s);
                // Move to the next token slot position.
                span += width;
            }
            return span;
        } finally {
            SegmentCache.releaseSegment(s);
        }
    }

    /**
     * Determines width of the substring fragment within the element's bounds.
     * @param x Initial x-axis offset to use while calculating width.
     * @param p0 Start offset of the text to measure.
     * @param p1 End offset of the text to measure.
     */
    private int calculateFragmentWidth(int x, int p0, int p1) {
        // Get number of tokens.
        final TokenSet tokenSet = getTokenSet();
        if (tokenSet != paragraphAttributes.getAttribute("TokenSet")) {
            // The cached token set is no longer the one attached to this paragraph; measure as empty.
            return 0;
        }
        int width;

        final Segment s = SegmentCache.getSegment();
        try {
            // Start scanning.
            final int startOffset = element.getStartOffset();
            final int firstToken = tokenSet.getTokenIndexAtPosition(p0 - startOffset);
            final int lastToken = tokenSet.getTokenIndexAtPosition(p1 - startOffset);
            int span = 0;

            int tok_p1 = startOffset + tokenSet.getTokenStartOffset(firstToken);
            // Iterate the tokens format.
            TokenDisplayData[] tokenDataList = getTokenDisplayData();
            for (int token = firstToken; token <= lastToken; token++) {
                // Calculate next token offset.
                final TokenDisplayData tokenData = tokenDataList[token];
                int tok_p0 = tok_p1;
                tok_p1 = startOffset + tokenSet.getTokenEndOffset(token);
                // Determine width of this token.
                if (tok_p0 >= p0 && tok_p1 <= p1) {
                    // Token is within, use cachable value.
                    width = tokenData.getWidthUninitializedText(this, x + span, tok_p0, tok_p1, s);
                } else {
                    // Token is partially within, do not cache the value.
                    width = tokenData.getFragmentWidthUninitializedText(this, x + span, Math.max(p0, tok_p0), Math.min(p1,
                            tok_p1), s);
                }
                span += width;
            }
            return span;
        } finally {
            SegmentCache.releaseSegment(s);
        }
    }

    /**
     * Gets paragraph height, the largest font height among the tokens. The value is cached.
     * @return Paragraph height.
     */
    public int getHeight() {
        if (cached_height == UNKNOWN) {
            int height = 0;
            // Determine minimal height. Scan the style set calculating font height.
            Font lastFont = null;
            // Iterate the tokens format.
            TokenDisplayData[] tokenData = getTokenDisplayData();
            for (int token = 0; token < tokenData.length; token++) {
                // Get font and measure its height.
                final Font font = tokenData[token].getFont(this);
                if (font != lastFont) {
                    final FontMetrics fm = styleContext.getFontMetrics(font);
                    height = Math.max(height, fm.getHeight());
                    lastFont = font;
                }
            }
            // Store for future usages.
            cached_height = height;
        }
        return cached_height;
    }

    /**
     * Determines height of the specified paragraph's fragment.
     * @param p0 Absolute offset of the fragment start.
     * @param p1 Absolute offset of the end of the fragment.
     */
    public int getHeight(int p0, int p1) {
        final TokenSet tokenSet = getTokenSet();
        final int startOffset = element.getStartOffset();
        final int firstToken = tokenSet.getTokenIndexAtPosition(p0 - startOffset);
        final int lastToken = tokenSet.getTokenIndexAtPosition(p1 - startOffset);
        int height = 0;
        // Determine minimal height. Scan the style set calculating font height.
        Font lastFont = null;
        TokenDisplayData[] tokenDataList = getTokenDisplayData();
        for (int token = firstToken; token <= lastToken; token++) {
            final Font font = tokenDataList[token].getFont(this);
            if (font != lastFont) {
                final FontMetrics fm = styleContext.getFontMetrics(font);
                height = Math.max(height, fm.getHeight());
                lastFont = font;
            }
        }
        return height;
    }

    /**
     * Gets the tokenizer of the element's document.
     */
    private Tokenizer getTokenizer() {
        return ( (SyntaxDocument) element.getDocument() ).getTokenizer();
    }

    /**
     * Resolves given token attributes. This method invokes tokenizer method getStyleName for given tokenType.
     * Next component looks for the style named as returned from the tokenizer in the style context associated
     * with the document.
     * @param tokenizer Tokenizer instance to use.
     * @param tokenType Requested token type.
     * @return Resolved attributes.
     */
    private AttributeSet resolveTokenAttributes(Tokenizer tokenizer, int tokenType) {
        AttributeSet style = styleContext.getStyle(tokenizer.getStyleName(tokenType));
        return style != null ? style : SimpleAttributeSet.EMPTY;
    }

    /**
     * Gets paragraph attribute. Frequently used attributes are cached to avoid key-based queries
     * on the paragraph attribute set.
     * @param attrName Attribute name to get.
     * @return Value for the given attribute name or null.
     */
    public Object getParagraphAttribute(Object attrName) {
        // Initialize the cached attributes (if needed).
        if (! this.cachedParagraphAttributeValid) {
            this.cachedParagraphAttribute_TextConversion = paragraphAttributes.getAttribute("TextConversion");
            this.cachedParagraphAttribute_Italic = paragraphAttributes.getAttribute(StyleConstants.Italic);
            this.cachedParagraphAttribute_Bold = paragraphAttributes.getAttribute(StyleConstants.Bold);
            this.cachedParagraphAttribute_FontSize = paragraphAttributes.getAttribute(StyleConstants.FontSize);
            this.cachedParagraphAttribute_FontFamily = paragraphAttributes.getAttribute(StyleConstants.FontFamily);
            this.cachedParagraphAttributeValid = true;
        }
        // NOTE: Avoid query directly paragraphAttributes (excluding the case when attribute have not been cached).
        if (attrName == "TextConversion") {
            return this.cachedParagraphAttribute_TextConversion;
        } else if (attrName == StyleConstants.Italic) {
            return this.cachedParagraphAttribute_Italic;
        } else if (attrName == StyleConstants.Bold) {
            return this.cachedParagraphAttribute_Bold;
        } else if (attrName == StyleConstants.FontSize) {
            return this.cachedParagraphAttribute_FontSize;
        } else if (attrName == StyleConstants.FontFamily) {
            return this.cachedParagraphAttribute_FontFamily;
        }
        // The attribute is not handled by cached attributes, get it directly.
        return paragraphAttributes.getAttribute(attrName);
    }

    /**
     * Checks if preference might change on specified axis.
     */
    public boolean preferenceMightChange(int axis) {
        if (axis == View.X_AXIS) {
            // The width was known before invalidate.
            return widthBeforeInvalidate != UNKNOWN;
        } else {
            // The height was not known before invalidate.
            if (heightBeforeInvalidate == UNKNOWN) {
                return false;
            }
            // Calculate (if needed) height
            int height = getHeight();
            return height != heightBeforeInvalidate;
        }
    }

    /**
     * Resolves token set for paragraph element.
     * @return The token set for the paragraph element. Throws exception if token set cannot be resolved.
     */
    private TokenSet resolveTokenSet() {
        TokenSet tokenSet = (TokenSet) paragraphAttributes.getAttribute("TokenSet");
        if (tokenSet == null) {
            throw new IllegalStateException("Paragraph should define 'TokenSet' attribute");
        }
        return tokenSet;
    }
}
