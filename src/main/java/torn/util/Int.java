/*
 * Boxes one public int that callers change in place; toString prints the bare number.
 */
package torn.util;

/**
 * A mutable int holder.
 */
public class Int {

    public int value;

    public Int() {
    }

    public Int(int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
