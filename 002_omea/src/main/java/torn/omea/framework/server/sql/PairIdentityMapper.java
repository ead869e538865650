/*
 * Primary-key mapper for a table whose ids are pairs of two referenced objects. Reading, column
 * lists, values and column=value conditions are delegated to the left reference and then the right
 * one, and the results are rebuilt into a PairPool id or joined into SQL text. Equality and
 * membership conditions open each reference as a nested subquery on the builder, let the target
 * table's own key mapper write the comparison, then close the reference. Each open is matched by a
 * close in reverse order, and the alias that was active before is restored.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.util.Int;

class PairIdentityMapper implements SQLPrimaryKey 
{
	private final SQLReference left, right;
	private SQLTable sqlTable;
	
	public PairIdentityMapper(SQLTable sqlTable, SQLReference left, SQLReference right)
	{
		this.sqlTable = sqlTable;
		this.left = left;
		this.right = right;
	}
	
	public Object readValue(Object[] values, Int index)
	{
		// Left is read before right because both advance the shared index over the row values;
		// reading them in the other order would assign the columns to the wrong halves.
		return ((PairPool)sqlTable.getPool()).getObjectId(
				(OmeaObjectId)left.readValue(values, index),
				(OmeaObjectId)right.readValue(values, index));
	}

	public void aliasColumns(SQLQueryBuilder builder)
	{
		left.aliasColumns(builder);
		right.aliasColumns(builder);
	}

	public String columns()
	{
		return left.columns() + ", " + right.columns();
	}
	
	public String values(Object value, SQLTarget target, OmeaObjectId object)
	{
		PairPool.Id id = (PairPool.Id)value;
		return left.values(id.getLeft(), target, null) + ", " + right.values(id.getRight(), target, null);
	}
	
	public String columnsValues(Object value, SQLTarget target, OmeaObjectId object)
	{
		PairPool.Id id = (PairPool.Id)value;
		return SQLUtils.and(left.columnsValues(id.getLeft(), target, null), right.columnsValues(id.getRight(), target, null));		
	}
	
	public void isEqual(final SQLQueryBuilder builder, final String alias, OmeaObjectId id)
	{
		final PairPool.Id _id = (PairPool.Id)id;
		
		// Switching to the given alias makes both references open from the row being tested; the
		// alias that was active before is restored at the end.
		final String lastAlias = builder.switchAliasManually(alias);
		builder.append('(');
		isEqual_part(builder, _id, left);
		builder.append(") and (");
		isEqual_part(builder, _id, right);
		builder.append(')');
		builder.switchAliasManually(lastAlias);
	}

	private void isEqual_part(SQLQueryBuilder builder, PairPool.Id _id, SQLReference part)
	{
		part.openReference(builder);
		part.getTargetTable().getKeyMapper().isEqual(builder, builder.getCurrentAlias(),
				part == left ? _id.getLeft() : _id.getRight());		
		part.closeReference(builder);
	}

	public void isEqual(final SQLQueryBuilder builder, final String alias1, final String alias2)
	{
		final String start = builder.switchAliasManually(alias1);
		builder.append('(');
		isEqual_part(builder, alias2, left);
		builder.append(") and (");
		isEqual_part(builder, alias2, right);
		builder.append(')');
		builder.switchAliasManually(start);
	}
		
	private void isEqual_part(final SQLQueryBuilder builder, final String alias2, SQLReference part)
	{
		part.openReference(builder);
		// The second open starts from alias2's row, so the target key mapper compares the target
		// reached from alias1 (lastAlias) with the target reached from alias2 (the current alias).
		final String lastAlias = builder.switchAliasManually(alias2);
		part.openReference(builder);
		part.getTargetTable().getKeyMapper().isEqual(builder, lastAlias, builder.getCurrentAlias());		
		part.closeReference(builder);
		builder.switchAliasManually(lastAlias);
		part.closeReference(builder);
	}

	public void isOneOf(final SQLQueryBuilder builder, final String alias, Collection ids)
	{
		final String start = builder.switchAliasManually(alias);
		left.openReference(builder);
		// After left is opened, the builder switches back to the pair row's alias so that right is
		// also opened from that row, not from inside the left target.
		final String leftAlias = builder.switchAliasManually(alias);
		right.openReference(builder);

		final SQLPrimaryKey leftKey = left.getTargetTable().getKeyMapper(); 
		final SQLPrimaryKey rightKey = right.getTargetTable().getKeyMapper();
		boolean needOr = false;
		builder.append('(');
		Iterator iterator = ids.iterator();
		while(iterator.hasNext())
		{
			PairPool.Id id = (PairPool.Id)iterator.next();
			// Each id becomes ((left matches) and (right matches)), joined by or; for example, two
			// ids give (((L1) and (R1)) or ((L2) and (R2))).
			if(needOr) 
				builder.append(" or "); else needOr = true;
			builder.append("((");
			leftKey.isEqual(builder, leftAlias, id.getLeft());
			builder.append(") and (");
			rightKey.isEqual(builder, builder.getCurrentAlias(), id.getRight());
			builder.append("))");
		}
		builder.append(')');
		
		right.closeReference(builder);
		builder.switchAliasManually(leftAlias);
		left.closeReference(builder);
		builder.switchAliasManually(start);
	}

	public void isNull(SQLQueryBuilder builder, String alias)
	{
	}
}
