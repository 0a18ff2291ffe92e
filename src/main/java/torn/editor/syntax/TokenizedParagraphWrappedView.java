package torn.editor.syntax;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import torn.editor.common.SegmentCache;
import torn.util.IntList;

public class TokenizedParagraphWrappedView extends BasicTokenizedParagraphView {

	private static final int UNKNOWN = -1;
		
	public TokenizedParagraphWrappedView(Element element) {
		super(element);
	}

	//
	// Painting
	//
	
	//reusable shared rectangle, used for painting
	private static final Rectangle rectangle = new Rectangle();

	@Override
	public void paint(Graphics g, Shape a) {
		
		Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
		if (!g.hitClip(alloc.x, alloc.y, alloc.width, alloc.height)) {
			return;
		}
		
		Element element = getElement();
		int start = element.getStartOffset();
		int end = element.getEndOffset();
		Component c = getContainer();

		// tab base set even when selected
		tabBase = alloc.x;

		if (c instanceof JTextComponent)
	    {
	    	JTextComponent tc = (JTextComponent) c;
	    	Highlighter tcHighlighter = tc.getHighlighter();
	    	
	    	//paint backs of highlights first (backs of selections)
	    	if (tcHighlighter instanceof LayeredHighlighter) {
	    		((LayeredHighlighter) tcHighlighter).paintLayeredHighlights(g, start, end, alloc, tc, this);
	    	}

	    	// Determine the selected text and paint it.
	    	Caret caret = tc.getCaret();
	    	Color selFG = ((caret != null && !caret.isSelectionVisible()) ? 
	    				null : tc.getSelectedTextColor());
	    				
	    	
	    	// Only paint selected text if there is a selection,
	    	// the selection shall be painted with colors different 
	    	// than the unselected text.  If painting is done
	    	// twice with the same color, it will render differently
	    	// on some PlatForms.
	    	if (selFG != null)
	    	{
	    		int selStart = tc.getSelectionStart();
	    		int selEnd = tc.getSelectionEnd();
	    		if (selStart != selEnd) {
	    			// There is a selection
	    			int pMin;
	    			if (selStart <= start) {
	    				pMin = start;
	    			}
	    			else {
	    				pMin = Math.min(selStart, end);
	    			}
	    			int pMax;
	    			if (selEnd >= end) {
	    				pMax = end;
	    			}
	    			else {
	    				pMax = Math.max(selEnd, start);
    				}
					if (pMin != pMax) {
						if (pMin > start) {
							paint(g, alloc, start, pMin, null);
						}
						paint(g, alloc, pMin, pMax, selFG);
						if (pMax < end) {
							paint(g, alloc, pMax, end, null);
						}
						return;
					}
	    		}
	    	}
	    }

		//if text component doesn't support selection we can paint contents directly
		paint(g, alloc, start, end, null);
	}
	
	private void paint(Graphics g, Rectangle alloc, int start, int end, Color foreground) {
		int startOffset = this.getStartOffset();
		
		for (Line line : this.getLines()) {
			int lineP0 = Math.max(startOffset + line.p0, start);
			int lineP1 = Math.min(startOffset + line.p1, end);
			if (lineP1 > lineP0) {
				this.paintLine(g, alloc, line, lineP0, lineP1, foreground);	
			}
		}
	}

