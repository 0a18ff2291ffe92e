/*
 * Supplies iterators over searchable items; the search panel requests forward ones.
 */
package torn.util.search;

public interface Searchable {
	public SearchableIterator iterator(boolean forward);
}
