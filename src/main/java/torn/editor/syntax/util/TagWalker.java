package torn.editor.syntax.util;

public abstract class TagWalker {
    // Public ------------------------------------------------------------------

    /**
     * This returns TagInfo for the tag the walker is currently pointing to
     * or null if the walker has yet to move or there is no tag at the passed
     * offset.
     */
    public abstract TagInfo current();

    /**
     * This moves the walker to the next tag.
     * @return false if no next tag was found.
     */
    public abstract boolean next();

    /**
     * This moves the walker to the previous tag.
     * @return false if no previous tag was found.
     */
    public abstract boolean previous();
}
