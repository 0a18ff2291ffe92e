package torn.editor.common;

import javax.swing.text.Segment;

/**
 * Simple stuff for strings and segments.
 */
public class SegmentUtilities {

    /** Check the equality of character array represented by the segment with the string. */
    public static boolean equals(Segment text, String string) {
        return equals(text.array, text.offset, text.count, string);
    }

    /** Compare a segment with a string ignoring the case of letters (a-zA-Z). */
    public static boolean equalsIgnoreCase(Segment text, String string) {
        return equalsIgnoreCase(text.array, text.offset, text.count, string);
    }

    public static boolean equals(char[] text, int offset, int count, String string) {
        if (string.length() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (string.charAt(i) != text[offset + i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsIgnoreCase(char[] text, int offset, int count, String string) {
        if (string.length() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!equalsIgnoreCase(string.charAt(i), text[offset + i])) {
                return false;
            }
        }
        return true;
    }

    /** Compare two segments. */
    public static boolean equals(Segment first, Segment second) {
        int len = first.count;
        if (len != second.count) {
            return false;
        }

        // Extract this stuff out for speed
        int first_offset = first.offset;
        int second_offset = second.offset;
        char[] first_array = first.array;
        char[] second_array = second.array;

        for (int i = 0; i < len; i++) {
            if (first_array[first_offset + i] != second_array[second_offset + i]) {
                return false;
            }
        }

        return true;
    }

    /** Compare two segments ignoring the case of letters (a-zA-Z). */
    public static boolean equalsIgnoreCase(Segment first, Segment second) {
        int len = first.count;
        if (len != second.count) {
            return false;
        }

        // Extract this stuff out for speed
        int first_offset = first.offset;
        int second_offset = second.offset;
        char[] first_array = first.array;
        char[] second_array = second.array;

        for (int i = 0; i < len; i++) {
            if (!equalsIgnoreCase(first_array[first_offset + i], second_array[second_offset + i])) {
                return false;
            }
        }

        return true;
    }

    /** Private helper to compare letters ignoring case. */
    private static boolean equalsIgnoreCase(char c0, char c1) {
        // If char in the a-z or A-Z range compare by lowercasing, otherwise
        // compare directly.
        return (((c0 | 0x20) >= 'a' && (c0 | 0x20) <= 'z')
                ? ((c0 | 0x20) == (c1 | 0x20))
                : (c0 == c1));
    }

}
