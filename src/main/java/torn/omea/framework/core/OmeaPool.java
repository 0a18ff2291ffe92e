package torn.omea.framework.core;

import java.util.Collection;
import java.util.Comparator;

import torn.omea.framework.core.std.ObjectAttribute;
import torn.omea.framework.core.std.ObjectReference;
import torn.omea.framework.meta.ContextMetaData;

/**
 * <p/>
 * Obszar, mogący przechowywać informacje o atrybutach
 * i obiektach podpiętych (referencjach) danych obiektów.
 */
public interface OmeaPool
{
    /**
     * Pobiera metadane, do których należy obszar.
     *
     * @return metadane, do których należy obszar
     */
    ContextMetaData getMetaData();

    /**
     * Prosta nazwa obszaru
     *
     * @return identyfikator obszaru obiektów
     */
    String getId();

    /**
     * Informuje czy podany identyfikator należy do tego obszaru.
     *
     * @param id identyfikator
     * @return true, jeśli obiekt należy do tego obszaru
     */
    boolean contains(final OmeaObjectId id);

    /**
     * Informuje czy podany atrybut istnieje dla obszaru
     *
     * @param slot nazwa atrybutu
     * @return true, jeśli atrybut istnieje
     */
    boolean isAttribute(final String slot);

    /**
     * Pobiera atrybut o danej nazwie
     *
     * @param slot nazwa atrybutu
     * @return atrybut
     */
    ObjectAttribute getAttribute(final String slot);

    /**
     * Pobiera klasę atrybutu.
     *
     * @param slot nazwa atrybutu
     * @return klasa wartości atrybutu
     */
    Class getAttributeClass(final String slot);

    /**
     * Informuje czy podana referencja istnieje dla obszaru
     *
     * @param slot nazwa referencji
     * @return true, jeśli referencja istnieje
     */
    boolean isReference(final String slot);

    /**
     * Pobiera obszar obiektów wskazywany przez referencję.
     *
     * @param slot nazwa referencji
     * @return wskazywany przez referencję obszar obiektów
     */
    OmeaPool getReferencedPool(final String slot);

    /**
     * Pobiera referencję o podanej nazwie
     *
     * @param slot nazwa referencji
     * @return referencja
     */
    ObjectReference getReference(final String slot);

    /**
     * Informuje czy atrybut lub referencja jest tylko do odczytu
     *
     * @return true, jeśli slot nie powinien być modyfikowalny
     */
    boolean isSlotReadonly(final String slot);

    /**
     * Pobiera wszystkie atrybuty i referencje obszaru obiektów.
     *
     * @return kolekcja nazw
     */
    Collection<String> getSlotCollection();

    /**
     * Pobiera domyślny comparator dla tego poola.
     *
     * @return comparator naturalny dla tego poola
     */
    Comparator getDefaultComparator();

    /**
     * Pobiera fabrykę obiektów tego poola.
     *
     * @return fabryka obiektów
     */
    OmeaObjectFactory getFactory();
}
