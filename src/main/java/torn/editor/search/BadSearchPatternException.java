package torn.editor.search;

/**
 *  Thrown when the search string is somehow invalid.
 */
public class BadSearchPatternException extends Exception {

    /**
     *  Constructs a new instance of the BadSearchPatternException class.
     */
    public BadSearchPatternException() {
    }

    /**
     *  Constructs a new instance of the BadSearchPatternException class with specific message about the bad pattern.
     *
     *@param  msg  the detail message
     */
    public BadSearchPatternException( String msg ) {
        super(msg);
    }

}
