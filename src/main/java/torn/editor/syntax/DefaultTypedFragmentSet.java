package torn.editor.syntax;

import java.util.Map;

/**
 * This is default implementation for the TypedFragmentSet interface, using
 * TreeMap as the internal storage for the fragment offsets.
 */
public class DefaultTypedFragmentSet extends AbstractTypedFragmentSet{

    @Override
    public void putFragment(int startOffset, int endOffset, int type) {
        if (type == 0) {
            return;
        }

        assert (type != END);

        if (startOffset <= endOffset) {
            int endType = END;
            Map.Entry<Integer, Integer> tEntry = tokenSet.floorEntry(startOffset);

            if (tEntry != null) {
                // Remember the type in effect at startOffset and, if it differs
                // from the new type, start the new type at startOffset
                endType = tEntry.getValue();
                if (type != tEntry.getValue()) {
                    tokenSet.put(startOffset, type);
                }
            } else {
                // Nothing starts at or before startOffset, so the new type can be put there
                tokenSet.put(startOffset, type);
            }

            tEntry = tokenSet.higherEntry(startOffset);
            while (tEntry != null && tEntry.getKey() <= endOffset) {
                endType = tEntry.getValue();
                tokenSet.remove(tEntry.getKey());
                // Search tree more efficiently by starting at last successful one
                tEntry = tokenSet.higherEntry(tEntry.getKey());
            }

            // Restore the type that was in effect at endOffset
            tokenSet.put(endOffset, endType);
        }
    }
}
