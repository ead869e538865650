package torn.omea.framework.queries;

import java.util.Date;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

/**
 * Fits objects whose date attribute is after (or, if it can be equal, at) the date of the right function.
 */
public class AfterDate extends AttributeCompare
{
	static final long serialVersionUID = 5528731540279648395L;

	private final boolean canBeEqual;

	public AfterDate(Attribute left, OmeaFunctionModel right, boolean canBeEqual)
	{
		super(left, right);
		this.canBeEqual = canBeEqual;
	}

	public boolean canBeEqual()
	{
		return canBeEqual;
	}

	protected boolean fitsGeneric(Object v1, Object v2)
	{
		if (v1 == null || v2 == null)
			return false;
		long t1 = ((Date) v1).getTime(), t2 = ((Date) v2).getTime();
		return canBeEqual ? t1 >= t2 : t1 > t2;
	}
}
