/*
 * Caches, per token, the font, pixel width and resolved display attributes used to draw it. Each
 * attribute is looked up on the token's own AttributeSet first and on the paragraph's attributes
 * through ParagraphDisplayData when the token has none. Font and display properties are computed
 * lazily on first request and kept until changeTokenAttributes clears them. The width has its own
 * cache, which invalidateSizeData also clears. Resolved display properties are interned in a
 * static table, so tokens with equal colors, flags and conversion share one instance.
 */
package torn.editor.syntax;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;

/**
 * A helper class that keeps the visual properties of a token.
 */
final class TokenDisplayData {
  /**
   * Sentinel stored in cachedWidth meaning the width must be measured again on the next request.
   */
  private static final int UNKNOWN = -1;

  private AttributeSet tokenAttributes;
  private Font font;

  /**
   * Shared instance taken from the static interning table; it is null until the first style getter
   * runs or after changeTokenAttributes, and since other tokens may hold the same object it must
   * not be mutated here.
   */
  private DisplayProperties displayProperties;

  /**
   * Cached pixel width of this token, or UNKNOWN if not yet computed.
   */
  private int cachedWidth;

  public TokenDisplayData(AttributeSet tokenAttributes)
  {
    this.tokenAttributes = tokenAttributes;
    cachedWidth = UNKNOWN;
  }

  /**
   * Clears only the width; font and display properties stay cached, so attribute changes must go
   * through changeTokenAttributes instead.
   */
  public void invalidateSizeData()
  {
    cachedWidth = UNKNOWN;
  }

  /**
   * Resets all three caches so the next getter resolves against the new attributes.
   */
  public void changeTokenAttributes(AttributeSet newTokenAttributes)
  {
    tokenAttributes = newTokenAttributes;
    cachedWidth = UNKNOWN;
    font = null;
    displayProperties = null;
  }

  /**
   * The token's value wins and the paragraph's is used only when the token's is null, so a token
   * can override, say, the size while inheriting the family.
   */
  private Object getAttribute(ParagraphDisplayData owner,
  			      Object attrName)
  {
    Object value = tokenAttributes.getAttribute(attrName);
    return (value != null) ? value
                           : owner.getParagraphAttribute(attrName);
  }

  /**
   * Example: no family, Bold TRUE, no size resolves to "Monospaced", Font.BOLD, size 12. Bold and
   * Italic must be Boolean and FontSize an Integer, or the casts throw ClassCastException.
   */
  public Font getFont(ParagraphDisplayData owner) {
    if (font == null) {
      Object familyAttribute = getAttribute(owner, StyleConstants.FontFamily);
      String family = (familyAttribute != null) ? (String)familyAttribute : "Monospaced";

      int style = 0;
      Object boldAttribute = getAttribute(owner, StyleConstants.Bold);
      if (boldAttribute != null && ((Boolean)boldAttribute).booleanValue()) {
        style |= Font.BOLD;
      }
      Object italicAttribute = getAttribute(owner, StyleConstants.Italic);
      if (italicAttribute != null && ((Boolean)italicAttribute).booleanValue()) {
        style |= Font.ITALIC;
      }
      Object sizeAttribute = getAttribute(owner, StyleConstants.FontSize);
      int size = (sizeAttribute != null) ? ((Integer)sizeAttribute).intValue() : 12;
      font = owner.styleContext.getFont(family, style, size);
    }
    return font;
  }

  /**
   * Same defaults and resolution as getFont, but it reads only the paragraph's attributes and
   * caches nothing, asking the style context again on every call.
   */
  public static Font getFontS(ParagraphDisplayData owner) {
    Object familyAttribute = owner.getParagraphAttribute(StyleConstants.FontFamily);
    String family = (familyAttribute != null) ? (String)familyAttribute : "Monospaced";

    int style = 0;
    Object boldAttribute = owner.getParagraphAttribute(StyleConstants.Bold);
    if (boldAttribute != null && ((Boolean)boldAttribute).booleanValue()) {
      style |= Font.BOLD;
    }
    Object italicAttribute = owner.getParagraphAttribute(StyleConstants.Italic);
    if (italicAttribute != null && ((Boolean)italicAttribute).booleanValue()) {
      style |= Font.ITALIC;
    }
    Object sizeAttribute = owner.getParagraphAttribute(StyleConstants.FontSize);
    int size = (sizeAttribute != null) ? ((Integer)sizeAttribute).intValue() : 12;
    return owner.styleContext.getFont(family, style, size);
  }

