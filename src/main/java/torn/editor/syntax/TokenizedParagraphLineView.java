/*
 * Paints one line of a tokenized paragraph and maps between pixel positions and offsets, using the
 * displayData and tabBase fields inherited from BasicTokenizedParagraphView. paint splits the line
 * into up to three ranges around the text component's selection. It draws each token fragment in
 * its own style, passing the selected-text color inside the selection. It then overlays
 * translucent fills from the "extraSelectionSet" client property and wavy underlines from the
 * element's "SemanticAnalyzer" attribute. viewToModel and modelToView measure widths from the line
 * start; each first sets tabBase to the allocation's x.
 */
package torn.editor.syntax;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;

/**
 * A view implementation to display a tokenized paragraph element.
 * <br>
 * When painting, the view iterates through all token fragments
 * within the given area; fragments get painted separately, each
 * having its own style.
 */
public class TokenizedParagraphLineView
extends BasicTokenizedParagraphView
{
  public TokenizedParagraphLineView(Element element) {
    super(element);
  }

    /**
     * Both spans come from displayData; any other axis throws IllegalArgumentException.
     */
    public float getPreferredSpan(int axis) {
	switch (axis) {
	case View.Y_AXIS:
	    return displayData.getHeight();

	case View.X_AXIS:
	    return displayData.getWidth();

	default:
	    throw new IllegalArgumentException("Invalid axis: " + axis);
	}
    }

  public void paint(Graphics g, Shape a) {

    Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a
                                               : a.getBounds();

    if (!g.hitClip(alloc.x, alloc.y, alloc.width, alloc.height)) { // nothing visible to paint
	return;
    }

    Element element = getElement();
    int startPos = element.getStartOffset();
    int endPos = element.getEndOffset();

    Component c = getContainer();
    tabBase = alloc.x;

    if (c instanceof JTextComponent) {
      JTextComponent tc = (JTextComponent)c;
      Highlighter h = tc.getHighlighter();
      // Layered highlights are drawn before the text, so the text paints over them.
      if (h instanceof LayeredHighlighter) {
        ((LayeredHighlighter)h).paintLayeredHighlights(g, startPos, endPos, a, tc, this);
      }

        Color selFG;
        Caret caret = tc.getCaret();
        // The selected-text color applies only when there is no caret or its selection is visible;
        // a null color paints the whole line as unselected.
        if (caret == null || caret.isSelectionVisible())
            selFG = tc.getSelectedTextColor();
        else
            selFG = null;

        if (selFG == null)
            paint(g, alloc, startPos, endPos, null);
        else {
            int selStart = tc.getSelectionStart();
            int selEnd = tc.getSelectionEnd();

            if (selStart == selEnd) {
                paint(g, alloc, startPos, endPos, null);
            } else {
                int pMin, pMax;

                if (selStart <= startPos)
                    pMin = startPos;
                else
                    pMin = Math.min(selStart, endPos);

                if (selEnd >= endPos)
                    pMax = endPos;
                else
                    pMax = Math.max(selEnd, startPos);

                if (pMin == pMax) { // selection does not intersect this line
                    paint(g, alloc, startPos, endPos, null);
                } else {
                    // Each outer piece is painted only when it is non-empty.
                    if (pMin > startPos) paint(g, alloc, startPos, pMin, null);

                    paint(g, alloc, pMin, pMax, selFG);

                    if (pMax < endPos) paint(g, alloc, pMax, endPos, null);
                }
            }
        }
    } else {
      paint(g, alloc, startPos, endPos, null);
    }
  }

  /**
   * Reused for every fragment handed to paintToken; being static, it is shared by every instance
   * of this view.
   */
  private static final Rectangle rect = new Rectangle();

  /**
   * Paints the sub-range startPos to endPos, passing foreground on to paintToken for each
   * fragment.
   */
  private void paint(Graphics g, Rectangle alloc, int startPos, int endPos, Color foreground) {

    TokenSet tokens = displayData.getTokenSet();

    int startOffset = getStartOffset();
    // Token offsets are relative to the element start, hence the subtraction.
    int firstToken = tokens.getTokenIndexAtPosition(startPos - startOffset);
    int lastToken = tokens.getTokenIndexAtPosition(endPos - startOffset);

    int x = alloc.x;

    // When the range starts mid-line, x is moved right by the width of the text before startPos,
    // so fragments land where a full-line paint would put them.
    if (startPos > startOffset) {
	x += displayData.getWidth(x,
				  startOffset,
				  startPos);
    }

    // Keeps the left edge of the painted range for the overlays drawn after the loop.
    int tempX = x; // used to pass original x to paintExtraSelectionSet

    // Borrowed from SegmentCache and handed back in the finally block even if painting throws.
    Segment text = SegmentCache.getSegment();
    try {

    // Starts at the first token's start; each pass moves it to that token's end, so after the loop
    // it holds the end of the last fragment, clamped to endPos.
    int frag_p1 = startOffset + tokens.getTokenStartOffset(firstToken);
    int tempStart = frag_p1; // used for passing the clamped start offset to paintExtra...
    if (tempStart < startPos) {
      tempStart = startPos;
    }

      TokenDisplayData[] tokenDataList = displayData.getTokenDisplayData();
      for (int token = firstToken; token <= lastToken; token++) {

        TokenDisplayData tokenData = tokenDataList[token];
        int frag_p0 = frag_p1;
	frag_p1 = startOffset + tokens.getTokenEndOffset(token);

	boolean fragment = false;

	// Example: token 95 to 110 within range 100 to 150 is painted as 100 to 110 and flagged as a
	// fragment.
	if (frag_p0 < startPos) {
	    frag_p0 = startPos;
	    fragment = true;
	}

	if (frag_p1 > endPos) {
	    frag_p1 = endPos;
	    fragment = true;
	}

	assert(frag_p1 >= frag_p0);

	PackageUtils.getText(getDocument(), frag_p0, frag_p1, text);
        tokenData.applyTextConversion(displayData, text);

	// Whole tokens use the cached width; clipped fragments are measured afresh so their partial
	// width never enters the cache.
	int width = fragment ? tokenData.getFragmentWidthInitializedText(displayData,x, frag_p0, frag_p1, text)
  	                     : tokenData.getWidthInitializedText(displayData, x, frag_p0, frag_p1, text);
	// Zero-width fragments are neither painted nor allowed to move x.
	if (width > 0) {
	    // Only fragments inside the clip are drawn, but x advances for every one so later tokens
	    // stay aligned.
	    if (g.hitClip(x, alloc.y, width, alloc.height)) {
		rect.setBounds(x, alloc.y, width, alloc.height);
		paintToken(g, rect, frag_p0, frag_p1, tokenData, text, foreground);
	    }
	    x += width;
	}
    }

    paintExtraSelectionSet(g, tempX, alloc.y, alloc.height, tempStart, frag_p1);
    if (frag_p1 != -1) {
	paintUnderlines(g, tempX, alloc.y + alloc.height, tempStart, frag_p1);
    }

  } finally {
    SegmentCache.releaseSegment(text);
  } }

    /**
     * Extra-selection fragments come from the text component's "extraSelectionSet" client
     * property, and the set is locked while they are read. Example for a fragment inside the
     * range: startOffset 100 and fragment 104 to 108 give x = allocX + width(100..104) and a fill
     * width of width(104..108).
     */
    private void paintExtraSelectionSet(Graphics g, int allocX, int allocY, int allocHeight, int startOffset, int frag_p1) {

	TypedFragmentSet extraSelectionSet = null;

	Container c = getContainer();
	if (c instanceof JTextComponent) {
	    JTextComponent jc = (JTextComponent) c;
	    extraSelectionSet = (TypedFragmentSet) jc.getClientProperty("extraSelectionSet");
	}

	if (extraSelectionSet != null) {
	    synchronized (extraSelectionSet) {
		TypedFragment compareToken;
		Collection fragments = extraSelectionSet.getFragments(startOffset, frag_p1);
		Iterator it = fragments.iterator();
		while (it.hasNext()) {
		    compareToken = (TypedFragment) it.next();

		    int x, width;
                    if (startOffset > compareToken.getStartOffset()) { // edge fragment going over left bound
		        x = allocX;
		        width = displayData.getWidth(allocX,
						     startOffset, compareToken.getEndOffset());
                    } else if (frag_p1 < compareToken.getStartOffset()) { // edge fragment going over right bound
		        x = frag_p1 + allocX;
		        width = displayData.getWidth(x,
						     compareToken.getStartOffset(),
						     compareToken.getEndOffset());
                    } else { // fragment starts within bounds
		        x = allocX + displayData.getWidth(allocX,
						      startOffset,
						      compareToken.getStartOffset());
		        width = displayData.getWidth(x,
						     compareToken.getStartOffset(),
						     compareToken.getEndOffset());
                    }

                    g.setColor(TokenizedParagraphViewSupport.getExtraSelectionColor(compareToken.getType()));
                    Graphics2D g2 = (Graphics2D) g;
                    // Fills at 30 percent opacity over the text, then sets an opaque SRC_OVER
                    // composite for later drawing.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.30f));
                    g2.fillRect(x, allocY, width, allocHeight);
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}
	    }
	}
    }

    private void paintUnderlines(Graphics g, int allocX, int allocY, int startOffset, int frag_p1) {
	// Underline fragments are read from the element's "SemanticAnalyzer" attribute and located the
	// same way as the extra selections.
	TypedFragmentSet tokenSet = (TypedFragmentSet) getElement().getAttributes().getAttribute("SemanticAnalyzer");
	if (tokenSet != null) {
	    synchronized (tokenSet) {
		Collection typedFragments = tokenSet.getFragments(startOffset, frag_p1);

		Iterator it = typedFragments.iterator();
		TypedFragment typedFragment;

		while (it.hasNext()) {
		    typedFragment = (TypedFragment)it.next();

		    int x, width;

		    if (startOffset > typedFragment.getStartOffset()) { // fragment going over left bound
			x = allocX;
			width = displayData.getWidth(x, startOffset, typedFragment.getEndOffset());
		    } else if (frag_p1 < typedFragment.getStartOffset()) {
			x = allocX + frag_p1;
			width = displayData.getWidth(x, typedFragment.getStartOffset(), typedFragment.getEndOffset());
		    } else {
			x = allocX + displayData.getWidth(allocX, startOffset, typedFragment.getStartOffset());
			width = displayData.getWidth(x, typedFragment.getStartOffset(), typedFragment.getEndOffset());
		    }

		    g.setColor(TokenizedParagraphViewSupport.getUnderlineColor(typedFragment.getType()));

		    // Draws a zigzag of 2-pixel segments between 3 and 1 pixels above allocY. Example: i=0
		    // draws (x, y-3) to (x+2, y-1), and i=2 draws (x+2, y-1) to (x+4, y-3).
		    for (int i = 0; i < width; i += 2) { // wavy underline
			g.drawLine(x + i, allocY + (((i%4) == 0) ? -3 : -1), x + i + 2, allocY + (((i%4) == 0) ? -1 : -3));
		    }
		}
	    }
	}
    }

  /**
   * The bias is always Forward. A hit that maps to the element's end offset is moved back one
   * position, so the result stays before that end.
   */
  public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn)
  {
    Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a
                                               : a.getBounds();
    tabBase = alloc.x;
    biasReturn[0] = Position.Bias.Forward;

    int pos = displayData.getOffset(alloc.x, (int)x);
    if (pos == getEndOffset()) {
      pos--;
    }
    return pos;
  }

  /**
   * Determines the bounding box of the character at the given
   * position.
   *
   * @param pos the position >= 0
   * @param a the area that is the shape of the view
   * @return the bounding box of the character >= 0
   * @exception BadLocationException if the given position does not
   *   represent a valid location in the associated document
   */
  public Shape modelToView(int pos, Shape a, Position.Bias bias) throws BadLocationException
  {
    Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a
                                               : a.getBounds();
    tabBase = alloc.x;

    int startOffset = getStartOffset();
    // The start and end offsets map to the allocation's left and right edges without measuring;
    // other offsets outside the element throw; offsets inside are measured from the line start.
    if (pos == startOffset) {
      return new Rectangle(alloc.x, alloc.y, 0, alloc.height);
    }

    int endOffset = getEndOffset();
    if (pos == endOffset) {
      return new Rectangle(alloc.x + alloc.width, alloc.y, 0, alloc.height);
    }
    if (pos < startOffset || pos > endOffset) {
      throw new BadLocationException("modelToView - can't convert", pos);
    }

    int width = displayData.getWidth(alloc.x,
                                     startOffset,
                                     pos);
    return new Rectangle(alloc.x + width, alloc.y, 0, alloc.height);
  }

    /**
     * Defers to displayData, which decides whether the preferred span can change.
     */
    protected boolean preferenceMightChange(int axis) {
	return displayData.preferenceMightChange(axis);
    }
}
