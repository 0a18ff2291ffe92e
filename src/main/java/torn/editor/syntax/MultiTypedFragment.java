/*
 * Counts how many times each identical typed fragment (same start, end and type) has been added,
 * in a sorted map, while a PrioritizedTypedFragmentSet holds the fragments that readers get back.
 * Adding a fragment raises its count and passes it to that set. Deleting one lowers its count,
 * clears the range in the set and then puts every stored fragment that touches the range back into
 * it. Text edits are applied to the set, which updates itself, and to the map, whose shifted
 * entries are removed and added again as new keys.
 */
package torn.editor.syntax;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import torn.editor.common.Fragment;

public class MultiTypedFragment implements TypedFragmentSet
{
  private TreeMap<TypedFragment, Integer> fragments = 
    new TreeMap<TypedFragment, Integer>(new TypedFragmentComparator());
  private PrioritizedTypedFragmentSet fragmentSet = new PrioritizedTypedFragmentSet();

  
  /**
   * Orders fragments by start offset, then end offset, then type with the higher type first, so
   * [2,5] type 3 sorts before [2,5] type 1, and that before [2,6] type 7.
   */
  private final class TypedFragmentComparator implements Comparator<TypedFragment>
  {
    public int compare(TypedFragment o1, TypedFragment o2)
    {
      if (o1.getStartOffset() < o2.getStartOffset())
      {
        return -1;
      }
      if (o1.getStartOffset() > o2.getStartOffset())
      {
        return 1;
      }
      if (o1.getEndOffset() < o2.getEndOffset())
      {
        return -1;
      }
      if (o1.getEndOffset() > o2.getEndOffset())
      {
        return 1;
      }
      if (o1.getType() > o2.getType())
      {
        return -1;
      }
      if (o1.getType() < o2.getType())
      {
        return 1;
      }
      return 0;
    }
  }
  
  
  /**
   * Always throws, because a fragment can only be removed when its type is known; callers use
   * deleteTypedToken.
   */
  public void deleteFragments(int startOffset, int endOffset)
  {
    throw new UnsupportedOperationException("Not implement method, use deleteTypedTokens insted");
  }
  
  
  public void deleteTypedToken(int startOffset, int endOffset, int type)
  {
    TypedFragment token = new TypedFragment(startOffset, endOffset, type);
    // A fragment that was never added, or whose count is already used up, is ignored.
    if (!fragments.containsKey(token)) return;
    if (fragments.get(token) > 1)
    {
      fragments.put(token, fragments.get(token) - 1);
    }
    else
    {
      fragments.remove(token);
    }
    
    // Clearing the range also drops fragments that are still wanted, so each stored fragment that
    // overlaps or touches the range is put back. Deleting [5,10] re-adds [10,12], because the
    // bounds are inclusive, and re-adds the deleted fragment itself if its count is still above
    // zero.
    fragmentSet.deleteFragments(startOffset, endOffset);
    for (TypedFragment fragment : fragments.keySet())
    {
      if (endOffset >= fragment.getStartOffset() && startOffset <= fragment.getEndOffset())
      {
        fragmentSet.putFragment(fragment);
      }
    }
  }

  
  public List<TypedFragment> getAllFragments()
  {
    return fragmentSet.getAllFragments();
  }

  
  public List<TypedFragment> getFragments(int startIndex, int endIndex)
  {
    return fragmentSet.getFragments(startIndex, endIndex);
  }

  
  public void putFragment(int startOffset, int endOffset, int type)
  {
    putFragment(new TypedFragment(startOffset, endOffset, type));
  }
  
  
  public void putFragment(Fragment fragment, int type)
  {
    putFragment(new TypedFragment(fragment.getStartOffset(), fragment.getEndOffset(), type));
  }
  
  
  /**
   * Adding the same start, end and type again only raises the count, so it must be deleted that
   * many times before it leaves the map.
   */
  public void putFragment(TypedFragment fragment)
  {
    if (fragments.containsKey(fragment))
    {
      fragments.put(fragment, fragments.get(fragment) + 1);
    }
    else
    {
      fragments.put(fragment, 1);
    }
    fragmentSet.putFragment(fragment);
  }

  
  public void updateAfterInsert(int eventOffset, int eventLength)
  {
    fragmentSet.updateAfterInsert(eventOffset, eventLength);
    
    // Changed entries are collected here and merged after the loop, so the map is not changed
    // while it is being iterated and the new offsets cannot collide with keys that have not been
    // visited yet.
    TreeMap<TypedFragment, Integer> toAddFragments = 
      new TreeMap<TypedFragment, Integer>(new TypedFragmentComparator());
    Iterator it = fragments.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<TypedFragment, Integer> fragmentEntry = (Map.Entry)it.next();
      // Inserting 3 characters at 10 moves [12,15] to [15,18] and stretches [8,12] and [10,12] to
      // end at 15. A fragment ending at 10 stays as it is.
      if (fragmentEntry.getKey().getStartOffset() > eventOffset)
      {
        it.remove();
        toAddFragments.put(new TypedFragment(fragmentEntry.getKey().getStartOffset() + eventLength,
          fragmentEntry.getKey().getEndOffset() + eventLength, fragmentEntry.getKey().getType()), fragmentEntry.getValue());
      }
      else if (fragmentEntry.getKey().getEndOffset() > eventOffset)
      {
        it.remove();
        toAddFragments.put(new TypedFragment(fragmentEntry.getKey().getStartOffset(),
          fragmentEntry.getKey().getEndOffset() + eventLength, fragmentEntry.getKey().getType()), fragmentEntry.getValue());
      }
    }
    