  /**
   * The display width of the token when the token text is already initialized.
   */
  public int getWidthInitializedText(ParagraphDisplayData owner,
                                     int x, int startOffset, int endOffset, Segment text)
  {
    // The first measurement is kept, and later calls return it even when x or the text differ;
    // since tab stops depend on x, a token moved sideways keeps its old width until
    // invalidateSizeData.
    if (cachedWidth == UNKNOWN) {
      FontMetrics fm = owner.styleContext.getFontMetrics(getFont(owner));
      cachedWidth = Utilities.getTabbedTextWidth(text,
                                                 fm,
                                                 x,
                                                 owner.view,
                                                 startOffset);
    }
    return cachedWidth;
  }

  /**
   * The display width of the token when the token text is not initialized.
   */
  public int getWidthUninitializedText(ParagraphDisplayData owner,
                                       int x, int startOffset, int endOffset, Segment text)
  {
    if (cachedWidth == UNKNOWN) {
      // Loads the token's document text into the caller's segment and converts it first, so masked
      // or case-changed text is measured as it will be drawn.
      PackageUtils.getText(owner.element.getDocument(), startOffset, endOffset, text);
      // Special case to make masking work
      applyTextConversion(owner, text); 
      FontMetrics fm = owner.styleContext.getFontMetrics(getFont(owner));
      cachedWidth = Utilities.getTabbedTextWidth(text,
                                                 fm,
                                                 x,
                                                 owner.view,
                                                 startOffset);
    }
    return cachedWidth;
  }

  /**
   * The display width of the token fragment when the token text is already initialized.
   */
  public int getFragmentWidthInitializedText(ParagraphDisplayData owner,
                                             int x, int startOffset, int endOffset, Segment text)
  {
    // Never cached, because a clipped token's width differs from the whole token's and would
    // corrupt cachedWidth.
    FontMetrics fm = owner.styleContext.getFontMetrics(getFont(owner));
    return Utilities.getTabbedTextWidth(text,
                                        fm,
                                        x,
                                        owner.view,
                                        startOffset);
  }

  /**
   * The display width of the token fragment when the token text is not initialized.
   */
  public int getFragmentWidthUninitializedText(ParagraphDisplayData owner,
                                               int x, int startOffset, int endOffset, Segment text)
  {
    // Same loading and conversion as getWidthUninitializedText, but the result is recomputed on
    // every call.
    PackageUtils.getText(owner.element.getDocument(), startOffset, endOffset, text);
    // Special case to make masking work
    applyTextConversion(owner, text); 
    FontMetrics fm = owner.styleContext.getFontMetrics(getFont(owner));
    return Utilities.getTabbedTextWidth(text,
                                        fm,
                                        x,
                                        owner.view,
                                        startOffset);
  }


  public boolean isUnderline(ParagraphDisplayData owner) {
    // Each style getter resolves and interns the properties on first use, so the four getters
    // share a single lookup.
    if (displayProperties == null) {
      displayProperties = resolveDisplayProperties(owner);
    }
    return displayProperties.underline;
  }

  public boolean isStrikeThrough(ParagraphDisplayData owner) {
    if (displayProperties == null) {
      displayProperties = resolveDisplayProperties(owner);
    }
    return displayProperties.strikeThrough;
  }

  public Color getForeground(ParagraphDisplayData owner) {
    if (displayProperties == null) {
      displayProperties = resolveDisplayProperties(owner);
    }
    return displayProperties.foreground;
  }

  public Color getBackground(ParagraphDisplayData owner) {
    if (displayProperties == null) {
      displayProperties = resolveDisplayProperties(owner);
    }
    return displayProperties.background;
  }

  /**
   * To transform text (i.e. masking of special fields, forcing upper/lower case, etc.)
   * apply a TextConversion object under the "TextConversion" attribute of the
   * tokenAttributes (or of the paragraph attributes).
   * <br>
   * If a conversion is found, the text is copied into a new array before
   * being converted, so the document content is not altered.
   *
   * @see TextConversion
   */
  public void applyTextConversion(ParagraphDisplayData owner,
                                  Segment text)
  {
    // Uses the already-resolved conversion when display properties are cached; otherwise it reads
    // the attribute directly without filling that cache.
    TextConversion textConversion = (displayProperties != null) ? displayProperties.textConversion
                                                                : (TextConversion)getAttribute(owner, "TextConversion");
    if (textConversion != null) {
      // Example: a segment with offset 40 and count 5 becomes a fresh array of length 5 with
      // offset 0 and count 5.
      char[] chars = new char[text.count];
      System.arraycopy(text.array, text.offset, chars, 0, chars.length);
      text.array = chars;
      text.offset = 0;
      text.count = chars.length;

      // The converter receives the whole copied range and works on it in place.
      textConversion.convertText(text.array, text.offset, text.count);
    }
  }



// displayProperties caching

