/*
 * Immutable pair of Number bounds with no order check. A null bound means unbounded and is printed
 * as -inf or inf, so NumberRange(null, 5) prints "range [-inf, 5]"; the primitive constructors box
 * both values.
 */
package torn.util;

/**
 * <b>A number range</b>.
 */
public final class NumberRange
{
    private final Number min, max;


    public NumberRange(Number min, Number max)
    {
        this.min = min;
        this.max = max;
    }


    public NumberRange(int min, int max)
    {
        this.min = new Integer(min);
        this.max = new Integer(max);
    }


    public NumberRange(long min, long max)
    {
        this.min = new Long(min);
        this.max = new Long(max);
    }


    public NumberRange(double min, double max)
    {
        this.min = new Double(min);
        this.max = new Double(max);
    }


    public Number getMin()
    {
        return min;
    }


    public Number getMax()
    {
        return max;
    }


    public String toString()
    {
        return "range [" + 
            ((min == null) ? "-inf" : String.valueOf(min)) + ", " + 
            ((max == null) ? "inf" : String.valueOf(max)) + "]";
    }
}
