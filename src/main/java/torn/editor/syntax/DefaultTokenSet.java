package torn.editor.syntax;

/**
 * Simple implementation of token set
 * used by tokenizers.
 * <br/>
 * DefaultTokenSet is primarily designed to be used for storage
 * of tokens for a particular line.
 *
 */
public class DefaultTokenSet<X extends ParagraphState> extends TokenSet<X> {

    /*
     * Data layout:
     * data[index * 3] -> token-id
     * data[index * 3 + 1] -> tok-offset.
     * data[index * 3 + 2] -> tok-end offset (== next tok-offset).
     */
    /**
     * Raw token data (3 ints with token type, start offset, end offset).
     */
    private int data[];
    /**
     * Number of tokens in <code>data</code>.
     */
    private int tokenCount = 0;
    /**
     * Sum of all token lengths, which equals the end offset of the last token.
     */
    public int getTotalLength() {
        return totalLength;
    }

    private int totalLength = 0;
    /**
     * Cached context at the end of this token set.
     */
    private X state;

    /**
     * Constructs a simple empty instance.
     * <br/>
     * The {@link #state} must be set before {@link #clear()} is called.
     */
    public DefaultTokenSet() {
        // Eight tokens, which is 24 ints.
        this(8);
    }

    /**
     * Constructor that can specify initial capacity.
     *
     * @param capacity
     *            initial number of tokens this token set can contain without
     *            resize.
     */
    public DefaultTokenSet(int capacity) {
        data = new int[3 * capacity];
    }

    @Override
    public int getTokenCount() {
        return tokenCount;
    }

    @Override
    public int getTokenType(int index) {
        // No check against tokenCount. Callers must keep index below getTokenCount().
        return data[3 * index];
    }

    @Override
    public void setTokenType(int index, int type) {
        data[3 * index] = type;
    }

    @Override
    public int getTokenStartOffset(int index) {
        return data[3 * index + 1];
    }

    @Override
    public int getTokenEndOffset(int index) {
        return data[3 * index + 2];
    }

    @Override
    public int getTokenLength(int index) {
        return data[3 * index + 2] - data[3 * index + 1];
    }

    @Override
    public int getTokenIndexAtPosition(int pos) {
        return findTokenIndexAtPosition(data, tokenCount, totalLength, pos);
    }

    /**
     * Expands data size for additional tokens.
     *
     * @param newSize
     *            new raw size to which the data array gets expanded (the array
     *            will have newSize entries).
     */
    private void expandDataSize(int newSize) {
        int _data[] = new int[newSize];
        // The whole old array is copied, so newSize must not be smaller than data.length.
        System.arraycopy(data, 0, _data, 0, data.length);
        data = _data;
    }

    /**
     * Public wrapper for {@link #addToken(int, int)}.
     *
     * @param length token's length.
     * @param type token's type.
     */
    public void safeAddToken(int length, int type) {
        addToken(length, type);
    }

    private void addToken(int length, int type) {
        // Empty tokens are rejected so that start offsets strictly increase, which
        // findTokenIndexAtPosition() relies on.
        if(length <= 0) {
            throw new IllegalArgumentException("Length must be > 0");
        }
        int count = tokenCount;
        // The array doubles when full. Once 8 tokens fill 24 ints, the 9th token grows it to 48
        // ints, room for 16 tokens.
        if (3 * count >= data.length) { // Need to expand data.
            expandDataSize(6 * count);
        }
        data[3 * count] = type; // token id.
        // Tokens are contiguous from offset 0. Each start equals the previous token's end.
        data[3 * count + 1] = totalLength; // start offset.
        data[3 * count + 2] = totalLength + length; // end offset.
        totalLength += length; // increase so next token knows.
        tokenCount = count + 1;
    }

    @Override
    public X getState() {
        return state;
    }

    @Override
    public void setState(X state) {
        this.state = state;

    }

    /**
     * Clears self to be empty.
     */
    public final void clear() {
        // Keeps the array capacity for reuse. state must be set, and copies share the same state
        // object, so its cleared contents are also seen through copies.
        tokenCount = 0;
        totalLength = 0;
        state.clear();
    }

    /**
     * Return a copy of self.
     *
     * @return Copy of self.
     */
    public final DefaultTokenSet<X> copy() {
        int data_copy[];
        // Copying an empty set throws. A single token gets a compact variant with no array.
        // Otherwise only the used 3 * tokenCount ints are copied.
        switch (tokenCount) {
            case 0:
                throw new IllegalStateException("Cannot copy empty token set");

            case 1:
                return createLineFullContext(data[0], totalLength, state);

            default:
                data_copy = new int[tokenCount * 3];
                System.arraycopy(data, 0, data_copy, 0, data_copy.length);
                return createLineFullContext(data_copy, tokenCount, totalLength, state);
        }
    }

