/*
 * Pairs a fixed symbol with a value that can be replaced later through setValue.
 */
package torn.util;

/**
 * A value bound to a symbol.
 */
public class Binding {

    private final String symbol;
    private Object value;

    public Binding(String symbol, Object value) {
        this.symbol = symbol;
        this.value = value;
    }

    public String getSymbol() {
        return symbol;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
