/*
 * Indents by copying the leading spaces and tabs of the nearest earlier line that holds anything
 * besides blanks. indentNewLine inserts that run at the offset. indentLine first strips the line's
 * own leading blanks and then inserts the run at the line start. Both methods return the offset
 * moved to follow their edit and swallow BadLocationException. Text is read into Segments taken
 * from SegmentCache and released in finally blocks.
 */
package torn.editor.indent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

public class SimpleIndentEngine extends IndentEngine
	{
	public int indentLine(Document document, int offset)
		{
		try
			{
			Element root = document.getDefaultRootElement();
			int lineNumber = root.getElementIndex(offset);
			// The first line has nothing above it to copy from.
			if (lineNumber == 0) return offset;

			Element line = root.getElement(lineNumber);
			int lineStartOffset = line.getStartOffset();
			int oldSpaceCount = getLeadingSpaceCount(document, line);
			if (oldSpaceCount > 0)
				{
				// Remove all leading spaces
				document.remove(lineStartOffset, oldSpaceCount);
				
				// For example, with the line starting at 100 and four blanks removed, offset 110
				// becomes 106, while offset 102 lay inside the blanks and clamps to 100.
				offset = Math.max(lineStartOffset, offset - oldSpaceCount);
				}
			
			// Get leading space from preceding lines to indent current line
			String space = getLeadingSpaceInPrecedingNonEmptyLine(document, offset);
			if (space != null && space.length() > 0)
				{
				document.insertString(lineStartOffset, space, null);
				// Insertion happens at the line start, before the offset, so the offset shifts by
				// the inserted length.
				offset += (space.length());
				}
			}
		catch (BadLocationException ex)
			{
			// ignored
			}
		return offset;
		}
	
	public int indentNewLine(Document document, int offset)
		{
		try
			{
			String space = getLeadingSpaceInPrecedingNonEmptyLine(document, offset);
			if (space != null && space.length() > 0)
				{
				document.insertString(offset, space, null);
				offset += (space.length());
				}
			}
		catch (BadLocationException ex)
			{
			// ignored
			}
		return offset;
		}
	
	private static String getLeadingSpaceInPrecedingNonEmptyLine(Document document, int offset)
		{
		Element root = document.getDefaultRootElement();
		for (int line = root.getElementIndex(offset)-1; line >= 0; --line)
			{
			String space = getLeadingSpace(document, root.getElement(line));
			if (space != null) return space;
			}
		return null;
		}
	
	private static int getLeadingSpaceCount(Document document, Element element)
		{
		Segment text = SegmentCache.getSegment();
		try
			{
			document.getText(element.getStartOffset(), element.getEndOffset()-element.getStartOffset(), text);
			for (int i=0; i<text.count; ++i)
				{
				int c = text.array[text.offset+i];
				// The line break also stops the count, so a blank-only line yields only the blanks
				// before its break.
				if (c != ' ' && c != '\t') return i;
				}
			return text.count;
			}
		catch (BadLocationException ex)
			{
			// An unreadable range reports 0 so that nothing gets removed.
			return 0;
			}
		finally
			{
			SegmentCache.releaseSegment(text);
			}
		}

	// Returns null for lines holding only blanks and a line break
	private static String getLeadingSpace(Document document, Element element)
		{
		Segment text = SegmentCache.getSegment();
		try
			{
			document.getText(element.getStartOffset(), element.getEndOffset()-element.getStartOffset(), text);
			for (int i=0; i<text.count; ++i)
				{
				int c = text.array[text.offset+i];
				if (c != ' ' && c != '\t')
					{
					if (c == '\n') return null;
					// Cutting the count makes toString return just the blank prefix: a tab, two
					// spaces and text yields the tab and two spaces, while two spaces followed by
					// a line break yields null.
					text.count = i;
					break;
					}
				}
			return text.toString();
			}
		catch (BadLocationException ex)
			{
			return null;
			}
		finally
			{
			SegmentCache.releaseSegment(text);
			}
		}
	}
