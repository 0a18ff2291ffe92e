/*
 * Checks that numeric type codes resolve to their types, type families and highlighting content
 * types, and that every type's id lies within the id range of its own family.
 */
package pl.com.obtalor.jpalio.lang;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeTest {

    @Test
    void typeCodesMapToTypesFamiliesAndContentTypes() {
        assertEquals(Type.JPALIO_CLASSIC, Type.getType(1L));
        assertEquals(TypeFamily.GROOVY, Type.getType(102L).getFamily());
        assertThrows(IllegalArgumentException.class, () -> Type.getType(5L));
        assertEquals(TypeFamily.STATIC, TypeFamily.match("static"));
        assertNull(TypeFamily.match("basic"));
        assertEquals(HighlightingContentType.SQL, HighlightingContentType.valueOf(301L));
        // An unknown code gives NO_VALUE here, whereas Type.getType throws for the unknown code 5.
        assertEquals(HighlightingContentType.NO_VALUE, HighlightingContentType.valueOf(7L));
        for (Type type : Type.values())
            assertTrue(type.getId() >= type.getFamily().getIdLowerLimit() && type.getId() <= type.getFamily().getIdUpperLimit());
    }
}