	private void paintLine(Graphics g, Rectangle alloc, Line line, int start, int end, Color foreground) {

		//note that start and end offsets are in absolute document coordinates 
		
		TokenSet tokens = displayData.getTokenSet();
		int startOffset = this.getStartOffset();  //startOffset is document offset of paragraph
		int firstToken = tokens.getTokenIndexAtPosition(start - startOffset);
		int lastToken = tokens.getTokenIndexAtPosition(end - startOffset);
		int x = alloc.x;
		if (start > (startOffset + line.p0)) {  //skip the part of the line before start
			x += displayData.getWidth(x, startOffset + line.p0, start);
		}
		int tempX=x;
		
		int y = alloc.y + line.getY();  //line is part of paragraph
		
		// The SegmentCache sharing should be on the basis of the document...
		Segment segment = SegmentCache.getSegment();
		try {
			int fragP1 = startOffset + tokens.getTokenStartOffset(firstToken);
			TokenDisplayData[] tokenDataList = displayData.getTokenDisplayData();
			int tempStart=fragP1;
			if(tempStart<start)
			{
				tempStart=start;
			}
	
			for (int token = firstToken; token <= lastToken; token++) {
				TokenDisplayData tokenData = tokenDataList[token];
		
				int fragP0 = fragP1;
				fragP1 = startOffset + tokens.getTokenEndOffset(token);
	
				boolean fragment = false;  //is this entire token, of only a fragment of it
				if (fragP0 < start) {
					fragP0 = start;
					fragment = true;
				}
				if (fragP1 > end) {
					fragP1 = end;
					fragment = true;
				}
	
				PackageUtils.getText(getDocument(), fragP0, fragP1, segment);
				tokenData.applyTextConversion(displayData, segment);
	
				int width = (fragment) 
						? tokenData.getFragmentWidthInitializedText(displayData, x, 
								fragP0, fragP1, segment)
						: tokenData.getWidthInitializedText(displayData, x, fragP0, fragP1, segment);
	
				if (width > 0) { // non printable token, warning
					int height = line.getHeight();
					if (g.hitClip(x, y, width, height)) {
						rectangle.setBounds(x, y, width, height);
						paintToken(g, rectangle, fragP0, fragP1, tokenData, segment, foreground);
					}
					x += width;
				}
			}
			
			this.paintUnderlines(g, tempX, y + line.getHeight(), tempStart, fragP1);
			this.paintExtraSelectionSet(g, tempX, y, line.getHeight(), tempStart, fragP1);
		}

		finally {
			SegmentCache.releaseSegment(segment);
		}
	}

	private void paintExtraSelectionSet(Graphics g, int allocX, int allocY, int allocHeight, int startOffset, int endOffset) {
		TypedFragmentSet extraSelectionSet = null;
		
		Container c = this.getContainer();
		if (c instanceof JTextComponent) {
			extraSelectionSet =  
				(TypedFragmentSet) ((JTextComponent) c).getClientProperty("extraSelectionSet");
		}
		if (extraSelectionSet != null) {
			synchronized (extraSelectionSet) {
				for (TypedFragment compareToken : extraSelectionSet.getFragments(startOffset, endOffset)) {
					int x;
					int width;
					
					if (startOffset > compareToken.getStartOffset()) {
						//start of line inside compare token
						x = allocX;
						width = displayData.getWidth(allocX, startOffset, compareToken.getEndOffset());
					}
					else if (endOffset < compareToken.getStartOffset()) {
						//should never occur
						x = endOffset + allocX;
						width = displayData.getWidth(x, compareToken.getStartOffset(), compareToken.getEndOffset());
					}
					else {					
						x = displayData.getWidth(allocX, startOffset, compareToken.getStartOffset()) + allocX;
						width = displayData.getWidth(x, compareToken.getStartOffset(), compareToken.getEndOffset());
					}
					
					g.setColor(TokenizedParagraphViewSupport.getExtraSelectionColor(compareToken.getType()));
					
					Graphics2D g2 = (Graphics2D) g;
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
					g2.fillRect(x, allocY, width, allocHeight);					
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
				}
			}
		}
	}
	
	private void paintUnderlines(Graphics g, int allocX, int allocY, int startOffset, int endOffset) {
		TypedFragmentSet tokenSet = (TypedFragmentSet) this.getElement().getAttributes().
				getAttribute("SemanticAnalyzer");
		
		if (tokenSet != null) {
			synchronized (tokenSet) {
				Collection<TypedFragment> typedFragments = tokenSet.getFragments(startOffset, endOffset);					
			
				for (TypedFragment typedFragment : typedFragments) {
					int x;
					int width;
					
					if (startOffset > typedFragment.getStartOffset()) {
						//start of line inside compare token
						x = allocX;
						width = displayData.getWidth(x, startOffset, typedFragment.getEndOffset());
					}
					else if (endOffset < typedFragment.getStartOffset()) {
						//should never occur
						x = allocX + endOffset; 
						width = displayData.getWidth(x, typedFragment.getStartOffset(), typedFragment.getEndOffset());
					}
					else {
						x = allocX + displayData.getWidth(allocX, startOffset, typedFragment.getStartOffset());
						width = displayData.getWidth(x, typedFragment.getStartOffset(), typedFragment.getEndOffset());
					}
					
					g.setColor(TokenizedParagraphViewSupport.getUnderlineColor(typedFragment.getType()));				

					//zigzag underline
					for (int i = 0; i < width; i += 2) {
						g.drawLine(
								x + i, allocY + ((i % 4 == 0) ? -3 : -1), 
								x + i + 2, allocY + ((i % 4 == 0) ? -1 : -3));
					}
				}
			}
		}
	}
	