    fragments.putAll(toAddFragments);
  }

  
  public void updateAfterRemove(int eventOffset, int eventLength)
  {
    fragmentSet.updateAfterRemove(eventOffset, eventLength);
    
    TreeMap<TypedFragment, Integer> toAddFragments = 
      new TreeMap<TypedFragment, Integer>(new TypedFragmentComparator());
    Iterator iter = fragments.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<TypedFragment, Integer> token = (Map.Entry<TypedFragment, Integer>)iter.next();
      
      // With 2 characters removed at 5, the removed span ends at 7. A fragment [8,12] lies wholly
      // after it and becomes [6,10].
      if (eventOffset + eventLength < token.getKey().getStartOffset())
      {
        iter.remove();
        toAddFragments.put(new TypedFragment(token.getKey().getStartOffset() - eventLength,
          token.getKey().getEndOffset() - eventLength, token.getKey().getType()), token.getValue());
      }
      else if (eventOffset < token.getKey().getStartOffset() && 
        eventOffset + eventLength < token.getKey().getEndOffset())
      {
        iter.remove();
        toAddFragments.put(
          new TypedFragment(token.getKey().getStartOffset() - (token.getKey().getStartOffset() - 
            eventOffset), token.getKey().getEndOffset() - eventLength, token.getKey().getType()), 
              token.getValue());
      }
      else if (eventOffset < token.getKey().getStartOffset() && 
        eventOffset + eventLength >= token.getKey().getEndOffset())
      {
        // The removal covers the whole fragment, so it is dropped together with its count.
        iter.remove();
      }
      else if (eventOffset < token.getKey().getEndOffset() && 
        eventOffset + eventLength < token.getKey().getEndOffset())
      {
        // The fragment starts at or before eventOffset and the removal ends inside it, so only the
        // end shrinks: [3,12] becomes [3,10].
        iter.remove();
        toAddFragments.put(
          new TypedFragment(token.getKey().getStartOffset(), 
          token.getKey().getEndOffset() - eventLength, token.getKey().getType()), 
          token.getValue());
      }
      else if (eventOffset < token.getKey().getEndOffset())
      {
        // The removal starts inside the fragment and runs past its end, so the end is cut to
        // eventOffset: [3,6] with 4 characters removed at 5 becomes [3,5].
        iter.remove();
        toAddFragments.put(new TypedFragment(token.getKey().getStartOffset(), 
          eventOffset, token.getKey().getType()), token.getValue());
      }
    }
    fragments.putAll(toAddFragments);
  }
  
  
  public void clear()
  {
    fragments.clear();
    fragmentSet.clear();
  }
}
