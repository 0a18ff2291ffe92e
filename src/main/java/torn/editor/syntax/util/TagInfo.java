package torn.editor.syntax.util;

import javax.swing.text.Segment;

/**
 * Describes one tag; subclasses supply its type, name and position, so this class holds no state
 * of its own.
 */
public abstract class TagInfo {
    // Static ------------------------------------------------------------------

    public static final int OPEN    = 1;
    /**
     * Type codes start at 1, so zero matches none of them.
     */
    public static final int CLOSE   = 2;
    public static final int EMPTY   = 3;
    public static final int INVALID = 4;

    // Public ------------------------------------------------------------------

    /**
     * @return OPEN, CLOSE, EMPTY or INVALID.
     */
    public abstract int getTagType();

    /**
     * @return the name of this tag.
     */
    public abstract String getTagName();

    /**
     * @return the name of this tag.
     */
    public abstract Segment getTagName(Segment s);

    public abstract int getTagStartOffset();

    public abstract int getTagEndOffset();

    public abstract int getTagLength();
}