    //
	// Mapping methods (view to model and model to view)
	//
    
	@Override
	public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {

		//the y coord is from the bounds top, and x is from the bounds left.		
		
		Rectangle alloc = (a instanceof Rectangle)
                          ? (Rectangle)a : a.getBounds();
		tabBase = alloc.x;  //here we are setting tabbase to view left edge
		//REVISIT - we should be using lox and hix instead of x
		biasReturn[0] = Position.Bias.Forward;
		for (Line line : this.getLines()) {
			if ((line.getY() + line.getHeight()) > (y - alloc.y)) {
				int pos = displayData.getOffset(alloc.x, line.x + (int) x); 
				if (pos == this.getEndOffset()) {
					--pos;
				}
				return pos;
			}
		}
		
		return this.getEndOffset() - 1;
	}

	@Override
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		Rectangle alloc = (a instanceof Rectangle)
                ? (Rectangle)a : a.getBounds();
		tabBase = alloc.x;
		int startOffset = this.getStartOffset();
		Line[] lines = this.getLines();
		
		if (pos == startOffset) {
			Line line = lines[0];
			return new Rectangle(alloc.x, alloc.y, 0, line.getHeight());
		}
		
		int endOffset = this.getEndOffset();
		if (pos == endOffset) {
			Line line = lines[lines.length - 1];
			int width = displayData.getWidth(alloc.x, startOffset + line.p0, pos);
			return new Rectangle(alloc.x + width, alloc.y + line.getY(), 0, line.getHeight());
		}
		
		if (pos >= startOffset && pos <= endOffset) {
			for (Line line : lines) {
				if ((startOffset + line.p1) >= pos) {
					int width = displayData.getWidth(alloc.x, startOffset + line.p0, pos);
					return new Rectangle(alloc.x + width, alloc.y + line.getY(), 0, line.getHeight());
				}
			}
		}
		
