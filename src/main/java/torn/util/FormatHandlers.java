/*
 * Supplies one shared FormatHandler for each of String, Integer, Long, Float, Double, BigDecimal,
 * BigInteger, Boolean and Color, reached by class through formatHandlerForClass or through the
 * named getters. The number handlers share NumberFormatHandler, which formats with toString, trims
 * before parsing and turns a NumberFormatException into a ParseException. Null formats to null for
 * every handler and parses to null for the number and string handlers.
 */
package torn.util;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Format handlers of the common value classes. Values are formatted as their plain
 * text forms; colors as <code>#rrggbb</code>.
 */
public final class FormatHandlers {

    private FormatHandlers() {
    }

    private static abstract class NumberFormatHandler implements FormatHandler {
        public String format(Object value) {
            return value == null ? null : value.toString();
        }

        public Object parse(String source) throws ParseException {
            try {
                // Leading and trailing spaces are trimmed, so " 42 " parses to 42 with the Integer
                // handler; a null source gives null rather than an error.
                return source == null ? null : parseNumber(source.trim());
            } catch (NumberFormatException e) {
                // The error offset is always 0, since the number parsers don't report where they
                // failed.
                throw new ParseException("Invalid number: " + source, 0);
            }
        }

        abstract Object parseNumber(String source);
    }

    private static final FormatHandler bigDecimalFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return new BigDecimal(source); }
    };

    private static final FormatHandler bigIntegerFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return new BigInteger(source); }
    };

    private static final FormatHandler integerFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return Integer.valueOf(source); }
    };

    private static final FormatHandler longFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return Long.valueOf(source); }
    };

    private static final FormatHandler floatFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return Float.valueOf(source); }
    };

    private static final FormatHandler doubleFormatHandler = new NumberFormatHandler() {
        Object parseNumber(String source) { return Double.valueOf(source); }
    };

    private static final FormatHandler stringFormatHandler = new FormatHandler() {
        // The cast throws ClassCastException for a value that is not a String; null passes
        // through.
        public String format(Object value) { return (String)value; }
        public Object parse(String source) { return source; }
    };

    private static final FormatHandler booleanFormatHandler = new FormatHandler() {
        public String format(Object value) {
            return value == null ? null : value.toString();
        }

        public Object parse(String source) throws ParseException {
            // Only true or false in any letter case is accepted; null and anything else, such as
            // yes or 1, throw a ParseException.
            if ("true".equalsIgnoreCase(source))
                return Boolean.TRUE;
            if ("false".equalsIgnoreCase(source))
                return Boolean.FALSE;
            throw new ParseException("Invalid boolean: " + source, 0);
        }
    };

    private static final FormatHandler colorFormatHandler = new FormatHandler() {
        public String format(Object value) {
            if (value == null)
                return null;
            // The mask drops the alpha byte, and toHexString omits leading zeros, so the start of
            // "#000000" pads to six digits: pure blue 0x0000ff gives "ff", length 2, prefix
            // "#0000", result "#0000ff".
            String rgb = Integer.toHexString(((Color)value).getRGB() & 0xffffff);
            return "#000000".substring(0, 7 - rgb.length()) + rgb;
        }

        public Object parse(String source) throws ParseException {
            try {
                // Color.decode reads the "#rrggbb" text that format writes and returns an opaque
                // color; it also accepts the 0x and decimal forms.
                return Color.decode(source.trim());
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid color: " + source, 0);
            }
        }
    };

    public static FormatHandler bigDecimalFormatHandler() {
        return bigDecimalFormatHandler;
    }

    public static FormatHandler bigIntegerFormatHandler() {
        return bigIntegerFormatHandler;
    }

    public static FormatHandler integerFormatHandler() {
        return integerFormatHandler;
    }

    public static FormatHandler floatFormatHandler() {
        return floatFormatHandler;
    }

    public static FormatHandler booleanFormatHandler() {
        return booleanFormatHandler;
    }

    public static FormatHandler colorFormatHandler() {
        return colorFormatHandler;
    }

    /**
     * @return the format handler of the values of a given class
     * @throws IllegalArgumentException when no handler serves the class
     */
    public static FormatHandler formatHandlerForClass(Class clazz) {
        // Classes are matched by identity, so subclasses and primitive types such as int.class
        // fall through to the exception.
        if (clazz == String.class)
            return stringFormatHandler;
        if (clazz == Integer.class)
            return integerFormatHandler;
        if (clazz == Long.class)
            return longFormatHandler;
        if (clazz == Float.class)
            return floatFormatHandler;
        if (clazz == Double.class)
            return doubleFormatHandler;
        if (clazz == BigDecimal.class)
            return bigDecimalFormatHandler;
        if (clazz == BigInteger.class)
            return bigIntegerFormatHandler;
        if (clazz == Boolean.class)
            return booleanFormatHandler;
        if (clazz == Color.class)
            return colorFormatHandler;
        throw new IllegalArgumentException("No format handler for " + clazz.getName());
    }
}
