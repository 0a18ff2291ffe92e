/*
 * One running search: next advances it, setSearchPosition moves it, and the document listener
 * reports insertions and removals to it.
 */
package torn.editor.search;

import javax.swing.event.DocumentEvent;

abstract class SearchProcess
{
	public abstract void next();
	public abstract void setSearchPosition(int caretPosition);
	
	public abstract void notifyTextAdded(DocumentEvent e);
	public abstract void notifyTextRemoved(DocumentEvent e);
}
