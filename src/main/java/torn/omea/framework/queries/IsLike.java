/*
 * Decides whether a string-valued expression, evaluated for an object, matches a template in which
 * '%' stands for any run of characters and '_' for any single character, with or without regard to
 * case. Each of the four fits variants fetches the expression's value (cached or computed, with or
 * without a tracer) and passes it to one private recursive matcher. A null value never matches.
 * The cached variants treat an object that does not exist as not matching, while the computing
 * variants let that exception propagate.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public class IsLike
    implements Query, Serializable
{
  static final long serialVersionUID = 5035427524652311508L;

  private final OmeaFunctionModel exp;
  private final String      template;
  /**
   * When false, the template keeps its original case; each character pair is lowercased only when
   * it is compared.
   */
  private final boolean     caseSensitive;

  public OmeaFunctionModel getExp()      { return exp; }
  public boolean            isCaseSensitive() { return caseSensitive; }
  public String             getTemplate(){ return template; }

  public IsLike(final OmeaFunctionModel exp,
		            final String      template,
		            final boolean     caseSensitive)
  {
    this.exp           = exp;
    this.template      = template;
    this.caseSensitive = caseSensitive;

    // The String casts in the fits methods rely on this, but the check runs only when assertions
    // are enabled.
    assert exp.getResultClass()==String.class;
  }

  public OmeaPool getPool()
  {
    return exp.getPool();
  }

  public boolean fitsCached(final OmeaContext      context,
 			                      final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    // An object that does not exist counts as no match; OmeaObjectUnavailableException is not
    // caught and still reaches the caller.
    try
    {
      return isLike( (String)
                     exp.getCachedResult(context, id),
                     template,
                     caseSensitive );
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }
  }

  public boolean fits(final OmeaContext context,
		                  final OmeaObjectId id)
    throws OmeaException
  {
    // Nothing is caught here, so a missing object surfaces as an exception instead of false.
    return isLike( (String)
                   exp.getResult(context, id),
                   template,
                   caseSensitive );
  }

  public boolean fitsCached(final OmeaContext      context,
 			                      final OmeaObjectId id,
                            final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    try
    {
      return isLike( (String)
                     exp.getCachedResult(context, id, tracer),
                     template,
                     caseSensitive );
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }
  }

  public boolean fits(final OmeaContext      context,
		                  final OmeaObjectId id,
                      final AccessionTracer     tracer)
    throws OmeaException
  {
    return isLike( (String)
                   exp.getResult(context, id, tracer),
                   template,
                   caseSensitive );
  }

  /**
   * Matches the text against a LIKE-style template, where '%' stands for
   * any run of characters and '_' for any single character.
   */
  private static boolean isLike(final String  text,
			                          final String  template,
			                          final boolean caseSensitive)
  {
    // A null value fails even the template "%"; the flag is inverted because the matcher takes
    // ignoreCase.
    return text!=null && isLike(text, 0, template, 0, !caseSensitive);
  }

  /**
   * Returns whether the string from pos_string to its end matches the template from pos_template
   * to its end; both positions are local copies that advance as characters are consumed.
   */
  private static boolean isLike(final String  string,
			                          int         pos_string,
			                          final String  template,
			                          int         pos_template,
			                          final boolean ignoreCase)
  {
    final int lng_string   = string.length();
    final int lng_template = template.length();

    // An exhausted template matches only an exhausted string.
    if ( pos_template==lng_template )
      return pos_string==lng_string;

    while ( pos_template < lng_template && pos_string < lng_string )
    {
      char c_template = template.charAt(pos_template);

      switch ( c_template )
      {
        case '%':
        {
          // A trailing '%' matches whatever is left, including nothing.
          if ( ++pos_template == lng_template )
            return true;

          c_template = template.charAt(pos_template);
 	        // When the character after '%' is a literal, no match can start where the string
 	        // differs from it, so those positions are skipped before recursing.
 	        final boolean fast_fwd = c_template!='_' && c_template!='%';

 	        while ( pos_string < lng_string )
	        {
	          if ( fast_fwd )
		          if ( ignoreCase )
		          {
		            while ( pos_string < lng_string &&
			              Character.toLowerCase(string.charAt(pos_string))!=
			              Character.toLowerCase(c_template) )
  		          {
		              ++pos_string;
		            }
		          }
		          else
		          {
		            while ( pos_string < lng_string &&
			              string.charAt(pos_string)!=c_template )
		            {
		              ++pos_string;
		            }
		          }

	          // Tries letting '%' absorb everything up to pos_string; on failure it absorbs one
	          // more character. Example: "Hello" with "h%o" and ignoreCase true skips from index 1
	          // to index 4, then matches 'o' and both ends.
	          if ( isLike(string, pos_string, template, pos_template, ignoreCase) )
		          return true;

	          ++pos_string;
	        }

          // Every candidate split failed.
          return false;
        }

        // '_' consumes exactly one character; the loop condition guarantees the string has one.
        case '_':
          break;

        default:
  	      if ( ignoreCase )
	        {
            if ( Character.toLowerCase(c_template) !=
			            Character.toLowerCase(string.charAt(pos_string)) )
  		        return false;
	        }
	        else if ( c_template != string.charAt(pos_string) )
	          return false;

      }

      ++pos_template;
      ++pos_string;
    }

    // The loop stopped because one side ran out; e.g. "abc" against "ab" leaves string characters
    // and fails.
    if ( lng_template==pos_template )
      return lng_string==pos_string;
    else
    {
      // The string is used up, so only '%' characters can remain: "ab" against "ab%%" is true,
      // against "ab_" false.
      while ( pos_template < lng_template )
        if ( template.charAt(pos_template++) != '%' )
          return false;

      return true;
    }
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
