/*
 * Declares one operation that turns text into an object or throws ParseException.
 */
package torn.util;

import java.text.ParseException;

public interface Parser
{
    public Object parse(String source) throws ParseException;
}
