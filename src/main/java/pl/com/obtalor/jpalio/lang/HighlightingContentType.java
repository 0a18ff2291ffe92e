/*
 * Numeric codes for highlighting content kinds, each constant carrying a fixed int that getValue
 * returns and valueOf(long) maps back to the constant.
 */
package pl.com.obtalor.jpalio.lang;

public enum HighlightingContentType {
    NO_VALUE(0), HTML(1), JAVA_SCRIPT(2), CSS(3), XML(101), PROPERTIES(201), SQL(301), GROOVY(401);
	
	private final int value;
	
	HighlightingContentType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
    /**
     * Overloads the built-in name-based valueOf; any code with no constant, for example 5, falls
     * through to NO_VALUE, as does 0.
     */
    public static HighlightingContentType valueOf(long another) {
    	if (another == 1)
    		return HTML;
    	else if (another == 2)
    		return JAVA_SCRIPT;
    	else if (another == 3)
    		return CSS;
    	else if (another == 101)
    		return XML;
    	else if (another == 201)
    		return PROPERTIES;
    	else if (another == 301)
    		return SQL;
    	else if (another == 401)
    		return GROOVY;
    	else
    		return NO_VALUE;
    }		
}