  static final class DisplayProperties {
    public Color foreground;
    public Color background;
    public boolean underline;
    public boolean strikeThrough;
    public TextConversion textConversion;

    /**
     * Computed only in the constructor and set; assigning the public fields directly leaves this
     * hash stale.
     */
    private int hashCode;

    /**
     * Leaves foreground null and hashCode 0; copy fills the fields in afterwards.
     */
    DisplayProperties() {
    }

    DisplayProperties(Color foreground, Color background, boolean underline, boolean strikeThrough, TextConversion textConversion) {
	this.foreground = foreground;
	this.background = background;
	this.underline = underline;
	this.strikeThrough = strikeThrough;
	this.textConversion = textConversion;
	this.hashCode = calculateHashCode();
    }

    /**
     * Mutates in place and returns this, so the static probe can be filled and passed straight to
     * HashMap.get.
     */
    public DisplayProperties set(Color foreground, Color background, boolean underline, boolean strikeThrough, TextConversion textConversion) {
	this.foreground = foreground;
	this.background = background;
	this.underline = underline;
	this.strikeThrough = strikeThrough;
	this.textConversion = textConversion;
	this.hashCode = calculateHashCode();
	return this;
    }

    private int calculateHashCode() {
      // Foreground must not be null, or this throws NullPointerException; resolveDisplayProperties
      // defaults it to black. The two flags are folded in with distinct constants.
      int code = foreground.hashCode();
      if (background != null) {
        code ^= background.hashCode();
      }
      if (underline) code ^= 0x1010;
      if (strikeThrough) code ^= 0x2020;
      if (textConversion != null) code ^= textConversion.hashCode();
      return code;
    }

    /**
     * Copies the stored hash instead of recomputing it, yielding an instance independent of the
     * probe.
     */
    public DisplayProperties copy() {
	DisplayProperties copy = new DisplayProperties();
	copy.foreground = foreground;
	copy.background = background;
	copy.underline = underline;
	copy.strikeThrough = strikeThrough;
	copy.hashCode = hashCode;
	copy.textConversion = textConversion;
	return copy;
    }

    public int hashCode(){
	return hashCode;
    }

    public boolean equals(Object o){
	// Colors and conversion are compared by reference, so two distinct but equal Color objects
	// make different keys.
	DisplayProperties p = (DisplayProperties) o;
	return p.underline == underline &&
	    p.strikeThrough == strikeThrough &&
	    p.foreground == foreground &&
	    p.background == background &&
            p.textConversion == textConversion;
    }
}

    /**
     * One mutable lookup key shared by all TokenDisplayData instances and overwritten on each
     * resolve.
     */
    private static final DisplayProperties __displayProperties = new DisplayProperties();

/**
 * A table with shared DisplayProperties instances.
 */
    private static final HashMap __displayPropertiesCache = new HashMap();

    /**
     * Defaults: foreground black, background null, underline and strike-through false, conversion
     * null.
     */
    private DisplayProperties resolveDisplayProperties(ParagraphDisplayData owner) {

      Color foreground = (Color)getAttribute(owner, StyleConstants.Foreground);
      if (foreground == null) {
        foreground = Color.black;
      }

      Color background = (Color)getAttribute(owner, StyleConstants.Background);

      Object underlineAttribute = getAttribute(owner, StyleConstants.Underline);
      boolean underline = (underlineAttribute != null) ? ((Boolean)underlineAttribute).booleanValue()
                                                       : false;

      Object strikeThroughAttribute = getAttribute(owner, StyleConstants.StrikeThrough);
      boolean strikeThrough = (strikeThroughAttribute != null) ? ((Boolean)strikeThroughAttribute).booleanValue()
                                                               : false;
      TextConversion textConversion = (TextConversion)getAttribute(owner, "TextConversion");

      // Fills the probe and uses it as the lookup key; on a hit the shared instance is returned
      // and the probe is discarded.
      Object cachedInstance = __displayPropertiesCache.get(__displayProperties.set(foreground, background, underline, strikeThrough, textConversion));
      if (cachedInstance != null) {
          return (DisplayProperties) cachedInstance;
      } else {
          // On a miss a copy is stored, because the probe is overwritten by the next resolve; the
          // copy is both key and value.
          DisplayProperties instance = __displayProperties.copy();
          __displayPropertiesCache.put(instance, instance);
          return instance;
      }
    }
}
