package torn.omea.framework.queries;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

/**
 * Fits objects whose attribute equals the value of the right function (null equals nothing, as in SQL).
 */
public class IsEqual extends AttributeCompare
{
	static final long serialVersionUID = 3360839141531264723L;

	public IsEqual(Attribute left, OmeaFunctionModel right)
	{
		super(left, right);
	}

	protected boolean fitsGeneric(Object v1, Object v2)
	{
		return v1 != null && v1.equals(v2);
	}
}
