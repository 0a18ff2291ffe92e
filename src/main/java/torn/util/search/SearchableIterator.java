package torn.util.search;

import java.util.NoSuchElementException;

public interface SearchableIterator {
	public boolean hasNext();
	public Object next() throws NoSuchElementException;
	public void select(); /* Select the element last returned by <code>next<code>. */
}
