/*
 * Object types, each pairing a family with an id inside that family's range; getType maps an id
 * back to its type.
 */
package pl.com.obtalor.jpalio.lang;

public enum Type {
    JPALIO_CLASSIC(TypeFamily.JPALIO, 1L),
    JPALIO_STATIC(TypeFamily.JPALIO, 11L),
	
	GROOVY(TypeFamily.GROOVY, 101L),
    JAVA(TypeFamily.GROOVY, 102L),
	
	JPA_MAPPING_CLASS(TypeFamily.GROOVY, 110L),

    STATIC(TypeFamily.STATIC, 201L);

    private final TypeFamily family;
    private final Long id;

    Type(TypeFamily family, Long id) {
        this.family = family;
        // Runs only with assertions enabled; e.g. JAVA's 102 lies within GROOVY's range of 101 to
        // 200.
        assert id >= family.getIdLowerLimit() && id <= family.getIdUpperLimit() : "Invalid id value for given family";
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public TypeFamily getFamily() {
        return family;
    }

    /**
     * A null id throws NullPointerException; an id matching no constant throws
     * IllegalArgumentException.
     */
    public static Type getType(Long id) {
        for (Type type : values())
            if (id.equals(type.id))
                return type;

        throw new IllegalArgumentException("Invalid object type id: " + id);
    }
}
