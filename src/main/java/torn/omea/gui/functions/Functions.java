/*
 * Static shortcuts that build the function models of this package. Each call returns a new
 * instance, and nothing is cached.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

public class Functions {
    public static <K> ObjectFunctionModel<K, K> same(Class clazz) {
        // Builds a ThisFunction over the Java class space of clazz.
        return new ThisFunction<K>(Spaces.javaClass(clazz));
    }

    public static OmeaToObjectFunctionConverter converter(OmeaObjectSetModel base, OmeaContext context) {
        return new OmeaToObjectFunctionConverter(base, context);
    }

    public static <K> ObjectFunctionModel<K, String> toString(ObjectFunctionModel<K, ?> master) {
        return new ToStringFunction<K>(master);
    }

    public static <K> ObjectFunctionModel<K, String> format(ObjectFunctionModel<K, ?> source, Format format) {
        return new FormatFunction<K>(source, format);
    }

    public static <O, V> ObjectFunctionModel<O, V> fixed(V value) {
        return new FixedFunction<O, V>(value);
    }

    /**
     * Returns null for every object.
     */
    public static <O, V> ObjectFunctionModel<O, V> fixedNull() {
        return new FixedFunction<O, V>(null);
    }

    /**
     * The argument order is the order in which CompoundFunction tests the spaces.
     */
    public static <X, Y> ObjectFunctionModel<X, Y> compound(ObjectFunctionModel<? super X, ? extends Y>... functions) {
        return new CompoundFunction<X, Y>(functions);
    }
}
