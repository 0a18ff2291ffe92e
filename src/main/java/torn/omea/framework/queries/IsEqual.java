/*
 * Query that holds when the left attribute's value equals the right expression's value under
 * null-safe equals, with two nulls counting as equal.
 */
package torn.omea.framework.queries;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

public class IsEqual
    extends AttributeCompare
{
  public IsEqual(final Attribute    left,
		             final OmeaFunctionModel right)
  {
    super(left, right);
  }

  protected boolean fitsGeneric(final Object a,
			                          final Object b)
  {
    return a != null ? a.equals(b) : b == null;
  }

  private static final long serialVersionUID = 4820887404739967403L;
}
