/*
 * Expands templates in which $name or $(name) stands for a parameter value, and lists the names
 * such a template uses. realizeTemplate and getParameters run the same scanner. A bare name starts
 * with a letter or underscore and goes on through letters, digits and underscores. A parenthesized
 * name runs to the next closing parenthesis and may hold any other characters, and $$ yields one
 * literal dollar. Both methods report malformed references as ParseException with an offset, using
 * message texts held in static fields that the setters change for every caller.
 */
package torn.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TemplateRealizer {
    /**
     * The missing-parameter text is a MessageFormat pattern whose {0} receives the parameter name.
     */
    private static String badIdentifierMessage = "Bad identifier"; // NOI18N
    private static String missingParameterMessage = "Missing parameter : {0}"; // NOI18N

    public static void setBadIdentifierMessage(String msg) {
        badIdentifierMessage = msg;
    }

    public static void setMissingParameterMessage(String msg) {
        missingParameterMessage = msg;
    }

    private static ParseException badIdentifier(int offset) {
        return new ParseException(badIdentifierMessage, offset);

    }

    private static ParseException missingParameter(String name, int offset) {
        return new ParseException(MessageFormat.format(missingParameterMessage, new Object[]{name}), offset);

    }

    public static String realizeTemplate(String template, Map parameters) throws ParseException {
        int pos;
        int ch;
        int length = template.length();

        if (length == 0) return template;

        pos = 0;
        final StringBuffer result = new StringBuffer(length);
        while (pos < length) {
            // $paramname -> value of paramname
            // $(param$name) -> value of param$name

            switch (ch = template.charAt(pos++)) {
                case '$':
                    // A dollar as the last character has nothing after it, so it fails with the
                    // offset equal to the template length.
                    if (pos == length)
                        throw badIdentifier(pos);
                    final int startIdent;
                    final int endIdent;
                    switch (ch = template.charAt(pos++)) {
                        case '$':       // $$ -> $
                            result.append('$');
                            continue;

                        case '(':
                            if (pos == length) throw badIdentifier(pos);
                            startIdent = pos;

                            ch = template.charAt(pos++);
                            // An empty $() is rejected at the offset of the closing parenthesis.
                            if (ch == ')') {
                                throw badIdentifier(pos - 1);
                            }
                            while (pos < length) {
                                ch = template.charAt(pos);
                                if (ch == ')') {
                                    break;
                                }
                                pos++;
                            }
                            // Reaching the end without a closing parenthesis fails at the last
                            // index; for "$(x" that is 2. Otherwise pos steps past the parenthesis
                            // and endIdent marks it, so "$(x)" yields the name "x".
                            if (ch != ')') throw badIdentifier(pos - 1);
                            pos++;
                            endIdent = pos - 1;

                            break;

                        default:
                            // A digit or other non-name character after the dollar fails at its
                            // own offset, e.g. offset 1 for "$1".
                            if (!isFirstIdChar(ch))
                                throw badIdentifier(pos - 1);
                            startIdent = pos - 1;
                            // The name stops at the first character that cannot continue it, and
                            // that character stays literal text; "a$x1-b" reads the name "x1" and
                            // leaves "-b".
                            while (pos < length) {
                                ch = template.charAt(pos);
                                if (!isNextIdChar(ch))
                                    break;
                                pos++;
                            }
                            endIdent = pos;
                    }
                    final String name = template.substring(startIdent, endIdent);

                    // containsKey decides presence, so a key mapped to null is accepted and
                    // appended as "null"; the error offset is the name's first character.
                    if (!parameters.containsKey(name))
                        throw missingParameter(name, startIdent);

                    final Object value = parameters.get(name);
                    result.append(value);
                    break;

                default:
                    result.append((char) ch);
            }
        }

        return result.toString();
    }
    /**
     * Collects names into a sorted set, so repeated names appear once; it applies the same syntax
     * checks as realizeTemplate but never needs values.
     */
    public static Set getParameters(String template) throws ParseException {
        final Set parameters = new TreeSet();
        int pos;
        int ch;
        int length = template.length();

        if (length == 0) return parameters;

        pos = 0;
        while (pos < length) {
            // $paramname -> paramname
            // $(param$name) -> param$name

            switch (ch = template.charAt(pos++)) {
                case '$':
                    if (pos == length)
                        throw badIdentifier(pos);
                    final int startIdent;
                    final int endIdent;
                    switch (ch = template.charAt(pos++)) {
                        // $$ is an escaped dollar, not a reference, so nothing is added.
                        case '$':
                            continue;

                        case '(':
                            if (pos == length) throw badIdentifier(pos);
                            startIdent = pos;

                            ch = template.charAt(pos++);
                            if (ch == ')') {
                                throw badIdentifier(pos - 1);
                            }
                            while (pos < length) {
                                ch = template.charAt(pos);
                                if (ch == ')') {
                                    break;
                                }
                                pos++;
                            }
                            if (ch != ')') throw badIdentifier(pos - 1);
                            pos++;
                            endIdent = pos - 1;

                            break;

                        default:
                            if (!isFirstIdChar(ch))
                                throw badIdentifier(pos - 1);
                            startIdent = pos - 1;
                            while (pos < length) {
                                ch = template.charAt(pos);
                                if (!isNextIdChar(ch))
                                    break;
                                pos++;
                            }
                            endIdent = pos;
                    }
                    final String name = template.substring(startIdent, endIdent);

                    parameters.add(name);
            }
        }

        return parameters;
    }

    private static boolean isFirstIdChar(int c) {
        // OR-ing with 0x20 folds upper-case ASCII letters onto lower case, so one range test
        // accepts both cases; underscore is also allowed.
        return ((c | 0x20) >= 0x61 && (c | 0x20) <= 0x7A) || c == 0x5F;
    }

    private static boolean isNextIdChar(int c) {
        // Same as the first-character test, plus ASCII digits.
        return ((c | 0x20) >= 0x61 && (c | 0x20) <= 0x7A) || c >= 0x30 && c <= 0x39 || c == 0x5F;

    }
}
