/*
 * Contract for engines that indent document text and return the adjusted offset.
 */
package torn.editor.indent;

import javax.swing.text.Document;

public abstract class IndentEngine
	{
	public abstract int indentLine(Document document, int offset);
	public abstract int indentNewLine(Document document, int offset);
	}
