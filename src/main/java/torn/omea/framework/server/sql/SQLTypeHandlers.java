/*
 * Turns Java values into SQL text or statement parameters, and turns values read back from SQL
 * into Java values, through a set of SQLTypeHandler objects. Each handler reports the Java class
 * it serves and the SQL-side class it reads, writes a value into an SQLOutput with formatValue,
 * and converts a fetched value with resolveSQL. Literal handlers build quoted text, using
 * formatString and, for the backslash dialect, toPostgres, while the question handlers pass values
 * to putParameter, and the large-data handlers use putClob or putBlob. The date handlers share
 * static SimpleDateFormat instances and lock each one while formatting.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import torn.omea.framework.utils.State;
import torn.omea.utils.JavaUtils;

public class SQLTypeHandlers {
    /**
     * Written unquoted in place of a literal, so the database sees the keyword rather than the
     * string.
     */
    public static final String NULL = "NULL";

    /**
     * Wraps str in single quotes and doubles each embedded quote, so O'Neil becomes 'O''Neil'; a
     * null str throws NullPointerException from indexOf, so callers test for null first.
     */
    public static String formatString(String str) {
        if (str.indexOf('\'') == -1) {
            return '\'' + str + '\'';
        }

        // The extra 10 characters leave room for the two outer quotes and a few doubled ones
        // before the buffer has to grow.
        StringBuffer buf = new StringBuffer(str.length() + 10);
        buf.append('\'');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\'') {
                buf.append("''");
            }
            else {
                buf.append(c);
            }
        }
        buf.append('\'');

        return buf.toString();
    }

    /**
     * Doubles every '\' character, which postgres treats as special.
     */
    public static String toPostgres(String str) {
        // Leaves the string unchanged when it holds no backslash, avoiding a copy.
        if (str.indexOf('\\') == -1) {
            return str;
        }

        StringBuffer buf = new StringBuffer(str.length() + 10);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\\') {
                buf.append("\\\\"); // two characters!!
            }
            else {
                buf.append(c);
            }
        }

        return buf.toString();
    }


    /**
     * Writes a null value as NULL and anything else as a quoted literal; fetched values are
     * returned as they are.
     */
    public static final SQLTypeHandler stringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            output.putText((object == null)? NULL : formatString((String)object));
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };
    public static final SQLTypeHandler postgresStringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            // Quoting comes first and backslash doubling second, so a\b becomes 'a\\b'; doubling
            // does not touch quotes, so the order gives the same text either way.
            output.
                putText((object == null)? NULL : toPostgres(formatString((String)object)));
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };


    /**
     * Numeric handler
     */

    private static class NumericTypeHandler implements SQLTypeHandler {
        /**
         * Serves as both the Java and SQL class, since numbers are written with toString and read
         * back unchanged.
         */
        private final Class clazz;

        public Class getOmeaClass() {
            return clazz;
        }

        public Class getSQLClass() {
            return clazz;
        }

        public void formatValue(Object value, SQLOutput output) {
            output.putText((value == null)? NULL : value.toString());
        }

        public Object resolveSQL(Object value) {
            return value;
        }

        protected NumericTypeHandler(Class clazz) {
            this.clazz = clazz;
        }
    }

    public static final SQLTypeHandler bigDecimalHandler = new NumericTypeHandler(BigDecimal.class);
    public static final SQLTypeHandler doubleHandler = new NumericTypeHandler(Double.class);
    public static final SQLTypeHandler integerHandler = new NumericTypeHandler(Integer.class);
    public static final SQLTypeHandler longHandler = new NumericTypeHandler(Long.class);

    /**
     * Writes the BigInteger with its toString but reads a BigDecimal, keeping only integers: 42
     * with scale 0 yields unscaledValue 42, while 4.20 (scale 2) or a negative scale throws.
     */
    public static final SQLTypeHandler bigIntegerHandler = new NumericTypeHandler(BigInteger.class) {
        public Class getSQLClass() {
            return BigDecimal.class;
        }

        public Object resolveSQL(Object sqlValue) {
            BigDecimal numeric = (BigDecimal)sqlValue;
            if (numeric == null) {
                return null;
            }
            if (numeric.scale() != 0) {
                throw new RuntimeException("Cannot retrieve BigInteger value");
            }
            return numeric.unscaledValue();
        }
    };

    public static final SQLTypeHandler booleanHandler = new SQLTypeHandler() {
        public void formatValue(Object object, SQLOutput output) {
            // A null Boolean is written as 'N', so null and false cannot be told apart once
            // stored.
            output.putText((object == null)? "'N'": (((Boolean)object).booleanValue())? "'Y'": "'N'");
        }

        public Object resolveSQL(Object sqlValue) {
            // Any value that is not a String, including null, reads as FALSE.
            if (!(sqlValue instanceof String)) {
                return Boolean.FALSE;
            }

            String text = (String)sqlValue;
            if (text.length() != 1) {
                return Boolean.FALSE;
            }

            char c = text.charAt(0);
            // Only a one-character Y, y, T or t counts as true; "YES" or "1" read as false.
            return (c == 'Y' || c == 'y' || c == 'T' || c == 't');
        }

        public Class getOmeaClass() {
            return Boolean.class;
        }

        public Class getSQLClass() {
            return String.class;
        }
    };



    /**
     * Oracle handlers
     */

    private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The SQL pattern must describe the same layout as the SimpleDateFormat pattern above, or
     * to_date would misread the day and month fields.
     */
    private static final String sqlDateFormatString = "DD/MM/YYYY";
    public static final SQLTypeHandler oracleDateHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return java.sql.Date.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }

            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            // SimpleDateFormat is not thread-safe and this instance is shared by all callers, so
            // formatting is serialized on it; it formats in the JVM default time zone.
            synchronized (sqlDateFormat) { sqlDateFormat.format(object, buf, new FieldPosition(0)); }
            buf.append("', '");
            buf.append(sqlDateFormatString);
            buf.append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    private static final SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * HH24 matches the 24-hour HH of the Java pattern; the value is still built with to_date, with
     * only the time fields filled in.
     */
    private static final String sqlTimeFormatString = "HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimeHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return Time.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }

            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimeFormat) { sqlTimeFormat.format(object, buf, new FieldPosition(0)); }
            buf.append("', '");
            buf.append(sqlTimeFormatString);
            buf.append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    private static final SimpleDateFormat sqlTimestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * The Java and SQL patterns list the same fields in the same order, day through seconds.
     */
    private static final String sqlTimestampFormatString = "DD/MM/YYYY HH24:Mi:SS";
    public static final SQLTypeHandler oracleTimestampHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return java.sql.Timestamp.class;
        }

        public void formatValue(Object object, SQLOutput output) {
            if (object == null) {
                output.putText(NULL);
                return;
            }

            StringBuffer buf = new StringBuffer(64);
            buf.append("to_date('");
            synchronized (sqlTimestampFormat) { sqlTimestampFormat.format(object, buf, new FieldPosition(0)); }
            buf.append("', '");
            buf.append(sqlTimestampFormatString);
            buf.append("')");
            output.putText(buf.toString());
        }

        public Object resolveSQL(Object sqlValue) {
            return sqlValue;
        }
    };

    /**
     * The handler stores a State by its code and, on read, looks the code up with State.getState
     * in the given stateClass; a null code reads as null.
     */
    public static SQLTypeHandler createStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return State.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                output.putText((object == null)? NULL: formatString(((State)object).getCode()));
            }

            public Object resolveSQL(Object sqlValue) {
                return sqlValue == null ? null : State.getState(stateClass, (String)sqlValue);
            }
        };
    }

    public static SQLTypeHandler createPostgresStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return State.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                // Quotes the code first, then doubles backslashes, just as postgresStringHandler
                // does.
                output.putText((object == null)? NULL:
                               (toPostgres(formatString(((State)object).getCode()))));
            }

            public Object resolveSQL(Object sqlValue) {
                return sqlValue == null ? null : State.getState(stateClass, (String)sqlValue);
            }
        };
    }

    /**
     * Question handlers
     */

    public static SQLTypeHandler questionDateHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return java.sql.Date.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Converts a java.util.Date to a java.sql.Date built from the same millisecond value
            // and passes it as a parameter; null is passed through as null.
            output.putParameter((value == null)? null: new java.sql.Date(((Date)value).getTime()));
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };
    public static SQLTypeHandler questionTimestampHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return Date.class;
        }

        public Class getSQLClass() {
            return Timestamp.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Keeps the full millisecond value by converting to Timestamp rather than
            // java.sql.Date.
            output.putParameter((value == null)? null: new Timestamp(((Date)value).getTime()));
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };
    public static SQLTypeHandler questionStringHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Hands the value to putParameter untouched, with no quoting, as the output handles
            // it.
            output.putParameter(value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };


    /**
     * Empty text is replaced by a marker value on output and restored on input.
     */

    public static SQLTypeHandler questionStringHandlerNoEmpty = new SQLTypeHandler() {
        // Marker text stored in place of empty strings; it must not occur as real data, because a
        // stored string equal to it reads back as "".
        private static final String uniqueText = "$// this is workaround to mssql bug: error while reading empty field";

        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return String.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // Whatever JavaUtils.isEmpty accepts is replaced by the marker on write, so the field
            // never holds empty text.
            output.putParameter((JavaUtils.isEmpty((String)value))? uniqueText: value);
        }

        public Object resolveSQL(Object value) {
            // Reverses the substitution made in formatValue; all other values, including null,
            // pass through unchanged.
            if (JavaUtils.eq(uniqueText, value)) {
                return "";
            }
            else {
                return value;
            }
        }
    };


    public static SQLTypeHandler questionBytesHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return byte[].class;
        }

        public Class getSQLClass() {
            return byte[].class;
        }

        public void formatValue(Object value, SQLOutput output) {
            output.putParameter(value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };



    /**
     * large data handlers
     */

    public static SQLTypeHandler clobHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return String.class;
        }

        public Class getSQLClass() {
            return Clob.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // The value must be a String or null, since it is cast before putClob; reading returns
            // whatever the driver yields, unconverted.
            output.putClob((String)value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };


    public static SQLTypeHandler blobHandler = new SQLTypeHandler() {
        public Class getOmeaClass() {
            return byte[].class;
        }

        public Class getSQLClass() {
            return Blob.class;
        }

        public void formatValue(Object value, SQLOutput output) {
            // The value must be a byte array or null because of the cast, and putBlob decides how
            // it is written.
            output.putBlob((byte[])value);
        }

        public Object resolveSQL(Object value) {
            return value;
        }
    };


}
