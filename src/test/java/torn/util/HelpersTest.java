/*
 * Exercises small torn.util helpers: mapped lists and set difference, IntList, IntSet and
 * IntervalSet, text split, join and capitalize, $-templates, the Bindings stack, and
 * SortedDataMapper's ordering of mixed values.
 */
package torn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void collectionsAndIntegerSets() {
        List names = Arrays.asList("a", "bb", "ccc");
        // createMappedList applies invoke to each element in order, giving the lengths 1, 2, 3.
        List lengths = CollectionUtils.createMappedList(names, new Function(1) {
            public Object invoke(Object s) {
                return ((String) s).length();
            }
        });
        assertEquals(Arrays.asList(1, 2, 3), lengths);
        // Compared as sets, so the order of the difference result does not matter.
        assertEquals(new HashSet(Arrays.asList("a")),
                new HashSet(CollectionUtils.difference(names, Arrays.asList("bb", "ccc"))));

        IntList list = new IntList();
        list.add(3);
        list.add(1);
        list.sort();
        assertEquals(1, list.get(0));
        IntSet set = new IntSet();
        set.add(5);
        // A duplicate add leaves the size at 1.
        set.add(5);
        assertEquals(1, set.size());
        IntervalSet intervals = new IntervalSet();
        intervals.includeInterval(1, 10);
        // 5 falls in the removed span, while 3 and 7..10 stay included.
        intervals.removeInterval(4, 6);
        assertTrue(intervals.containsPoint(3));
        assertFalse(intervals.containsPoint(5));
        assertTrue(intervals.containsInterval(7, 10));
    }

    @Test
    void textAndTemplates() throws Exception {
        assertEquals("a-b-c", TextUtils.join(TextUtils.split("a,b,c", ','), '-'));
        assertEquals("Word", TextUtils.capitalize("word"));
        Map parameters = new HashMap();
        parameters.put("name", "World");
        parameters.put("a$b", "!");
        // $name ends at the next '$', $(a$b) brackets a name containing '$', and $$ gives a
        // literal '$'.
        assertEquals("Hello World! $", TemplateRealizer.realizeTemplate("Hello $name$(a$b) $$", parameters));
        // An unknown name raises ParseException instead of expanding to empty text.
        assertThrows(ParseException.class, () -> TemplateRealizer.realizeTemplate("Hello $missing", parameters));
    }

    @Test
    void bindingsShadowOuterValues() throws Exception {
        Bindings bindings = new Bindings();
        // The inner x shadows the outer one. setValue changes only the innermost x, so after pop
        // the outer value 1 shows unchanged.
        bindings.push(new Binding("x", 1));
        bindings.push(new Binding("x", 2));
        assertEquals(2, bindings.getValue("x"));
        bindings.setValue("x", 3);
        bindings.pop();
        assertEquals(1, bindings.getValue("x"));
        // An unbound name raises BindingException.
        assertThrows(BindingException.class, () -> bindings.getValue("y"));
    }

    /**
     * getRootIndex(i) gives the position in values of the i-th item in sorted order.
     */
    static List sorted(final List values) {
        SortedDataMapper mapper = new SortedDataMapper(new SortedDataMapper.DataSet() {
            public int size() { return values.size(); }
            public Object get(int index) { return values.get(index); }
        });
        mapper.sort();
        List result = new ArrayList();
        for (int i = 0; i < values.size(); i++)
            result.add(values.get(mapper.getRootIndex(i)));
        return result;
    }

    @Test
    void mixedValuesSortTheSameWhateverTheirOrder() {
        // The same values in two orders must sort identically, so comparisons between Integer and
        // String must be consistent.
        assertEquals(sorted(Arrays.asList(9, 10, "5")), sorted(Arrays.asList(10, "5", 9)));
    }
}
