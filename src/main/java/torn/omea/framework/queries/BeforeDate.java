/*
 * Query that holds when the left attribute's date falls on an earlier calendar day than the right
 * expression's date, or on the same day when orEqual is set. It mirrors AfterDate with the roles
 * of the two dates swapped.
 */
package torn.omea.framework.queries;

import java.util.Calendar;
import java.util.Date;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

public class BeforeDate
    extends AttributeCompare
{
  private final boolean orEqual;

  public BeforeDate(final Attribute    left,
                    final OmeaFunctionModel right,
                    final boolean      orEqual)
  {
    super(left, right);
    this.orEqual = orEqual;
  }

  public boolean canBeEqual() { return orEqual; }

  protected boolean fitsGeneric(final Object a, final Object b)
  {
    // A missing left date never fits, while a missing right bound always does.
    if ( a == null )
      return false;
    else if ( b == null )
      return true;
    else
    {
      final Calendar cal = Calendar.getInstance();

      cal.setTime((Date) a);
      final int yr_1 = cal.get(Calendar.YEAR);
      final int dy_1 = cal.get(Calendar.DAY_OF_YEAR);

      cal.setTime((Date) b);
      final int yr_2 = cal.get(Calendar.YEAR);
      final int dy_2 = cal.get(Calendar.DAY_OF_YEAR);

      // Only the year and day of year are compared, so the hour does not matter.
      if ( yr_1 < yr_2 )
        return true;
      else if ( yr_1 > yr_2 )
        return false;
      else if ( dy_1 < dy_2 )
        return true;
      else
        return orEqual && dy_1 == dy_2;
    }
  }

  private static final long serialVersionUID = -112020667189414694L;
}