    /**
     * Implementation of default token set for exactly one
     * token that spans whole token set.
     */
    private static <X extends ParagraphState> DefaultTokenSet<X> createLineFullContext(final int tokenType,
                                                                               final int tokenLength, final X state) {
        return new DefaultTokenSet<X>() {

            @Override
            public int getTokenCount() {
                return 1;
            }

            @Override
            public int getTokenType(int index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                return tokenType;
            }

            @Override
            public int getTokenStartOffset(int index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                return 0;
            }

            @Override
            public int getTokenEndOffset(int index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                return tokenLength;
            }

            @Override
            public int getTokenLength(int index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                return tokenLength;
            }

            @Override
            public int getTokenIndexAtPosition(int pos) {
                // The single token covers every position.
                return 0;
            }

            @Override
            public void setTokenType(int index, int type) {
                // Ignored on the single-token copy, apart from the assertion.
                assert false : "Shouldn't be here";
            }

            @Override
            public X getState() {
                return state;
            }
        };
    }

    /**
     * Implementation of default token set for more than one token.
     */
    private static <X extends ParagraphState> DefaultTokenSet<X> createLineFullContext(final int data[],
                                                                               final int tokenCount, final int totalLength, final X state) {
        return new DefaultTokenSet<X>() {

            @Override
            public int getTokenCount() {
                return tokenCount;
            }

            @Override
            public int getTokenType(int index) {
                return data[3 * index];
            }

            @Override
            public int getTokenStartOffset(int index) {
                return data[3 * index + 1];
            }

            @Override
            public int getTokenEndOffset(int index) {
                return data[3 * index + 2];
            }

            @Override
            public int getTokenLength(int index) {
                return data[3 * index + 2] - data[3 * index + 1];
            }

            @Override
            public int getTokenIndexAtPosition(int pos) {
                return findTokenIndexAtPosition(data, tokenCount, totalLength, pos);
            }

            @Override
            public void setTokenType(int index, int type) {
                // Writes into this copy's own array and leaves the source set unchanged.
                data[3 * index] = type;
            }

            @Override
            public X getState() {
                return state;
            }
        };
    }

    /**
     * Find index of token at position given length of the token set
     * and the offset position within the token set. The assumption is that the
     * token set starts its offset counting at zero.
     * <br/>
     * Given the method taken here the method
     * is relatively quick for medium to larger token sets.
     *
     * @param pos
     *            specifies the position within the token set whose index
     *            gets returned.
     * @return assert (pos &gt;= token.offset); assert (pos &lt; token.offset +
     * token.length);
     */
    static int findTokenIndexAtPosition(int data[], int tokenCount,
                                 int totalLength, int pos) {
        if(tokenCount == 0) {
            throw new IndexOutOfBoundsException("No tokens");
        }
        // Positions at or before 0 map to the first token, and positions at or past totalLength
        // map to the last token.
        if(pos <= 0 || tokenCount == 1) {
            return 0;
        }
        if(pos >= totalLength) {
            return tokenCount - 1;
        }
        int low = 0;
        int high = tokenCount - 1;
        // For mid or larger tokenSets use 1st heuristic to find
        // a better low and high boundary.
        if (high >= 20) {
            int axis = high * pos / totalLength;
            int heur_low;
            if ((heur_low = axis - 4) > 0
                    && pos >= data[heur_low * 3 + 1]) {
                low = heur_low;
            }
            int heur_high;
            if ((heur_high = axis + 4) < high
                    && pos < data[heur_high * 3 + 2]) {
                high = heur_high;
            }
        }
        // Binary search on start offsets. A token starting exactly at pos is returned at once.
        while (true) {
            int mid = (low + high) / 2;
            int midVal = data[mid * 3 + 1];

            if (midVal < pos) {
                low = mid + 1;
                if (low >= high) {
                    // After the bounds meet, the search steps back one token when the previous
                    // token still covers pos.
                    if (data[(low - 1) * 3 + 2] > pos) {
                        low--;
                    }
                    assert (data[low * 3 + 1] <= pos);
                    assert (data[low * 3 + 2] > pos);
                    return low;
                }

            } else if (midVal > pos) {
                high = mid - 1;
                if (low >= high) {
                    if (data[low * 3 + 1] > pos) {
                        low--;
                    }
                    assert (data[low * 3 + 1] <= pos);
                    assert (data[low * 3 + 2] > pos);
                    return low;
                }

            } else { // Found exact match
                return mid;
            }
        }
    }

}
