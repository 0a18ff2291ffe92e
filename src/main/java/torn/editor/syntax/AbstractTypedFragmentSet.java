package torn.editor.syntax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import torn.editor.common.Fragment;

/**
 * Implements TypedFragmentSet interface with NavigableMap storage.
 * The map stores typed fragments per <strong>start</strong> offset, because
 * the <strong>end</strong> of one typed fragment is always the <strong>start</strong>
 * of the next. To save the end type, we use a special negative type {@link #END}
 * to signify that.
 */
public abstract class AbstractTypedFragmentSet
        implements TypedFragmentSet {

    /**
     * Special type marking the end of a typed fragment, i.e. the text
     * following this offset is not part of any fragment.
     */
    protected static final int END = Integer.MIN_VALUE;

    /**
     * The map of fragment offsets to the type starting at that offset.
     */
    protected final NavigableMap<Integer, Integer> tokenSet = new TreeMap<>();

    @Override
    synchronized public List<TypedFragment> getFragments(int startIndex, int endIndex) {

        ArrayList<TypedFragment> typedFragments = new ArrayList<TypedFragment>();

        Map.Entry<Integer, Integer> token = tokenSet.floorEntry(startIndex);
        // If we're at the end, we can see if the previous token is suitable, otherwise we need the following token
        if (token == null || token.getValue() == END) {
            token = tokenSet.higherEntry(startIndex);
        }

        while (token != null && token.getKey() < endIndex) {

            Map.Entry<Integer, Integer> endToken = tokenSet.higherEntry(token.getKey());

            // A fragment without an end entry should not happen
            if (endToken == null) {
                return typedFragments;
            }

            // the end token and endIndex fall in same interval
            if (endToken.getKey() < endIndex) {

                //We don't pack END type
                if (token.getValue() != END) {
                    typedFragments.add(new TypedFragment(token.getKey(), endToken.getKey(), token.getValue()));
                }

                // If the next one is END we need to skip more
                if (endToken.getValue() == END) {
                    token = tokenSet.higherEntry(endToken.getKey());
                } else {
                    token = endToken;
                }
                // endindex is included
            } else {
                if (token.getValue() != END) {
                    typedFragments.add(new TypedFragment(token.getKey(), endIndex, token.getValue()));
                }
                break;
            }
        }
        return typedFragments;
    }


    @Override
    synchronized public List<TypedFragment> getAllFragments() {
        ArrayList<TypedFragment> typedFragments = new ArrayList<TypedFragment>();
        // For performance reason we first check if the tree is empty.
        if (tokenSet.isEmpty()) {
            return typedFragments;
        }

        Map.Entry<Integer, Integer> token = tokenSet.firstEntry();
        // If the first token is END we cannot highlight any thing before that
        while (token != null && token.getValue() == END) {
            token = tokenSet.higherEntry(token.getKey());
        }

        while (token != null) {
            Map.Entry<Integer, Integer> endToken = tokenSet.higherEntry(token.getKey());
            // This is weird if this is the case
            if (endToken == null) {
                return typedFragments;
            }

            assert (token.getValue() != END) : "Fragment should not be END type";
            typedFragments.add(new TypedFragment(token.getKey(), endToken.getKey(), token.getValue()));

            // Also if the next one is END we need to skip more
            if (endToken.getValue() == END) {
                token = tokenSet.higherEntry(endToken.getKey());
            } else {
                token = endToken;
            }
        }
        return typedFragments;
    }

    @Override
    public void updateAfterInsert(int eventOffset, int eventLength) {
        /**
         * Because we track the offset positions in a Map, not a
         * standard array we do have do get their values
         * add event length them them. BUT we must use a copy
         * of the relevant part -- and do this *after* removing them
         * from tokenSet, otherwise the entrySet and tokenSet
         * interact!
         */
        Set<Map.Entry<Integer, Integer>> elements = tokenSet.entrySet();

        Iterator<Map.Entry<Integer, Integer>> it = elements.iterator();

        TreeMap<Integer, Integer> toAdd = new TreeMap<>();

        while (it.hasNext()) {
            Map.Entry<Integer, Integer> element = it.next();
            if (eventOffset <= element.getKey()) {
                toAdd.put(element.getKey() + eventLength, element.getValue());
                it.remove();
            }
        }

        tokenSet.putAll(toAdd);
    }



    @Override
    public void updateAfterRemove(int eventOffset, int eventLength) {
        // +1 include the end index, i.e [eventOffset, endIndex]
        int endIndex = eventOffset + eventLength + 1;

        Map.Entry<Integer, Integer> tEntry = tokenSet.ceilingEntry(eventOffset);
        int eType = -1;
        while (tEntry != null && tEntry.getKey() < endIndex ) {
            eType = tEntry.getValue();
            tokenSet.remove(tEntry.getKey());
            // Search tree more efficiently by starting at last successful one
            tEntry = tokenSet.higherEntry(tEntry.getKey());
        }
        if(eType != -1) {
            tokenSet.put(eventOffset, eType);
        }

        TreeMap<Integer, Integer> toAdd = new TreeMap<>();
        while(tEntry != null) {
            toAdd.put(tEntry.getKey() - eventLength, tEntry.getValue());
            tokenSet.remove(tEntry.getKey());
            // Search tree more efficiently by starting at last successful one
            tEntry = tokenSet.higherEntry(tEntry.getKey());
        }

        tokenSet.putAll(toAdd);
    }

    /**
     * Removes the typed fragments within the given range.
     * It uses the tokenSet map, which is a TreeMap that implements NavigableMap
     * @param startOffset Document offset for start of the range
     * @param endOffset Document end for end of the range
     */
    @Override
    public void deleteFragments(final int startOffset, final int endOffset) {

        if (startOffset >= endOffset) {
            return;
        }

        int endType = END;
        Map.Entry<Integer, Integer> tEntry = tokenSet.floorEntry(startOffset);

        // If we get non-null value we know there are [startOffset, ...]
        // if that end is not same type we need to insert a new offset
        if (tEntry != null) {
            endType = tEntry.getValue();
            if (endType != END) {
                tokenSet.put(startOffset, END);
            }
        }

        tEntry = tokenSet.higherEntry(startOffset);
        while (tEntry != null && tEntry.getKey() <= endOffset) {
            endType = tEntry.getValue();
            tokenSet.remove(tEntry.getKey());
            // Search tree more efficiently by starting at last successful one
            tEntry = tokenSet.higherEntry(tEntry.getKey());
        }

        // If the endType is END (no highlighted block runs on past endOffset)
        // or there is already an endOffset in there, don't go further
        if (endType != END && !tokenSet.containsKey(endOffset)) {
            tokenSet.put(endOffset, endType);
        }
    }

    @Override
    public void putFragment(Fragment fragment, int type) {
        putFragment(fragment.getStartOffset(), fragment.getEndOffset(), type);
    }

    @Override
    public void putFragment(TypedFragment fragment) {
        putFragment(fragment.getStartOffset(), fragment.getEndOffset(), fragment.getType());
    }

    @Override
    public void clear() {
        tokenSet.clear();
    }

}
