/*
 * Keeps a process-wide table that maps type names to DataType singletons, each converting values
 * of one Java type to and from strings. The static block registers the built-in types when the
 * class loads, and register can add more types or alias names later. getByName looks types up by
 * name; DataType.SerializedForm.readResolve calls it, so a deserialized type becomes the instance
 * registered under its name. All table access is synchronized on the class.
 */
package torn.prefs;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import torn.util.FormatHandler;
import torn.util.FormatHandlers;

/**
 *  Specifies an abstract data-type which can be saved in a preferences database.
 */
public class DataTypes {

    //
    //  Support for user-defined types
    //
    /**
     *  Register a new data-type in the database which users can then specify as
     *  values for preferences in the preference description files
     */
    public static synchronized void register(DataType type) {
        // getName is never null because the DataType constructor rejects a null name, so only the
        // type itself needs checking.
        if (type == null)
            throw new IllegalArgumentException();
        // A second type with the same name replaces the first without any error.
        registeredTypes.put(type.getName(), type);
    }

    /**
     *  Register a new data-type in the database which users can then specify as
     *  values for preferences in the preference description files
     */
    public static synchronized void register(String alternateName, DataType type) {
        if (alternateName == null || type == null)
            throw new IllegalArgumentException();
        // Adds an extra key for an instance that may already be registered under its own name, so
        // both names return the same object.
        registeredTypes.put(alternateName, type);
    }

    public static synchronized DataType getByName(String name) {
        // Returns null for an unknown name, and readResolve then passes that null on as well.
        DataType type = (DataType)registeredTypes.get(name);
        return type;
    }

    //
    //  Datatype Implementations
    //
    static final class DateTimeDataType extends DataType {

        DateTimeDataType() {
            super("DateTime");
        }

        /**
         * Synchronized because each instance shares its two SimpleDateFormat objects, which keep
         * mutable state while formatting and parsing.
         */
        public synchronized String format(Object obj) {
            Date date = (Date)obj;
            return dateTimeFormat_long.format(date);
        }

        public synchronized Object parse(String str) throws ParseException {
            // A 10-character input is taken as date-only (yyyy-MM-dd) and gives midnight in the
            // default time zone. Any other length must match the long pattern with the literal T.
            if(str.length() ==10 )
                return dateTimeFormat_short.parse(str);
            else   
                return dateTimeFormat_long.parse(str);
        }

        public boolean isInstance(Object obj) {
            return obj instanceof Date;
        }

        private final SimpleDateFormat dateTimeFormat_short = new SimpleDateFormat("yyyy-MM-dd");
        private final SimpleDateFormat dateTimeFormat_long  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    }

    static final class StringDataType extends DataType {

        StringDataType() {
            super("String");
        }

        public String format(Object obj) {
            // A non-String argument throws ClassCastException.
            return (String)obj;
        }

        public Object parse(String str) {
            return str;
        }

        public boolean isInstance(Object obj) {
            return obj instanceof String;
        }

    }

    static final class GenericDataType extends DataType {

        GenericDataType(String name, Class clazz, FormatHandler handler) {
            super(name);
            this.clazz = clazz;
            this.handler = handler;
        }

        final Class clazz;
        final FormatHandler handler;

        public String format(Object obj) {
            return handler.format(obj);
        }

        public Object parse(String str) throws ParseException {
            return handler.parse(str);
        }

        public boolean isInstance(Object obj) {
            // Class.isInstance accepts subclasses and returns false for null.
            return clazz.isInstance(obj);
        }
    }

    //
    //  Instances
    //
    /** The global table of types */
    private final static HashMap registeredTypes = new HashMap();


    /**
     * registeredTypes is declared above these fields, so static initialization creates the map
     * before the static block calls register.
     */
    public final static DataType DATE_TIME
        = new DateTimeDataType();

    public final static DataType STRING
        = new StringDataType();

    public final static DataType DECIMAL
        = new GenericDataType("Decimal", BigDecimal.class, FormatHandlers.bigDecimalFormatHandler());

    public final static DataType INTEGER
        = new GenericDataType("Integer", BigInteger.class, FormatHandlers.bigIntegerFormatHandler());

    public final static DataType COLOR
        = new GenericDataType("Color", Color.class, FormatHandlers.colorFormatHandler());

    public final static DataType BOOLEAN
        = new GenericDataType("Boolean", Boolean.class, FormatHandlers.booleanFormatHandler());

    public final static DataType INT
        = new GenericDataType("Int", Integer.class, FormatHandlers.integerFormatHandler());

    public final static DataType FLOAT
        = new GenericDataType("Float", Float.class, FormatHandlers.floatFormatHandler());


    static {
        //  Add to the table!
        register(STRING);
        // All built-in names are distinct, so this order never causes one type to replace another.
        register(DECIMAL);
        register(INTEGER);
        register(COLOR);
        register(BOOLEAN);
        register(INT);
        register(FLOAT);
        register(DATE_TIME);

        // Alias that resolves to the same DATE_TIME instance as "DateTime".
        register("DateTime/ISO:8601", DATE_TIME);
    }

}
