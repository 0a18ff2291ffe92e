/*
 * Stores ints in a growable array whose first count slots hold the elements, kept in insertion
 * order unless sort or addAt reorders them. add and addAt grow the array by half plus one when it
 * is full. Removal shifts the tail left with System.arraycopy and only lowers count, so the array
 * length stays the same. Lookups scan linearly, and clone copies the backing array so the two
 * lists do not share storage.
 */
package torn.util;

import java.util.Arrays;

/**
 * A capacity-extensible storage for integers.
 */
public final class IntList implements Cloneable
{

  /** An empty list. */
  private static final int[] emptyList = new int[0];

  /** The list. */
  private int[] list;

  /** Number of elements in list. */
  private int count = 0;

  public IntList()
  {
    // Every list built this way shares one zero-length array, and the first add or addAt replaces
    // it before anything is written.
    list = emptyList;
  }

  /**
   * Creates an empty list with initial capacity.
   */
  public IntList(int capacity) { list = new int[capacity]; }

  public boolean isEmpty()
  {
    return count == 0;
  }

  public int get(int index)
  {
    return list[index];
  }

  public void set(int index, int i)
  {
    list[index] = i;
  }

  /**
   * Removes the first occurrence of a value and returns its former index, or -1.
   */
  public int remove(int o)
  {
    for (int i=0; i<count; i++)
    {
      if (list[i] == o)
      {
        // Removing the one-element range [i, i] shifts every later element left by one.
        removeRange(i, i);
        return i;
      }
    }
    return -1;
  }

  public void add(int i)
  {
    if (list.length < count + 1)
      ensureCapacity(count + 1);
    list[count++] = i;
  }

  public void removeAt(int index)
  {
    removeRange(index, index);
  }

  /**
   * Removes elements from <tt>low</tt> to <tt>high</tt>, both inclusive.
   */
  public void removeRange(int low, int high)
  {
    // The elements after high number count - high - 1: with count 5, removing 1..2 moves the two
    // elements at 3 and 4 down to 1 and 2, then count drops to 3.
    if (count - high - 1 > 0)
    {
      System.arraycopy(list, high + 1, list, low, count - high - 1);
    }
    count -= high - low + 1;
  }

  public void addAt(int index, int o)
  {
    final int capacity = list.length;
    if (count + 1 > capacity)
    {
      // Grows like ensureCapacity, for example 10 to 16 or 0 to 1, but copies the head and tail
      // straight into their final places, so each element moves once.
      int newCapacity = capacity * 3 / 2 + 1;
      int[] newList = new int[newCapacity];
      if (index > 0) System.arraycopy(list, 0, newList, 0, index);
      if (count > index) System.arraycopy(list, index, newList, index + 1, count - index);
      list = newList;
    }
    else
    {
      // Shifts the tail right by one to open slot index, and arraycopy handles the overlapping
      // ranges.
      if (count > index)
        System.arraycopy(list, index, list, index + 1, count - index);
    }
    list[index] = o;
    count++;
  }

  public void ensureCapacity(int neededCapacity)
  {
    final int capacity = list.length;
    if (neededCapacity > capacity)
    {
      int newCapacity = capacity * 3 / 2 + 1;
      // The half-plus-one step can fall short, for example capacity 4 needing 20 gives 7, so the
      // requested size wins.
      if (newCapacity < neededCapacity) newCapacity = neededCapacity;
      int[] newList = new int[newCapacity];
      System.arraycopy(list, 0, newList, 0, count);
      list = newList;
    }
  }

  public void clear()
  {
    // The array is kept, so later adds reuse its capacity.
    count = 0;
  }

  public int size()
  {
    return count;
  }

  public int indexOf(int o)
  {
    for (int i=0; i<count; i++)
      if (list[i] == o) return i;
    return -1;
  }

  public boolean contains(int o)
  {
    return indexOf(o) != -1;
  }

  public int[] toArray()
  {
    int[] array = new int[count];
    System.arraycopy(list, 0, array, 0, count);
    return array;
  }

  public int[] toArray(int[] array)
  {
    // A caller array that is large enough is filled from index 0 and returned; otherwise a new
    // array of exact size is returned.
    if (count <= array.length)
    {
      System.arraycopy(list, 0, array, 0, count);
      return array;
    }
    else return toArray();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    for (int i=0; i<count; i++)
    {
      if (i > 0) buf.append(", ");
      buf.append(list[i]);
    }
    buf.append(']');
    return buf.toString();
  }

  public void sort()
  {
    if (count > 1)
    {
      // Only the live slots are sorted, and values past count are left alone.
      Arrays.sort(list, 0, count);
    }
  }

  /**
   * Returns a clone of the list.
   */
  public Object clone()
  {
    try
    {
      IntList clone = (IntList) super.clone();
      // Without this copy the clone would share the array, and set on one would show in the other.
      clone.list = (int[]) list.clone();
      return clone;
    }
    catch (CloneNotSupportedException neverHappens)
    {
      throw new InternalError(); // just to keep the compiler happy
    }
  }

}
