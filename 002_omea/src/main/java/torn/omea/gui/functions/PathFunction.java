/*
 * Builds a dotted path for an object by following the parent reference upward until it yields
 * null, putting each ancestor's attribute value in front of the text built so far.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;

/** The attribute of an object and of its parents, from the topmost down, joined by dots. */
public class PathFunction extends OmeaUIFunction {
    private final Reference parent;
    private final OmeaFunctionModel attribute;

    public PathFunction(OmeaIdFunction source, Reference parent, OmeaFunctionModel attribute) {
        super(source, String.class);
        this.parent = parent;
        this.attribute = attribute;
    }

    public Object getCachedResult(OmeaContext context, OmeaObjectId sourceObject, AccessionTracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        StringBuffer path = new StringBuffer();
        // Inserting at 0 reverses the upward walk. For C under B under A with attributes c, b and
        // a, the text goes "c", then "b.c", then "a.b.c". A dot follows each piece except the
        // first one added, so the path never ends in a dot.
        for (OmeaObjectId id = sourceObject; id != null; id = (OmeaObjectId) parent.getCachedResult(context, id, tracer))
            path.insert(0, path.length() > 0 ? attribute.getCachedResult(context, id, tracer) + "." : attribute.getCachedResult(context, id, tracer));
        return path.toString();
    }
}
