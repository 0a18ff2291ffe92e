package torn.omea.gui;

import java.util.Comparator;
import java.util.Set;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class Comparators {
    /**
     * A comparator to sort values in the descending order
     */
    public static <X> Comparator<X> reverse(final Comparator<X> comparator) {
        return new Comparator<X>() {
            public int compare(X o1, X o2) {
                return comparator.compare(o2, o1);
            }
        };
    }

    /**
     * A comparator which checks values only for given set. Elements which are in the set are
     * always less than elements not in the set; elements with the same membership are equal.
     */
    public static final Comparator<Object> ContainedObjectFirst(final Set<Object> toCheckSet) {
        return new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                boolean contains = toCheckSet.contains(o1);
                boolean contains2 = toCheckSet.contains(o2);

                // For example, if o1 is in the set and o2 is not, the result is -1.
                return contains == contains2 ? 0 : contains ? -1 : 1;
            }
        };
    }

    /**
     * Uses results of <code>compare</code> in argument comparators. Iterates
     * over comparators and checks if they return results different than 0, which is
     * returned in the final case.
     */
    public static <X> Comparator<X> layers(final Comparator<? super X>... layers) {
        return new Comparator<X>() {
            public int compare(X o1, X o2) {
                // With no layers, or when every layer returns 0, the objects are equal.
                for (Comparator<? super X> layer : layers) {
                    int result = layer.compare(o1, o2);
                    if (result != 0)
                        return result;
                }

                return 0;
            }
        };
    }

    public static <O, V> Comparator<O> function(ObjectFunctionModel<O, V> function) {
        return function(function, Comparators.default_ascending, true, Comparators.default_ascending);
    }

    /**
     * Creates comparator, which uses <code>function</code> to get values and compare them using
     * <code>accessibleResults</code>. If only one result is available, <code>availableFirst</code> decides
     * its position; if neither is available, given objects are compared using <code>unavailableObjects</code>.
     */
    public static <O, V> Comparator<O> function(final ObjectFunctionModel<? super O, V> function, 
                                                final Comparator<? super V> accessibleResults,
                                                final boolean availableFirst,
                                                final Comparator<? super O> unavailableObjects
                                                ) {
        return new Comparator<O>() {
            public int compare(O o1, O o2) {
                boolean can1 = function.getParameterSpace().isValid(o1);
                boolean can2 = function.getParameterSpace().isValid(o2);
                V v1 = null;
                V v2 = null;

                // A ResultUnavailableException is treated the same as an invalid parameter: the
                // object counts as having no result.
                try {
                    if (can1)
                        v1 = function.getResult(o1);
                } catch (ResultUnavailableException e) {
                    can1 = false;
                }

                try {
                    if (can2)
                        v2 = function.getResult(o2);
                } catch (ResultUnavailableException e) {
                    can2 = false;
                }

                if (can1 && can2) {
                    return accessibleResults.compare(v1, v2);

                } else if (can1) {
                    // Only o1 has a result, so availability alone decides the order.
                    return availableFirst ? -1 : 1;

                } else if (can2) {
                    return availableFirst ? 1 : -1;

                } else {
                    return unavailableObjects.compare(o1, o2);
                }
            }
        };
    }

    /**
     * Put this first in a layer chain. Later layers then see both arguments null or both non-null,
     * so comparable, toString and hashcode only need to check o1 for null.
     */
    public static final Comparator<Object> nullPointersLast = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            // Nulls sort after everything else. For example, compare(null, "a") returns 1 and
            // compare("a", null) returns -1. Two nulls or two non-nulls are equal here.
            return (o1 != null ? 1 : 0) == (o2 != null ? 1 : 0) ? 0 : o1 == null ? 1 : -1;
        }
    };

    /**
     * A non-Comparable o1 gives 0, which leaves the order to the next layer.
     */
    public static final Comparator<Object> comparable = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            //noinspection unchecked
            return o1 instanceof Comparable ? ((Comparable)o1).compareTo(o2) : 0;
        }
    };

    public static final Comparator<Object> toString = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            return o1 != null ? o1.toString().compareTo(o2.toString()) : 0;
        }
    };

    public static final Comparator<Object> hashcode = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            if (o1 == null)
                return 0;
            int h1 = o1.hashCode();
            int h2 = o2.hashCode();
            return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
        }
    };

    /**
     * These fields must stay declared after nullPointersLast, comparable, toString and hashcode.
     * Static fields initialize in order, so declaring them earlier would pass null layers.
     */
    public static final Comparator<Object> default_ascending =
            Comparators.layers(nullPointersLast, comparable, hashcode);

    public static final Comparator<Object> default_ascending_toString =
            Comparators.layers(nullPointersLast, comparable, toString, hashcode);

    /**
     * Reversing swaps the arguments of every layer, so nulls come first in this order.
     */
    public static final Comparator<Object> default_descending = reverse(default_ascending);

}
