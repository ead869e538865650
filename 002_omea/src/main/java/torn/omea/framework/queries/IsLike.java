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

/**
 * LIKE-style match over the whole string: '%' matches any run of characters, including none, and
 * '_' matches exactly one character.
 */
public class IsLike implements Query, Serializable
{
	final static long serialVersionUID = 5035427524652311508L;

	public OmeaFunctionModel getExp()
	{
		return exp;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public String getTemplate()
	{
		return template;
	}

	private final OmeaFunctionModel exp;
	private final String template;
	private final boolean caseSensitive;

	public IsLike(OmeaFunctionModel exp, String template, boolean caseSensitive)
	{
		this.exp = exp;
		this.template = template;
		this.caseSensitive = caseSensitive;

		// Checked only when assertions are enabled; otherwise a non-String result fails at the
		// casts below.
		assert exp.getResultClass() == String.class;
	}

	public OmeaPool getPool()
	{
		return exp.getPool();
	}

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		String s;
		try
		{
			s = (String) exp.getCachedResult(c, id);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			// A missing object counts as a non-match here, while fits has no such catch.
			return false;
		}
		return isLike(s, template, caseSensitive);
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		String s = (String) exp.getResult(c, id);
		return isLike(s, template, caseSensitive);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		String s;
		try
		{
			s = (String) exp.getCachedResult(context, id, tracer);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			return false;
		}

		return isLike(s, template, caseSensitive);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		String s = (String) exp.getResult(context, id, tracer);
		return isLike(s, template, caseSensitive);
	}


	private static boolean isLike(String text, String template, boolean caseSensitive)
	{
		// A null value never matches, not even the template "%".
		return text != null && isLike(text, 0, template, 0, !caseSensitive);
	}

	/**
	 * Recursive matcher for the suffix of string from pos_string against the suffix of template
	 * from pos_template.
	 */
	private static boolean isLike(String string, int pos_string, String template, int pos_template, boolean ignoreCase)
	{
		int lng_string = string.length();
		int lng_template = template.length();

		if (pos_template == lng_template)
		{
			return pos_string == lng_string;
		}

		char c_template;

		while ((pos_template < lng_template) && (pos_string < lng_string))
		{
			c_template = template.charAt(pos_template);

			switch (c_template)
			{
			case '%':
				// jumping
				if (++pos_template == lng_template)
				{
					return true;
				}

				c_template = template.charAt(pos_template);

				// If the percent sign is followed by another wildcard - no fast forward is required
				boolean fast_fwd = c_template != '_' && c_template != '%';

				while (pos_string < lng_string)
				{
					if (fast_fwd)
					{
						if (ignoreCase)
						{
							while (pos_string < lng_string && Character.toLowerCase(string.charAt(pos_string)) != Character.toLowerCase(c_template))
							{
								pos_string++;
							}
						}
						else
						{
							while (pos_string < lng_string && string.charAt(pos_string) != c_template)
							{
								pos_string++;
							}
						}
					}

					// Tries the remaining template from this position; on failure the loop retries
					// at later positions.
					if (isLike(string, pos_string, template, pos_template, ignoreCase))
					{
						return true;
					}

					// Stepping past the rejected candidate stops the fast-forward from finding the
					// same position again and looping forever.
					++pos_string;
				}

				return false;
			case '_':
				// '_' consumes one character without comparing it.
				break;
			default:
				if (ignoreCase)
				{
					if (Character.toLowerCase(c_template) != Character.toLowerCase(string.charAt(pos_string)))
					{
						return false;
					}

				}
				else if (c_template != string.charAt(pos_string))
				{
					return false;
				}
			}

			++pos_template;
			++pos_string;
		}

		// Template is fully parsed
		if (lng_template == pos_template)
		{
			return lng_string == pos_string;
		}

		// String is fully parsed and data left in template can contain only % signs.
		while (pos_template < lng_template)
		{
			if (template.charAt(pos_template++) != '%')
			{
				return false;
			}
		}

		// There are just % signs at the end of the template.
		return true;
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}

}
