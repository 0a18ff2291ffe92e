/*
 * Families of object types, each owning an inclusive id range that Type checks its ids against;
 * match resolves a family from its name.
 */
package pl.com.obtalor.jpalio.lang;

public enum TypeFamily {

    JPALIO(1L, 100L),
	
	GROOVY(101L, 200L),

    STATIC(201L, 3000L);

    private final Long idLowerLimit;
    private final Long idUpperLimit;

    TypeFamily(Long idLowerLimit, Long idUpperLimit) {
        this.idLowerLimit = idLowerLimit;
        this.idUpperLimit = idUpperLimit;
    }

    public Long getIdLowerLimit() {
        return idLowerLimit;
    }

    public Long getIdUpperLimit() {
        return idUpperLimit;
    }

    /**
     * Case-insensitive name lookup, so "groovy" yields GROOVY; an unknown name yields null and a
     * null name throws NullPointerException.
     */
    public static TypeFamily match(String value) {
        value = value.toUpperCase();
        for (TypeFamily element : TypeFamily.values()) {
            String elementValue = element.name().toUpperCase();
            if (elementValue.equals(value))
                return element;
        }
        return null;
    }
}