		throw new BadLocationException("modelToView - can't convert", pos);
	}

	//REVISIT - should calculate supportsWidth() and supportsHeight() and 
	// support scrolling layout this way. 

	protected int calculateHeight() {
		int height = 0;
		for (Line line : this.getLines()) {
			height += line.getHeight();
		}
		return height;
	}

	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		cachedWordBreaks = null;
		cachedLines = null;
		super.insertUpdate(e, a, f);
	}

	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		cachedWordBreaks = null;
		cachedLines = null;
		super.removeUpdate(e, a, f);
	}

	@Override
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		cachedLines = null;
		super.changedUpdate(e, a, f);
	}
    
	//
	// Preparing methods
	//
	
	private int[] cachedWordBreaks = null;
	private Line[] cachedLines = null;
		
	private static final IntList __wordBreaks = new IntList();
	
	private static final BreakIterator __boundary = BreakIterator.getWordInstance();

	private static final ArrayList __lines = new ArrayList();
	
	/**
	 * Returns array containing offsets of end of every word in this view
	 * (relative to paragraph start). The last word end is always end of paragraph
	 */
	private int[] getWordBreaks() {
		
		if (cachedWordBreaks == null) {			
			Segment text = SegmentCache.getSegment();
			try {		
				PackageUtils.getText(this.getDocument(), this.getStartOffset(), this.getEndOffset(), text);
	
				if (text.array[text.offset + text.count - 1] == '\n') {
					--text.count;
				}
	
				if (text.count == 0) {
					//special case for handling empty paragraphs
					cachedWordBreaks = new int[] {};
				}
				else {	
					synchronized (__wordBreaks) {
						__boundary.setText(text);
						__wordBreaks.clear();
						
						int start = __boundary.first();
						for (int end = __boundary.next() ; end != BreakIterator.DONE; start = end, end = __boundary.next()) {
							__wordBreaks.add(end - text.offset);
						}

						cachedWordBreaks = __wordBreaks.toArray();
					}
				}
			}
			finally {
				SegmentCache.releaseSegment(text);				
			}
		}
		return cachedWordBreaks;
	}

	private Line[] getLines() {
		
		if (cachedLines == null) {
	 		int width = getWidth();
			if (displayData.getWidth() <= width) {
				//paragraph is one-line only - cached data results in maximum performance
				cachedLines = new Line[]{new Line(0, getEndOffset() - getStartOffset(), 0)};
			}
			else {
				//multiline paragraph
		
		        synchronized (__lines) {
		        	__lines.clear();
	
					int startOffset = this.getStartOffset();
					int[] wordBreaks = getWordBreaks();
	
					int lineP0 = 0;
					int lineP1 = 0;
					int wordEndOffset = 0;
					int lineWidth = 0;
					int x = 0;
					for (int i = 0; i < wordBreaks.length; ++i) {
						int wordStartOffset = wordEndOffset;
						wordEndOffset = wordBreaks[i];
						
						int wordWidth = displayData.getWidth(x + lineWidth, startOffset + wordStartOffset, startOffset + wordEndOffset);
						if ((lineWidth + wordWidth) <= width) {
							lineWidth += wordWidth;
						}
						else { //next word doesn't fit in current line, break new line
							lineP0 = lineP1;
							lineP1 = wordStartOffset;
		
							__lines.add(new Line(lineP0, lineP1, x));
							
							x += lineWidth;
							lineWidth = wordWidth;  //next line start 
						}
					}
		
					if (lineWidth > 0) {  // last, not full line
						lineP0 = lineP1;
						lineP1 = wordEndOffset;
		
						__lines.add(new Line(lineP0, lineP1, x));
					}
		
					cachedLines = (Line[]) __lines.toArray(new Line[__lines.size()]);
				}
			}
		}
		
		return cachedLines;
	}

	//
	// Spans
	//

	private int getMinimumWidth() {
		int minWidth = 0;
		
		int startOffset = this.getStartOffset();
		int wordEndOffset = startOffset;
		int[] wordBreaks = this.getWordBreaks();

		int x = 0;		
		for (int i = 0; i < wordBreaks.length; ++i) {
			// width of the widest single word
			int wordStartOffset = wordEndOffset;
			wordEndOffset = startOffset + wordBreaks[i];
			
			int wordWidth = displayData.getWidth(x, wordStartOffset, wordEndOffset);
			minWidth = Math.max(minWidth, wordWidth);
			x += wordWidth;
		}

		return minWidth;
	}

	//REVISIT - setSize can create off-screen/double buffer for Renderer if needed.
	// if size is all right for Renderer, only bounds of this view needed may be
	// painted to that buffer
	
	@Override
	public void setSize(float width, float height) {
		if ((int) width != this.getWidth()) {
			cachedLines = null;
			preferenceChanged(null, true, true);
		}
		super.setSize(width, height);
	}
	
	@Override
	public float getMaximumSpan(int axis) {
		switch (axis) {
			case View.X_AXIS: return displayData.getWidth();		
			case View.Y_AXIS: return getLinesHeight();
			default: throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
	
	@Override
	public float getPreferredSpan(int axis) {
		switch (axis) {
			case View.X_AXIS: 
				int width = this.getWidth();
		 		if (width == Integer.MAX_VALUE) {
		 			width = 100;
		 		}
		 		return width;
			case View.Y_AXIS: return getLinesHeight();
			default: throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
	
	@Override
	public float getMinimumSpan(int axis) {
		switch (axis) {
			case View.X_AXIS: return getMinimumWidth();
			case View.Y_AXIS: return getLinesHeight();
			default: throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
	
	private int getLinesHeight() {
		Line[] lines = getLines();
		
		if (lines.length == 1) {
			return displayData.getHeight(); 
		}
		else {
			int height = 0;
			for (Line line : lines) {
				height += line.getHeight();
			}
			return height;
		}
	}
	
	//
	// Line data classes
	//
	
	private final class Line {
		public final int p0;  //paragraph relative 
		public final int p1;  //paragraph relative
		public final int x;
	    
		private int cachedY = UNKNOWN;
		private int cachedHeight = UNKNOWN;
	    
		public Line(int start, int end, int x) {
			this.p0 = start;
			this.p1 = end;
			this.x = x;
		}
		
		public int getY() {
			if (cachedY == UNKNOWN) {
				int y = 0;
				for (Line line : TokenizedParagraphWrappedView.this.getLines()) {
					if (line == this) {
						break;
					}
					y += line.getHeight();
				}
				cachedY = y;
			}
			return cachedY;
		}
	
		public int getHeight() {
			if (cachedHeight == UNKNOWN) {
				cachedHeight = displayData.getHeight(getStartOffset() + p0, getStartOffset() + p1);
			}
			return cachedHeight;
		}
	}
	
	/**
	 * Maybe another strategy will be needed here - is this method right 
	 * instead of calling preferenceChanged()
	 */
	@Override
	protected boolean preferenceMightChange(int axis) {
		if (axis == View.Y_AXIS) {
			// size not set
			int height = this.getHeight();
			return (height == 0) || (height != getLinesHeight());
		}
		
		return true;
	}
	
}
