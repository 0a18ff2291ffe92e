package torn.util;

/**
 * A set of disjoint intervals.
 */
public class IntervalSet implements Cloneable
{
  /**
   * Current number of intervals.
   */
  private int count;

  /**
   * Capacity in intervals. Since data grows in pairs, this only
   * keeps one of double values.
   */
  private int capacity;

  /**
   * Data storage in pairs (a, b) so that data[2*i] is the begin point
   * and data[2*i+1] - end point of interval #i.
   */
  private int[] data = EMPTY;

  private static final int[] EMPTY = new int[0];

  private void removeIntervalAt(int position)
  {
    if (count - position - 1 > 0)
      System.arraycopy(data, (position + 1) * 2, data, position * 2, (count - position - 1) * 2);
    count--;
  }

  private void insertIntervalAt(int position, int begin, int end)
  {
    if (count + 1 > capacity)
    {
      int newCapacity = Math.max(2, 2 * capacity); // capacity starts at 0
      int[] newData = new int[2 * newCapacity];
      if (position > 0)
        System.arraycopy(data, 0, newData, 0, position * 2);
      if (count > position)
        System.arraycopy(data, position * 2, newData, (position + 1) * 2, (count - position) * 2);
      data = newData;
      capacity = newCapacity;
    }
    else
    {
      if (count > position)
        System.arraycopy(data, position * 2, data, (position + 1) * 2, (count - position) * 2);
    }
    data[position * 2] = begin;
    data[position * 2 + 1] = end;
    count++;
  }

  /**
   * Removes an interval from me.
   * @param begin begin (included to the interval's set) of the interval
   * @param end end (included) of the interval. <tt>(end >= begin)</tt>
   */
  public void removeInterval(int begin, int end)
  {
    if (end < begin)
      throw new IllegalArgumentException("end < begin");

    for (int i=0; i<count; i++)
    {
      int i_begin = data[2 * i], i_end;
      if (i_begin > end) break;
      i_end = data[2 * i + 1];
      if (begin > i_end || end < i_begin) continue; // no intersection
      // 3 cases: complete overlap, begin overlap, inner overlap
      if (begin <= i_begin && end >= i_end)
      {
        removeIntervalAt(i);
        i--;
      }
      else if (begin <= i_begin)
      {
        // intersection: cut off beginning
        data[2 * i] = end + 1;
      }
      else if (end < i_end)
      {
        data[2 * i + 1] = begin - 1;
        insertIntervalAt(i + 1, end + 1, i_end);
        return;
      }
      else
      {
        // intersection: cut off end
        data[2 * i + 1] = begin - 1;
      }
    }
  }


  /**
   * Adds an interval to me, merging it with overlapping or adjacent intervals.
   * @param begin begin (included to the interval's set) of the interval
   * @param end end (included) of the interval. <tt>(end >= begin)</tt>
   */
  public void includeInterval(int begin, int end)
  {
    if (end < begin)
      throw new IllegalArgumentException("end < begin");

    for (int i=0; i<count; i++)
    {
      int i_begin = data[2 * i], i_end;
      // see if we reached a position, where the new interval can be inserted
      if (end < i_begin - 1)
      {
        insertIntervalAt(i, begin, end);
        return;
      }
      i_end = data[2 * i + 1];
      // see if the current interval can be merged with the new one
      if (begin <= i_end + 1)
      {
        // merge with current interval
        int join_begin = Math.min(i_begin, begin);
        int join_end = Math.max(i_end, end);

        // check following intervals starting with (i+1),
        // as long as the intervals can be merged with current result
        while (i + 1 < count)
        {
          int next_begin = data[2*(i+1)]
            , next_end = data[2*(i+1)+1];

          if (join_end < next_begin - 1)
            break;
          else
          {
            join_end = Math.max(join_end, next_end);
            removeIntervalAt(i + 1);
          }
        }
        data[2 * i] = join_begin;
        data[2 * i + 1] = join_end;
        return;
      }
    }
    // the new interval was not placed to any of existing positions - all intervals are less than begin
    insertIntervalAt(count, begin, end);
  }

  /**
   * Query set for a point.
   */
  public boolean containsPoint(int point)
  {
    for (int i=0; i<count; i++)
    {
      int i_begin = data[2 * i];
      int i_end = data[2 * i + 1];
      if (point >= i_begin && point <= i_end)
        return true;
      if (i_end > point)
        break;
    }
    return false;
  }

  /**
   * Query set for at least one interval intersecting the specified range.
   * @param begin begin coord of the queried interval
   * @param end end coord of the queried interval. <tt>(end >= begin)</tt>
   */
  public boolean intersectsInterval(int begin, int end)
  {
    if (end < begin)
      throw new IllegalArgumentException("end < begin");

    for (int i=0; i<count; i++)
    {
      int i_begin = data[2 * i];
      int i_end = data[2 * i + 1];
      if (begin <= i_end && end >= i_begin)
        return true;
      if (i_end > end)
        break;
    }
    return false;
  }

  /**
   * Query set for an interval which completely contains
   * the specified interval.
   * @param begin begin coord of the queried interval
   * @param end end coord of the queried interval. <tt>(end >= begin)</tt>
   * @return true, if the specified interval is contained within
   *   one of the set intervals
   */
  public boolean containsInterval(int begin, int end)
  {
    if (end < begin)
      throw new IllegalArgumentException("end < begin");

    for (int i=0; i<count; i++)
    {
      int i_begin = data[2 * i];
      int i_end = data[2 * i + 1];
      if (begin >= i_begin && end <= i_end)
        return true;
      if (i_end > end)
        break;
    }
    return false;
  }

  public void includeIntervals(IntervalSet intervalSet)
  {
    if (count == 0)
    {
      count = intervalSet.count;
      capacity = intervalSet.capacity;
      this.data = intervalSet.data == EMPTY
        ? EMPTY
        : (int[]) intervalSet.data.clone();
    }
    else
    {
      for (int i=0; i<intervalSet.count; i++)
        includeInterval(intervalSet.data[2 * i], intervalSet.data[2 * i + 1]);
    }
  }

  public void removeIntervals(IntervalSet intervalSet)
  {
    for (int i=0; i<intervalSet.count; i++)
      removeInterval(intervalSet.data[2 * i], intervalSet.data[2 * i + 1]);
  }

  public boolean isEmpty() { return count == 0; }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    for (int i=0; i<count; i++)
    {
      if (i > 0) buf.append("; ");
      int i_begin = data[2 * i];
      int i_end = data[2 * i + 1];
      buf.append("(").append(i_begin).append(", ").append(i_end).append(")");
    }
    buf.append(']');
    return buf.toString();
  }

  public Object clone()
  {
    try
    {
      IntervalSet clone = (IntervalSet) super.clone();
      if (data != EMPTY)
        clone.data = (int[]) data.clone();
      return clone;
    }
    catch (CloneNotSupportedException x)
    {
      throw new InternalError();
    }
  }
}
