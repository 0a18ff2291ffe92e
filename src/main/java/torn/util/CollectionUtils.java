/*
 * Static helpers over raw collections and arrays: set-like difference and sum that choose an
 * algorithm by input sizes, live views (two collections or lists chained together, a one-element
 * list, a read-only list over an array, and collections or lists whose elements pass through a
 * Function when read), eager mapping into new lists or arrays, predicate search, iteration, array
 * concatenation and content comparison. The views keep references to their backing data and read
 * through them on every call, so later changes to the backing data show up in the view, while the
 * eager methods return new containers. A Function is called through invoke with one argument, and
 * a predicate matches only when it returns Boolean.TRUE.
 */
package torn.util;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CollectionUtils {

  /**
   * Null-safe equality: two nulls are equal, otherwise the first argument's equals decides, so a
   * null o2 with a non-null o1 gives false.
   */
  private static boolean eq(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  /**
   * Compute the difference (a - b).
   */
  public static Collection difference(Collection a, Collection b) {

    final int a_size = a.size();
    final int b_size = b.size();

    // An empty side returns a copy of a, since nothing can be removed. The other cases pick an
    // algorithm: a=10,b=2 goes to mode1 (b under 4), a=10,b=6 to mode3, a=3,b=8 to mode1 (a at
    // most 4), a=6,b=8 to mode2. Mode2 returns a HashSet, so duplicates of a collapse and order is
    // lost there, while mode1 and mode3 keep a's order and duplicates.
    if (a_size == 0 || b_size == 0)
      return new ArrayList(a);
    else if (a_size > b_size) {
      if (b_size < 4)
        return difference_mode1(a, b);
      else
        return difference_mode3(a, b);
    } else {
      if (a_size <= 4)
        return difference_mode1(a, b);
      else
        return difference_mode2(a, b);
    }
  }

  /**
   * Nested-loop difference costing a.size() times b.size() equals calls, used only when one side
   * is small; b is copied to an array once so the inner scan needs no iterator per element.
   */
  private static Collection difference_mode1(Collection a, Collection b) {
    Collection dif = new ArrayList(a.size());
    Object[] _b = b.toArray();
    next_elt: for (Iterator _elt = a.iterator(); _elt.hasNext();) {
      Object elt = _elt.next();
      // Nulls are matched by identity in their own loop because elt.equals would throw on a null
      // elt.
      if (elt == null) {
        for (int i = 0; i < _b.length; i++)
          if (_b[i] == null)
            continue next_elt;
      } else {
        for (int i = 0; i < _b.length; i++)
          if (elt.equals(_b[i]))
            continue next_elt;
      }
      // Reached only when no element of b matched, since every match jumps to the next element of
      // a through the labeled continue.
      dif.add(elt);
    }
    return dif;
  }

  /**
   * Copies a into a HashSet and removes each element of b, so the result is a set with no
   * duplicates and no defined order.
   */
  private static Collection difference_mode2(Collection a, Collection b) {
    HashSet dif = new HashSet(a);
    // An ArrayList is walked by index, which avoids creating an iterator; other collections fall
    // back to iteration with the same effect.
    if (b instanceof ArrayList) {
      final ArrayList _b = (ArrayList) b;
      final int n = _b.size();
      for (int i = 0; i < n; i++) {
        final Object elt = _b.get(i);
        dif.remove(elt);
      }
    } else {
      for (Iterator _elt = b.iterator(); _elt.hasNext();) {
        Object elt = _elt.next();
        dif.remove(elt);
      }
    }
    return dif;
  }

  /**
   * Hashes b once and keeps each element of a not found in it, preserving a's order and any
   * duplicates within a.
   */
  private static Collection difference_mode3(Collection a, Collection b) {
    HashSet set = new HashSet(b);
    ArrayList dif = new ArrayList(a.size());
    if (a instanceof ArrayList) {
      final ArrayList _a = (ArrayList) a;
      final int n = _a.size();
      for (int i = 0; i < n; i++) {
        final Object elt = _a.get(i);
        if (!set.contains(elt))
          dif.add(elt);
      }
    } else {
      for (Iterator _elt = a.iterator(); _elt.hasNext();) {
        Object elt = _elt.next();
        if (!set.contains(elt))
          dif.add(elt);
      }
    }
    return dif;
  }

  /**
   * Compute the sum (a + b) as a new collection. Elements of <code>a</code>
   * already present in <code>b</code> are not added again.
   */
  public static Collection sum(Collection a, Collection b) {
    final int a_size = a.size();
    final int b_size = b.size();
    // Empty inputs return a plain copy of the other side, duplicates included. Both sides under 4
    // give a list from mode1 (a=3,b=3); any larger side gives a HashSet from mode2 (a=4,b=1).
    if (a_size == 0)
      return new ArrayList(b);
    else if (b_size == 0)
      return new ArrayList(a);
    else if (a_size < 4 && b_size < 4)
      return sum_mode1(a, b);
    else
      return sum_mode2(a, b);
  }

  /**
   * Builds a list that starts with all of b and then appends the elements of a not equal to any
   * element of b; for a=[1,2], b=[2,3] the result is [2,3,1]. Duplicates already inside b, or
   * inside a but absent from b, are kept.
   */
  private static Collection sum_mode1(Collection a, Collection b) {
    ArrayList sum = new ArrayList(a.size() + b.size());
    sum.addAll(b);
    Object[] _b = b.toArray();
    next_elt: for (Iterator _elt = a.iterator(); _elt.hasNext();) {
      Object elt = _elt.next();
      if (elt == null) {
        for (int i = 0; i < _b.length; i++)
          if (_b[i] == null)
            continue next_elt;
      } else {
        for (int i = 0; i < _b.length; i++)
          if (elt.equals(_b[i]))
            continue next_elt;
      }
      sum.add(elt);
    }
    return sum;
  }

  private static Collection sum_mode2(Collection a, Collection b) {
    // A HashSet drops every duplicate, within each side as well as across them, and the result has
    // no defined order.
    HashSet sum = new HashSet(a);
    sum.addAll(b);
    return sum;
  }

  /**
   * Create a <code>UnionCollection</code>. The collection holds a union of all
   * elements present in <code>a</code> and <code>b</code>.
   *
   * @see CollectionUtils#sum
   */
  public static Collection union(Collection a, Collection b) {
    // Returns a view, not a copy, and it does not remove duplicates: an element present in both a
    // and b is counted in size and returned twice by the iterator.
    return new UnionCollection(a, b);
  }

  /**
   * Read-only apart from the iterator's remove; add is inherited from AbstractCollection, which
   * throws UnsupportedOperationException.
   */
  private static final class UnionCollection extends AbstractCollection {
    final Collection a, b;

    public UnionCollection(Collection a, Collection b) {
      this.a = a;
      this.b = b;
    }

    public int size() {
      return a.size() + b.size();
    }

    public Iterator iterator() {
      return new Iterator() {
        Iterator _a = a.iterator();
        Iterator _b = b.iterator();
        // Iteration starts on a's iterator and switches to b's exactly once; next calls hasNext
        // first so the switch also happens when a caller never calls hasNext.
        Iterator iter = _a;

        public boolean hasNext() {
          if (iter.hasNext())
            return true;
          else if (iter == _a) {
            // After this assignment iter is no longer _a, so later calls past the end of b take
            // the false branch.
            iter = _b;
            return iter.hasNext();
          } else
            return false;
        }

        public Object next() {
          if (hasNext())
            return iter.next();
          else
            throw new NoSuchElementException();
        }

        public void remove() {
          // Removal is delegated to whichever backing iterator is currently active, so it removes
          // from a or b directly.
          iter.remove();
        }
      };
    }
  }

  /**
   * Create a <code>UnionList</code>. The list holds a union of all elements
   * present in <code>a</code> and <code>b</code>.
   *
   * @see CollectionUtils#sum(Collection,Collection)
   * @see torn.util.CollectionUtils#union(Collection,Collection)
   */
  public static List unionList(List a, List b) {
    return new UnionList(a, b);
  }

  /**
   * Indexes 0 to a.size()-1 map to a and the rest to b shifted by a.size(); with a of size 3,
   * index 4 reads b.get(1). Mutators inherited from AbstractList throw
   * UnsupportedOperationException.
   */
  private static final class UnionList extends AbstractList {
    final List a, b;

    public UnionList(List a, List b) {
      this.a = a;
      this.b = b;
    }

    public int size() {
      return a.size() + b.size();
    }

    public Object get(int index) {
      // a's size is read on every call, so adding to or removing from a shifts which index reaches
      // each element of b.
      final int size = a.size();
      if (index < size)
        return a.get(index);
      else
        return b.get(index - size);
    }

    public Iterator iterator() {
      // Same chained iteration as UnionCollection, walking a then b through their own iterators
      // rather than through get.
      return new Iterator() {
        Iterator _a = a.iterator();
        Iterator _b = b.iterator();
        Iterator iter = _a;

        public boolean hasNext() {
          if (iter.hasNext())
            return true;
          else if (iter == _a) {
            iter = _b;
            return iter.hasNext();
          } else
            return false;
        }

        public Object next() {
          if (hasNext())
            return iter.next();
          else
            throw new NoSuchElementException();
        }

        public void remove() {
          iter.remove();
        }
      };
    }
  }

  public static List singleton(Object o) {
    return new SingletonList(o);
  }

  /**
   * Fixed one-element list: size is always 1 and the mutators inherited from AbstractList throw
   * UnsupportedOperationException.
   */
  private static final class SingletonList extends AbstractList {
    final Object object;

    public SingletonList(Object object) {
      this.object = object;
    }

    public int size() {
      return 1;
    }

    public Iterator iterator() {
      return new Iterator() {
        // One-shot flag: cleared by the first next, after which next throws
        // NoSuchElementException.
        boolean hasNext = true;

        public boolean hasNext() {
          return hasNext;
        }

        public Object next() {
          if (hasNext) {
            hasNext = false;
            return object;
          } else {
            throw new NoSuchElementException();
          }
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    public boolean contains(Object o) {
      // Uses the null-safe eq, so a singleton of null contains null.
      return eq(object, o);
    }

    public Object get(int index) {
      // Any index other than 0 is rejected, matching the constant size of 1.
      if (index != 0)
        throw new IndexOutOfBoundsException("index = " + index + ", size = "+ 1);
      return object;
    }
  }

  public static boolean contains(Object[] array, Object o) {
    // Same matching rule as indexOf, including a null o matching a null slot.
    return indexOf(array, o) != -1;
  }

  /**
   * Returns the first index whose element equals o, with a null o matched by identity against null
   * slots, or -1 when there is none; for [x,y,x] and x it returns 0.
   */
  public static int indexOf(Object[] array, Object o) {
    if (o == null) {
      for (int i = 0, n = array.length; i < n; i++)
        if (array[i] == null)
          return i;
    } else {
      for (int i = 0, n = array.length; i < n; i++)
        if (o.equals(array[i]))
          return i;
    }
    return -1;
  }

  /**
   * Scans from the end, so for [x,y,x] and x it returns 2 instead of 0.
   */
  public static int lastIndexOf(Object[] array, Object o) {
    if (o == null) {
      for (int i = array.length - 1; i >= 0; i--)
        if (array[i] == null)
          return i;
    } else {
      for (int i = array.length - 1; i >= 0; i--)
        if (o.equals(array[i]))
          return i;
    }
    return -1;
  }

  public static Collection createMappedCollection(Collection collection,
                                                  Function function) {
    // Views created without the modifiable flag reject every mutator.
    return createMappedCollection(collection, function, false);
  }

  public static List createMappedList(List list, Function function) {
    return createMappedList(list, function, false);
  }

  public static Collection createMappedCollection(Collection collection,
                                                  Function function,
                                                  boolean modifiable) {
    // A null collection yields null rather than a view, so callers must check the result.
    if (collection == null)
      return null;
    else
      return new MappedCollection(collection, function, modifiable);
  }

  public static List createMappedList(List list,
                                      Function function,
                                      boolean modifiable) {
    if (list == null)
      return null;
    else
      return new MappedList(list, function, modifiable);
  }

  /**
   * Each element passes through function on every next, so mapped values are computed again on
   * each traversal and never cached. Mutators, when allowed, hand raw objects to the backing
   * collection: add stores obj as given and later iteration returns function(obj); remove and the
   * bulk methods match against unmapped backing elements.
   */
  private static final class MappedCollection extends AbstractCollection {
    final Collection collection;
    final Function function;
    final boolean modifiable;

    public MappedCollection(Collection collection,
                            Function function,
                            boolean modifiable) {
      this.collection = collection;
      this.function = function;
      this.modifiable = modifiable;
    }

    public int size() {
      return collection.size();
    }

    public Iterator iterator() {
      return new Iterator() {
        final Iterator iter = collection.iterator();

        public boolean hasNext() {
          return iter.hasNext();
        }

        public Object next() {
          // Mapping happens here, after the backing iterator advances, so hasNext needs no call to
          // the function.
          return function.invoke(iter.next());
        }

        public void remove() {
          // Removal goes straight to the backing iterator, dropping the unmapped element behind
          // the value last returned.
          if (modifiable)
            iter.remove();
          else
            throw new UnsupportedOperationException();
        }
      };
    }

    public boolean add(Object obj) {
      if (modifiable)
        return collection.add(obj);
      else
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object obj) {
      if (modifiable)
        return collection.remove(obj);
      else
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c) {
      if (modifiable)
        return collection.addAll(c);
      else
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection c) {
      if (modifiable)
        return collection.removeAll(c);
      else
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c) {
      if (modifiable)
        return collection.retainAll(c);
      else
        throw new UnsupportedOperationException();
    }
  }

  /**
   * List form of MappedCollection: get and iteration map on read, while set, add and the bulk
   * methods pass raw objects to the backing list. set returns the unmapped previous value from
   * list.set.
   */
  private static final class MappedList extends AbstractList {
    final List list;
    final Function function;
    final boolean modifiable;

    public MappedList(List list, Function function, boolean modifiable) {
      this.list = list;
      this.function = function;
      this.modifiable = modifiable;
    }

    public int size() {
      return list.size();
    }

    public Iterator iterator() {
      return new Iterator() {
        final Iterator iter = list.iterator();

        public boolean hasNext() {
          return iter.hasNext();
        }

        public Object next() {
          return function.invoke(iter.next());
        }

        public void remove() {
          if (modifiable)
            iter.remove();
          else
            throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * The function runs on each get, so two reads of one index call it twice.
     */
    public Object get(int index) {
      return function.invoke(list.get(index));
    }

    public Object set(int index, Object obj) {
      if (modifiable)
        return list.set(index, obj);
      else
        throw new UnsupportedOperationException();
    }

    public boolean add(Object obj) {
      if (modifiable)
        return list.add(obj);
      else
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object obj) {
      if (modifiable)
        return list.remove(obj);
      else
        throw new UnsupportedOperationException();
    }

    public Object remove(int index) {
      if (modifiable)
        return function.invoke(list.remove(index));
      else
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c) {
      if (modifiable)
        return list.addAll(c);
      else
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection c) {
      if (modifiable)
        return list.removeAll(c);
      else
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection c) {
      if (modifiable)
        return list.retainAll(c);
      else
        throw new UnsupportedOperationException();
    }
  }

  public static Collection mapCollection(Collection collection,
                                         Function function) {
    // Eager mapping into a new ArrayList in iteration order; the result is a list even for a set
    // input, so equal mapped values stay as separate entries. Null in gives null out.
    if (collection == null)
      return null;

    final int n = collection.size();

    // An empty input yields a new empty ArrayList without calling the function.
    if (n == 0)
      return  new ArrayList();

    ArrayList mappedItems = new ArrayList(n);

    // n was read before the loop, and an ArrayList is walked by index in place of an iterator.
    if (collection instanceof ArrayList) {
      final ArrayList list = (ArrayList) collection;
      for (int i = 0; i < n; i++)
        mappedItems.add(function.invoke(list.get(i)));
    } else {
      for (Iterator _elt = collection.iterator(); _elt.hasNext();) {
        mappedItems.add(function.invoke(_elt.next()));
      }
    }

    return mappedItems;
  }

  public static List mapList(List collection, Function function) {
    // Same steps as mapCollection, restricted to List input and result.
    if (collection == null)
      return null;

    final int n = collection.size();

    if (n == 0)
      return  new ArrayList();

    ArrayList mappedItems = new ArrayList(n);

    if (collection instanceof ArrayList) {
      final ArrayList list = (ArrayList) collection;
      for (int i = 0; i < n; i++)
        mappedItems.add(function.invoke(list.get(i)));
    } else {
      for (Iterator _elt = collection.iterator(); _elt.hasNext();) {
        mappedItems.add(function.invoke(_elt.next()));
      }
    }

    return mappedItems;
  }

  /**
   * @return new array of same size with items mapped by function.
   */
  public static Object[] mapArray(Class aClass, Object[] array, Function function) {
    if (array == null)
      return null;

    int n = array.length;
    // Array.newInstance builds an array whose component type is aClass; aClass must be a reference
    // type for the cast to Object[] to succeed, and a result that is not an instance of aClass
    // throws ArrayStoreException on store.
    Object[] mappedItems = (Object[]) Array.newInstance(aClass, n);
    for (int i = 0; i < n; i++)
      mappedItems[i] = function.invoke(array[i]);
    return mappedItems;
  }

  /**
   * Same as above, returns array of objects.
   */
  public static Object[] mapArray(Object[] array, Function function) {
    if (array == null)
      return null;

    int n = array.length;
    // The result is always a plain Object[], whatever the input array's runtime type.
    Object[] mappedItems = new Object[n];
    for (int i = 0; i < n; i++)
      mappedItems[i] = function.invoke(array[i]);
    return mappedItems;
  }

  /**
   * Retrieve an element from a collection that makes a predicate true.
   * The test of equality is the result of the predicate to be the
   * <code>Boolean.TRUE</code> value.
   */
  public static Object findThat(Collection collection, Function predicate) {

    // Returns the first element, in iteration or index order, whose predicate result is
    // Boolean.TRUE; null, false and non-Boolean results count as no match. A null return means
    // either no match or a matching null element.
    if (collection instanceof ArrayList) {
      final ArrayList list = (ArrayList) collection;
      final int n = list.size();
      for (int i = 0; i < n; i++) {
        final Object elt = list.get(i);
        // Calling equals on Boolean.TRUE keeps a null predicate result from throwing.
        if (Boolean.TRUE.equals(predicate.invoke(elt)))
          return elt;
      }
    } else {
      for (Iterator _elt = collection.iterator(); _elt.hasNext(); ) {
        Object elt = _elt.next();
        if (Boolean.TRUE.equals(predicate.invoke(elt)))
          return elt;
      }
    }

    return null;
  }

  /**
   * @see #findThat(Collection,Function)
   */
  public static Object findThat(Object[] array, Function predicate) {
    // Same rule as the collection version, scanning from index 0.
    for (int i = 0; i < array.length; i++) {
      final Object elt = array[i];
      if (Boolean.TRUE.equals(predicate.invoke(elt)))
        return elt;
    }
    return null;
  }

  public static void forEach(Collection collection, Function function) {
    // The function is called only for its side effects; its results are discarded.
    if (collection instanceof ArrayList) {
      final ArrayList list = (ArrayList) collection;
      int n = list.size();
      for (int i = 0; i < n; i++)
        function.invoke(list.get(i));
    } else {
      for (Iterator _elt = collection.iterator(); _elt.hasNext();) {
        function.invoke(_elt.next());
      }
    }
  }

  public static void forEach(Object[] array, Function function) {
    for (int i = 0; i < array.length; i++)
      function.invoke(array[i]);
  }

  /**
   * Join two arrays.
   */
  public static Object[] join(Object[] array0, Object[] array1) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    // The result holds array0 then array1; for lengths 2 and 3 it has length 5 and array1 starts
    // at offset 2.
    final int n = n0 + n1;
    final Object[] array = new Object[n];
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    return array;
  }

  /**
   * Join two arrays of specified type.
   */
  public static Object[] join(Class aClass,
                              Object[] array0, Object[] array1) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    final int n = n0 + n1;
    // System.arraycopy throws ArrayStoreException if an element is not assignable to aClass.
    final Object[] array = (Object[]) Array.newInstance(aClass, n);
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    return array;
  }

  /**
   * Join three arrays.
   */
  public static Object[] join(Object[] array0, Object[] array1, Object[] array2) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    final int n2 = array2.length;
    final int n = n0 + n1 + n2;
    final Object[] array = new Object[n];
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    // The third array starts after both earlier ones, at offset n0+n1.
    System.arraycopy(array2, 0, array, n0+n1, n2);
    return array;
  }

  /**
   * Join three arrays of specified type.
   */
  public static Object[] join(Class aClass,
                              Object[] array0, Object[] array1, Object[] array2) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    final int n2 = array2.length;
    final int n = n0 + n1 + n2;
    final Object[] array = (Object[]) Array.newInstance(aClass, n);
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    System.arraycopy(array2, 0, array, n0+n1, n2);
    return array;
  }

  /**
   * Join four arrays.
   */
  public static Object[] join(Object[] array0, Object[] array1, Object[] array2, Object[] array3) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    final int n2 = array2.length;
    final int n3 = array3.length;
    final int n = n0 + n1 + n2 + n3;
    final Object[] array = new Object[n];
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    System.arraycopy(array2, 0, array, n0+n1, n2);
    // Each source lands at the sum of the lengths before it, so order is array0, array1, array2,
    // array3.
    System.arraycopy(array3, 0, array, n0+n1+n2, n3);
    return array;
  }

  /**
   * Join four arrays of specified type.
   */
  public static Object[] join(Class aClass,
                              Object[] array0, Object[] array1, Object[] array2, Object[] array3) {
    final int n0 = array0.length;
    final int n1 = array1.length;
    final int n2 = array2.length;
    final int n3 = array3.length;
    final int n = n0 + n1 + n2 + n3;
    // Typed four-way concatenation with the same offsets as above, into an array of component type
    // aClass.
    final Object[] array = (Object[]) Array.newInstance(aClass, n);
    System.arraycopy(array0, 0, array, 0, n0);
    System.arraycopy(array1, 0, array, n0, n1);
    System.arraycopy(array2, 0, array, n0+n1, n2);
    System.arraycopy(array3, 0, array, n0+n1+n2, n3);
    return array;
  }

  /**
   * Compare two collections.
   *
   * @param a any collection (or null)
   * @param b any collection (or null)
   *
   * @return true if <code>a</code> and <code>b</code> hold the same elements
   */
  public static boolean compare(Collection a, Collection b) {
    // Null counts as an empty collection, and after the identity shortcut the test is mutual
    // containsAll, which ignores order and counts: [x,x,y] and [x,y] compare as true.
    if (a == b)
      return true;
    else if (a == null)
      return b == null || b.isEmpty();
    else if (b == null)
      return a.isEmpty();
    else
      return a.containsAll(b) && b.containsAll(a);
  }

  /**
   * Create an immutable <code>java.util.List</code> view from specified array.
   */
  public static List asUnmodifiableList(Object[] array) {
    // Wraps the array without copying, so later writes to the array show through the list.
    return new UArrayList(array);
  }

  /**
   * An immutable <code>java.util.List</code> view from array.
   */
  private static final class UArrayList extends AbstractList {

    /**
     * Backing array, never null because the constructor rejects null.
     */
    final Object[] a;

    UArrayList (Object[] a) {
      if (a == null)
        throw new NullPointerException();
      this.a = a;
    }

    public int size() {
      return a.length;
    }

    public Object[] toArray() {
      // Returns a clone so writes to the returned array cannot reach the backing array.
      return (Object[]) a.clone();
    }

    public Object get(int index) {
      // An index out of range throws ArrayIndexOutOfBoundsException from the array access itself.
      return a[index];
    }

    public Object set(int index, Object element) {
      // Writes are refused here, and add and remove inherited from AbstractList throw as well, so
      // the list cannot change through its own methods.
      throw new UnsupportedOperationException();
    }

    public int indexOf(Object o) {
      // Searches the array directly with the same null rule as the static indexOf.
      if (o==null) {
        for (int i=0; i<a.length; i++)
          if (a[i]==null)
            return i;
      } else {
        for (int i=0; i<a.length; i++)
          if (o.equals(a[i]))
            return i;
      }
      return -1;
    }

    public boolean contains(Object o) {
      return indexOf(o) != -1;
    }
  }

  public static Object[] toArray(Collection collection, Class aClass) {
    // The presized array of type aClass lets the collection fill it in place, so the result has
    // component type aClass rather than Object.
    return collection.toArray((Object[]) Array.newInstance(aClass, collection.size()));
  }

}
