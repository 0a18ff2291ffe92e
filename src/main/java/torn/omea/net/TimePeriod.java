/*
 * Holds a duration in milliseconds, as getMiliseconds returns the count unchanged; zero means no
 * limit.
 */
package torn.omea.net;

public class TimePeriod {

  private final int count;

  public TimePeriod()
  {
    this(0); // 0 means no time limitation
  }

  public TimePeriod(final int count)
    {
      this.count = count;
    }

  public boolean isEmpty()
  {
    return count == 0;
  }

  public int getCount() {
    return count;
  }

  public long getMiliseconds()
    {
      return count;
    }

  /**
   * Integer division truncates: 1999 gives 1.
   */
  public long getSeconds()
    {
      return count / 1000;
    }
}
