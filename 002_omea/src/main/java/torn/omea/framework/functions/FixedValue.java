/*
 * A constant function: each evaluation returns the value given at construction, with no context
 * lookup, no tracer call and no update support.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

public class FixedValue implements OmeaFunctionModel, Serializable {
	static final long serialVersionUID = 207373228856242876L;

	private final Object value;

	public Object getValue() { return value; }

	public FixedValue(Object value) { this.value = value; }

	public String toString() {
		return value.toString();
	}

	/**
	 * Taken from the runtime class of the held value, so a FixedValue of 5 reports Integer rather
	 * than a declared type.
	 */
	public Class getResultClass() {
		return value.getClass();
	}

	public Object getCachedResult(OmeaContext context, OmeaObjectId id) {
		return value;
	}

	public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
		return value;
	}

	/**
	 * The tracer goes unused because no object is accessed.
	 */
	public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) {
		return value;
	}

	public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException {
		return value;
	}

	public boolean canBeUpdated() {
		return false;
	}

	public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
		throw new OmeaException("Following operation is not supported");
	}

	/**
	 * Not tied to any pool.
	 */
	public OmeaPool getPool() {
		return null;
	}
}
