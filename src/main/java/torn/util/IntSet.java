package torn.util;

import java.util.Arrays;

/**
 * A capacity-extensible set of integers.
 */
public final class IntSet implements Cloneable
{

  /** An empty set. */
  private static final int[] emptySet = new int[0];

  /** The storage array. */
  private int[] set;

  /** Number of elements in the set. */
  private int count = 0;

  /** Storage array is sorted. */
  private boolean sorted = false;

  public IntSet()
  {
    set = emptySet;
  }

  /**
   * Creates an empty set with initial capacity.
   */
  public IntSet(int capacity) { set = new int[capacity]; }

  public boolean isEmpty()
  {
    return count == 0;
  }


  public void remove(int o)
  {
    int pos = indexOf(o);
    if (pos >= 0)
    {
      count--;
      for (int i=pos; i<count; i++)
        set[i] = set[i+1];
    }
  }

  public void add(int i)
  {
    if (indexOf_nosort(i) < 0)
    {
      if (set.length < count + 1)
        ensureCapacity(count + 1);
      set[count++] = i;
      sorted = false;
    }
  }

  private int indexOf_nosort(int o)
  {
    for (int i=0; i<count; i++)
      if (set[i] == o) return i;
    return -1;
  }

  public void ensureCapacity(int neededCapacity)
  {
    if (neededCapacity < set.length) return;

    int newCapacity = set.length * 3 / 2 + 1;
    if (newCapacity < neededCapacity) newCapacity = neededCapacity;
    int[] newSet = new int[newCapacity];
    System.arraycopy(set, 0, newSet, 0, count);
    set = newSet;
  }

  public void clear()
  {
    count = 0;
  }

  public int size()
  {
    return count;
  }

  private int indexOf(int key)
  {
    // small sets are searched linearly, larger ones are sorted and binary searched
    if (count < 8 /* a hack threshold */)
    {
      for (int i=0; i<count; i++)
        if (set[i] == key) return i;
      return -1;
    }
    else
    {
      if (! sorted)
      {
        Arrays.sort(set, 0, count);
        sorted = true;
      }

      int low = 0;
      int high = count - 1;

      while (low <= high)
      {
        int mid = (low + high) / 2;
        int midVal = set[mid];
        if (midVal < key)
          low = mid + 1;
        else if (midVal > key)
          high = mid - 1;
        else // key found
          return mid;
      }
      return -1;  // key not found
    }
  }


  /**
   * Returns <code>true</code>, if a given value can be found in the set.
   * @param   key the value to find
   * @return              <code>true</code>, if the value can be found in the set
   */
  public boolean contains(int key)
  {
    return indexOf(key) >= 0;
  }

  public int[] toArray()
  {
    final int[] asArray = new int[count];
    System.arraycopy(set, 0, asArray, 0, count);
    return asArray;
  }

  public int[] toArray(int[] array)
  {
    if (count <= array.length)
    {
      System.arraycopy(set, 0, array, 0, count);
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
      buf.append(set[i]);
    }
    buf.append(']');
    return buf.toString();
  }

  /**
   * Returns a clone of the set.
   */
  public Object clone()
  {
    try
    {
      IntSet clone = (IntSet) super.clone();
      clone.set = (int[]) set.clone();
      return clone;
    }
    catch (CloneNotSupportedException neverHappens)
    {
      throw new InternalError(); // just to keep the compiler happy
    }
  }
  
}
