package torn.util;

import java.util.ArrayList;

/**
 * A container of <tt>Disposable</tt> objects.
 * Instances of other classes can be registered (<tt>add</tt> method) and
 * disposed all at once.
 */
public class Disposables
{

  /**
   * A list of objects to be disposed off.
   * <tt>null</tt>, if none objects were <tt>add</tt>ed yet.
   */
  private ArrayList list = null;

  /**
   * Add a new <tt>Disposable</tt> to be disposed with me.
   */
  public void add(Disposable disp)
  {
    assert disp != null;
    if (list == null)
    {
      list = new ArrayList(3);
    }
    list.add(disp);
  }

  /**
   * Remove an added Disposable object.
   */
  public void remove(Disposable disp)
  {
    assert disp != null;
    if (list != null)
      list.remove(disp);
  }

  /**
   * Dispose of all objects added to me.
   */
  public void disposeAll()
  {
    if (list != null)
    {
      for (int i=0, n=list.size(); i<n; i++)
      {
        Disposable disp = (Disposable) list.get(i);
        disp.dispose();
      }
      list = null;
    }
  }

}
