/*
 * Query that holds when the left attribute's date falls on a later calendar day than the right
 * expression's date, or on the same day when orEqual is set. AttributeCompare evaluates both sides
 * and passes them to fitsGeneric.
 */
package torn.omea.framework.queries;

import java.util.Calendar;
import java.util.Date;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

public class AfterDate
    extends AttributeCompare
{
  private final boolean orEqual;

  public boolean canBeEqual() { return orEqual; }

  public AfterDate(final Attribute    left,
                   final OmeaFunctionModel right,
                   final boolean      orEqual)
  {
    super(left, right);
    this.orEqual = orEqual;
  }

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

      // The year decides first, then the day of year. Time of day is ignored, so two times on one
      // day reach the last branch and yield orEqual.
      if ( yr_2 < yr_1 )
        return true;
      else if ( yr_2 > yr_1 )
        return false;
      else if ( dy_2 < dy_1 )
        return true;
      else
        return orEqual && dy_2==dy_1;
    }
  }

  private static final long serialVersionUID = -112020667189414694L;
}
