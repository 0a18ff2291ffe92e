/*
 * Static helpers for counting, removing, splitting, joining, recasing, shortening and replacing
 * text in strings; each method is stateless and works on its arguments alone. The two split
 * methods size their result arrays from countChars and countStrings, so the counting and the
 * cutting must find the same matches: the string versions both skip past a whole match before
 * searching again, giving non-overlapping matches from left to right. Several methods return the
 * input instance itself when nothing changes, and methods that search for a substring throw
 * IllegalArgumentException when it is empty.
 */
package torn.util;

/**
 * Collection of string searching and manipulation methods.
 */
public class TextUtils {
    /**
     * Scans backward from the last occurrence down to index 0, counting each position equal to the
     * char; when the char is absent lastIndexOf gives -1, the loop never runs and the result is 0.
     */
    public static int countChars(String aString, char c) {
        int count = 0;
        int ch = (int) c;
        int i = aString.lastIndexOf(ch);

        while (i >= 0) {
            if (aString.charAt(i) == ch)
                count++;
            i--;
        }

        return count;
    }

    /**
     * Counts non-overlapping matches left to right: each hit moves the start past the whole match,
     * so "aaaa" with "aa" gives 2 and "aaa" gives 1. An empty search is rejected because the index
     * would never advance and the loop would not end.
     */
    public static int countStrings(String aString, String search) {
        int count = 0;
        int searchLength = search.length();
        if (searchLength == 0)
            throw new IllegalArgumentException("Cannot count empty substring");
        int i = 0;

        while (true) {
            i = aString.indexOf(search, i);
            if (i == -1) break;
            count++;
            i += searchLength;
        }

        return count;
    }

    public static String removeChars(String text, char c) {
        final int ch = (int) c;
        int i;

        // Returns the same instance when the char is absent, skipping the copy.
        i = text.indexOf(ch);
        if (i == -1)		// no chars to remove
            return text;

        i = 0;
        int length = text.length();
        // No more chars than the text holds can be kept, so a buffer of the full length always
        // suffices; bufferPos ends as the count of kept chars.
        char[] buffer = new char[length];
        int bufferPos = 0;

        for (; i < length; i++) {
            int current = text.charAt(i);

            if (current != ch)
                buffer[bufferPos++] = text.charAt(i);
        }

        return new String(buffer, 0, bufferPos);
    }

    /**
     * Drops each char of text that appears anywhere in chars, so removeChars("a-b_c", "-_") gives
     * "abc"; unlike the single-char version it always builds a new string.
     */
    public static String removeChars(String text, String chars) {
        int length = text.length();
        char[] buffer = new char[length];
        int bufferPos = 0;

        for (int i = 0; i < length; i++) {
            int current = text.charAt(i);

            if (chars.indexOf(current) == -1) {
                buffer[bufferPos++] = (char) current;
            }
        }

        return new String(buffer, 0, bufferPos);
    }

    public static String[] split(String text, char splitChar) {
        // One token more than the number of separators, so empty tokens are kept: "a,,b" gives
        // "a", "", "b" and "a," gives "a", "".
        String[] tokens = new String[countChars(text, splitChar) + 1];

        // With no separator the whole text is the single token.
        if (tokens.length == 1) {
            tokens[0] = text;
            return tokens;
        }

        int token = 0;
        int start = 0, end = 0;
        int textLength = text.length();

        while (true) {
            end = text.indexOf(splitChar, start);
            if (end == -1) break;
            tokens[token++] = text.substring(start, end);
            start = end + 1;
        }

        // The text after the last separator, possibly empty, fills the final slot.
        tokens[token++] = text.substring(start, textLength);

        return tokens;
    }

    public static String[] split(String text, String splitString) {
        // Sized by countStrings, which follows the same non-overlapping rule as the loop below, so
        // the tokens fill the array exactly; an empty splitString makes countStrings throw.
        String[] tokens = new String[countStrings(text, splitString) + 1];

        if (tokens.length == 1) {
            tokens[0] = text;
            return tokens;
        }

        int token = 0;
        int start = 0, end = 0;
        int textLength = text.length();
        int splitLength = splitString.length();

        while (true) {
            end = text.indexOf(splitString, start);
            if (end == -1) break;
            tokens[token++] = text.substring(start, end);
            // Skips the whole separator, matching how countStrings advanced.
            start = end + splitLength;
        }

        tokens[token++] = text.substring(start, textLength);

        return tokens;
    }

    /**
     * Puts the char between each pair of elements; a null element adds nothing but keeps its
     * separators, so {"a", null, "b"} gives "a,,b", and an empty array gives an empty string.
     */
    public static String join(Object[] elements, char joinChar) {
        int len = elements.length;

        if (len == 0) return "";

        StringBuffer buf = new StringBuffer();
        Object element = elements[0];
        if (element != null)
            buf.append(element.toString());
        for (int i = 1; i < len; i++) {
            buf.append(joinChar);
            element = elements[i];
            if (element != null)
                buf.append(element.toString());
        }
        return buf.toString();
    }

