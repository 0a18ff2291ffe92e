/*
 * Tests reflective Function wrappers for instance, static and constructor calls, and
 * MethodInvocation2, which takes its receiver as its first argument. It also tests the Dynamic
 * helpers for currying, factories, instantiation by class name, lazy values and calls by method
 * name, all against a public nested Target class.
 */
package torn.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import torn.util.Function;

public class DynamicInvocationTest {

    /** The stubs are loaded by their own class loader, so the target must be public. */
    public static class Target {
        public final String text;
        public Target() { this(""); }
        public Target(String text) { this.text = text; }
        /**
         * The long constant makes the product long, so a factor of 3 gives 30000000000 with no int
         * overflow.
         */
        public long times(int factor) { return factor * 10000000000L; }
        public String join(String a, String b) { return text + a + b; }
        public int five(int a, int b, int c, int d, int e) { return a + b + c + d + e; }
        public int six(int a, int b, int c, int d, int e, int f) { return a + b + c + d + e + f; }
        public static double half(double x) { return x / 2; }
        public static long sum(long a, long b, long c, long d, long e, long f) { return a + b + c + d + e + f; }
    }

    @Test
    void invocationsRunTheirMethods() {
        Target target = new Target(">");
        assertEquals(30000000000L, new MethodInvocation(target, "times").invoke(3));
        // MethodInvocation2 is bound to a class rather than an object: the first argument is the
        // receiver, so the '>' prefix of target gives ">ab".
        assertEquals(">ab", new MethodInvocation2(Target.class, "join").invoke(target, "a", "b"));
        assertEquals(1.5, new StaticInvocation(Target.class, "half").invoke(3.0));
        // apply with six boxed longs goes through the six-argument invoke; 1+2+3+4+5+6 = 21.
        assertEquals(21L, new StaticInvocation(Target.class, "sum").apply(new Object[] {1L, 2L, 3L, 4L, 5L, 6L}));
        Object made = new ConstructorInvocation(Target.class, new Class[] {String.class}).invoke("made");
        assertEquals("made", ((Target) made).text);
    }

    @Test
    void methodInvocation2RunsFiveParametersAndRefusesSix() {
        // Five method parameters plus the receiver fill six invoke arguments; a six-parameter
        // method would need seven, so building or querying that invocation throws.
        assertEquals(15, new MethodInvocation2(Target.class, "five").invoke(new Target(), 1, 2, 3, 4, 5));
        assertThrows(DynamicInvocationException.class,
                () -> new MethodInvocation2(Target.class, "six").getParameterCount());
    }

    @Test
    void dynamicConstructionAndCurrying() {
        Function join = new MethodInvocation(new Target("-"), "join");
        // Currying binds the receiver Target("+") and "x" as the first two arguments, leaving one
        // argument: invoking with "y" gives "+xy".
        Function curried = Dynamic.curry(new MethodInvocation2(Target.class, "join"), new Object[] {new Target("+"), "x"});
        assertEquals("+xy", curried.invoke("y"));
        // The factory calls join with "p" and "q" on the "-" target when createObject runs.
        assertEquals("-pq", Dynamic.factory(join, new Object[] {"p", "q"}).createObject());
        assertEquals("made", ((Target) Dynamic.instantiate(Target.class.getName(), Target.class, "made")).text);
        LazyValue lazy = Dynamic.lazyValue(Target.class);
        // The lazy value creates its object once and returns that same instance afterwards.
        assertSame(lazy.get(), lazy.get());
        assertEquals(">ab", Dynamic.invoke(new Target(">"), "join", new Object[] {"a", "b"}));
        // A missing method gives null from tryInvoke instead of an exception.
        assertNull(Dynamic.tryInvoke(new Target(), "missing"));
    }

    public interface Scaler { long scale(long x, int by); }

    @Test
    void methodInvocation2RunsAnInterfaceMethodWithALongParameter() {
        // The method mixes a long parameter and an int parameter; 10000000000 × 3 lies beyond int
        // range, so the result shows that each value reached its own primitive type.
        Scaler scaler = (x, by) -> x * by;
        assertEquals(30000000000L, new MethodInvocation2(Scaler.class, "scale").invoke(scaler, 10000000000L, 3));
    }
}
