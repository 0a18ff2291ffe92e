package torn.editor.common;

/**
 * Immutable fragment of a text, given by its start offset and length.
 * The end offset is exclusive. Two fragments are equal when they
 * cover the same range.
 */
public class Fragment {

    private final int startOffset;
    private final int length;

    public Fragment(int startOffset, int length) {
        this.startOffset = startOffset;
        this.length = length;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /** Returns the offset just past the fragment. */
    public int getEndOffset() {
        return startOffset + length;
    }

    public int getLength() {
        return length;
    }

    /** Returns the same fragment shifted by delta. */
    public Fragment move(int delta) {
        return new Fragment(startOffset + delta, length);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Fragment)) return false;
        Fragment fragment = (Fragment)obj;
        return startOffset == fragment.startOffset && length == fragment.length;
    }

    public int hashCode() {
        return 31 * startOffset + length;
    }
}
