package torn.editor.syntax;

import java.util.Map;

/**
 * Typed fragment set in which fragments of bigger types
 * overwrite lower ones. 
 */
public class PrioritizedTypedFragmentSet extends AbstractTypedFragmentSet
{
    
    @Override
    public void putFragment(final int startOffset, final int endOffset, final int type) 
    {
        // Type 0 is ignored.
        if (type == 0) return;
        // Integer.MIN_VALUE is not allowed as a type.
        assert type != Integer.MIN_VALUE;
        // Nothing to do for an inverted range.
        if (startOffset > endOffset) return;
        // Find neighbourhood.
        int endType = Integer.MIN_VALUE;
        Map.Entry<Integer,Integer> tEntry = tokenSet.floorEntry(startOffset);
        int firstType;
        if (tEntry != null) {
            endType = tEntry.getValue();
            firstType = tEntry.getValue() > type ? tEntry.getValue() : type;
        } else { // tEntry == null
            // There is no token that start is less than given one, so just set new (begin of token set).
            firstType = type;
        }
        // If the type already in force at startOffset outranks the new one, the first lower
        // boundary inside the range must take the new type instead of being removed.
        boolean save = firstType > type;
        for (tEntry = tokenSet.higherEntry(startOffset); tEntry != null && tEntry.getKey() <= endOffset;
             tEntry = tokenSet.higherEntry(tEntry.getKey())) 
        {
            endType = tEntry.getValue();
            // Higher boundaries stay; a lower boundary right after one is rewritten so the new
            // fragment resumes there, and other lower ones are dropped.
            if (tEntry.getValue() > type) {
                save = true;
            } else {
                if (save) {
                    tokenSet.put(tEntry.getKey(), type);
                    save = false;
                } else {
                    tokenSet.remove(tEntry.getKey());
                }
            }
        }
        tokenSet.put(startOffset, firstType);
        // endOffset gets the last type seen at or before it, so text after the fragment keeps its
        // old type; with none seen it stays Integer.MIN_VALUE.
        tokenSet.put(endOffset, endType);
    }

}
