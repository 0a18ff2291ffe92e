/*
 * Six Comparison implementations each cast the first argument to Comparable and test the sign of
 * compareTo against the second. For example, greater().compare(3, 2) gets a positive result from
 * Integer.compareTo and so returns true. The public factories each map to a fixed index.
 * getLazyComparison creates the matching class by name on first use and caches it, so repeated
 * calls return the same object.
 */
package torn.util;

/**
 * The collection of all Comparison singletons.
 */
public class Comparisons {

    static final class Greater implements Comparison {
        public boolean compare(Object a, Object b) {
            // A first argument that is not Comparable raises ClassCastException; the second
            // argument is passed to compareTo unchanged.
            return ((Comparable)a).compareTo(b) > 0;
        }
    }

    static final class Lesser implements Comparison {
        public boolean compare(Object a, Object b) {
            return ((Comparable)a).compareTo(b) < 0;
        }
    }

    static final class GreaterOrEqual implements Comparison {
        public boolean compare(Object a, Object b) {
            return ((Comparable)a).compareTo(b) >= 0;
        }
    }

    static final class LesserOrEqual implements Comparison {
        public boolean compare(Object a, Object b) {
            return ((Comparable)a).compareTo(b) <= 0;
        }
    }

    static final class Equal implements Comparison {
        public boolean compare(Object a, Object b) {
            return ((Comparable)a).compareTo(b) == 0;
        }
    }

    static final class NotEqual implements Comparison {
        public boolean compare(Object a, Object b) {
            return ((Comparable)a).compareTo(b) != 0;
        }
    }

    /**
     * Order matters: factory indexes 0 to 5 select these entries, so reordering changes which
     * comparison each factory returns.
     */
    private static final String[] comparisonClasses = {
        "torn.util.Comparisons$Greater",
        "torn.util.Comparisons$Lesser",
        "torn.util.Comparisons$GreaterOrEqual",
        "torn.util.Comparisons$LesserOrEqual",
        "torn.util.Comparisons$Equal",
        "torn.util.Comparisons$NotEqual"
    };

    /**
     * Each slot is null until its comparison is first requested.
     */
    private static final Comparison[] comparisonInstances = new Comparison[comparisonClasses.length];

    private static Comparison getLazyComparison(int index) {
        Comparison instance = comparisonInstances[index];
        if (instance == null) {
            try {
                // Reflective creation by class name. Any failure is rethrown as a RuntimeException
                // that carries only the cause's message.
                instance = (Comparison)Class.forName(comparisonClasses[index]).newInstance();
            }
            catch (Exception ex) {
                throw new RuntimeException("Could not instantiate Comparison instance : "+ex.getMessage());
            }
            comparisonInstances[index] = instance;            
        }
        return instance;
    }

    public static Comparison greater() {
        return getLazyComparison(0);
    }

    public static Comparison lesser() {
        return getLazyComparison(1);
    }

    public static Comparison greaterOrEqual() {
        return getLazyComparison(2);
    }

    public static Comparison lesserOrEqual() {
        return getLazyComparison(3);
    }

    public static Comparison equal() {
        return getLazyComparison(4);
    }

    public static Comparison notEqual() {
        return getLazyComparison(5);
    }

}
