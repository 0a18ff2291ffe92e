package torn.omea.framework.server.sql;

/**
 * Some useful functions
 */
public class SQLUtils {
    /**
     * Constants for use in SQL request building
     */

    public static final String COMMA_SPACE = ", ";
    public static final String BRACE_AND_BRACE = ") and (";

    public static String and(String exp1, String exp2) {
        StringBuffer ans = new StringBuffer(exp1.length() + exp2.length() + 9);
        ans.append('(').append(exp1).append(BRACE_AND_BRACE).append(exp2).append(')');
        return ans.toString();
    }
}