    /**
     * Same rules as the char version, with a separator string.
     */
    public static String join(Object[] elements, String joinString) {
        int len = elements.length;

        if (len == 0) return "";

        StringBuffer buf = new StringBuffer();
        Object element = elements[0];
        if (element != null)
            buf.append(element.toString());
        for (int i = 1; i < len; i++) {
            buf.append(joinString);
            element = elements[i];
            if (element != null)
                buf.append(element.toString());
        }
        return buf.toString();
    }

    /**
     * Upper-cases only the first char and returns the input instance when that char is already
     * upper case or has no case, avoiding a copy.
     */
    public static String capitalize(String text) {
        if (text.length() == 0) return text;

        char firstChar = text.charAt(0);
        char upperChar = Character.toUpperCase(firstChar);

        if (firstChar != upperChar) {
            char[] chars = text.toCharArray();
            chars[0] = upperChar;
            return new String(chars);
        }
        else {
            return text;
        }
    }

    /**
     * Mirror of capitalize using lower case.
     */
    public static String uncapitalize(String text) {
        if (text.length() == 0) return text;

        char firstChar = text.charAt(0);
        char lowerChar = Character.toLowerCase(firstChar);

        if (firstChar != lowerChar) {
            char[] chars = text.toCharArray();
            chars[0] = lowerChar;
            return new String(chars);
        }
        else {
            return text;
        }
    }

    /**
     * Text that fits is returned as is. From a limit of 10 up, the cut keeps maxChars - 3 chars
     * and appends "...", so a 12-char text with limit 10 becomes 7 chars plus the dots, 10 in
     * total; below 10 the text is simply cut to maxChars.
     */
    public static String shortenText(String text, int maxChars) {
        int length = text.length();

        if (length <= maxChars) {
            return text;
        }
        else if (maxChars >= 10) {
            return text.substring(0, maxChars - 3) + "...";
        }
        else {
            return text.substring(0, maxChars);
        }
    }

    /**
     * Replaces each non-overlapping match left to right; the inserted text is not searched again,
     * so replacing "a" with "aa" still ends.
     */
    public static String replaceAll(String text, String oldStr, String newStr) {
        int pos = 0;
        int oldLength = oldStr.length();
        int textLength = text.length();

        if (oldLength == 0) {
            throw new IllegalArgumentException("Cannot replace empty substring");
        }
        else if (oldLength > textLength) {
            return text;
        }

        // Created on the first match only, so text without a match costs no buffer.
        StringBuffer buf = null;
        int lastMatch = 0;

        while (true) {
            pos = text.indexOf(oldStr, pos);
            if (pos == -1 ||
                pos + oldLength > textLength) break;

            if (buf == null) {
                buf = new StringBuffer(textLength);
            }
            if (pos > lastMatch) {
                buf.append(text.substring(lastMatch, pos));
            }
            buf.append(newStr);
            pos += oldLength;
            lastMatch = pos;
        }

        // Each match leaves lastMatch at least oldLength, so 0 means nothing matched and the input
        // is returned; otherwise the tail after the last match is appended, so "a-b-c" with "-" to
        // "+" yields "a+b+c".
        if (lastMatch == 0) {
            return text;
        }
        else {
            if (textLength > lastMatch) {
                buf.append(text.substring(lastMatch, textLength));
            }
            return buf.toString();
        }
    }

    public static String replaceFirst(String text, String oldStr, String newStr) {
        int oldLength = oldStr.length();
        int textLength = text.length();

        if (oldLength == 0) {
            throw new IllegalArgumentException("Cannot replace empty substring");
        }
        else if (oldLength > textLength) {
            return text;
        }

        int pos = text.indexOf(oldStr);

        if (pos == -1) {
            return text;
        }

        // Capacity is exactly the result length: one occurrence of oldStr swapped for newStr.
        StringBuffer buf = new StringBuffer(textLength - oldLength + newStr.length());

        if (pos > 0) {
            buf.append(text.substring(0, pos));
        }
        buf.append(newStr);
        if ((pos + oldLength) < textLength) {
            buf.append(text.substring(pos + oldLength, textLength));
        }

        return buf.toString();
    }

    public static String replaceLast(String text, String oldStr, String newStr) {
        int oldLength = oldStr.length();
        int textLength = text.length();

        if (oldLength == 0) {
            throw new IllegalArgumentException("Cannot replace empty substring");
        }
        else if (oldLength > textLength) {
            return text;
        }

        // Works like replaceFirst except the match is found with lastIndexOf, so "a-b-c" with "-"
        // to "+" gives "a-b+c".
        int pos = text.lastIndexOf(oldStr);

        if (pos == -1) {
            return text;
        }

        StringBuffer buf = new StringBuffer(textLength - oldLength + newStr.length());

        if (pos > 0) {
            buf.append(text.substring(0, pos));
        }
        buf.append(newStr);
        if ((pos + oldLength) < textLength) {
            buf.append(text.substring(pos + oldLength, textLength));
        }

        return buf.toString();
    }
}
