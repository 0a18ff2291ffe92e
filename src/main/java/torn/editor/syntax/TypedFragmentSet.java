/*
 * Contract for a store of start–end offset ranges tagged with int types, which are added, deleted
 * or queried by range.
 */
package torn.editor.syntax;

import java.util.List;

import torn.editor.common.Fragment;

public interface TypedFragmentSet {
	
	public void putFragment(int startOffset, int endOffset, int type);
	public void putFragment(Fragment fragment, int type);
	public void putFragment(TypedFragment fragment);
	
	public void deleteFragments(int startOffset, int endOffset);
	
	public List<TypedFragment> getFragments(int startOffset, int endOffset);
	public List<TypedFragment> getAllFragments();
	
	public void clear();
	
	/**
	 * Each takes an edit's offset and length, so stored ranges can follow text edits.
	 */
	public void updateAfterInsert(int insertOffset, int insertLength);
	public void updateAfterRemove(int removeOffset, int removeLength);

}
