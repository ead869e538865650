/*
 * Reference from a column of one table to the table of a simple pool; the target pool is found
 * through the named slot of the owning pool. The column appears only in where clauses and in
 * column=value assignments, because columns and values return null. Opening the reference wraps
 * the condition that follows in an exists subquery over the target table, joined on the key
 * column. The caller must then close the reference to pop the alias and append the closing
 * parenthesis.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/**
 * Reference from object to simple pool table that contributes no columns or
 * values to inserts.
 */
class PhantomReferenceToSimpleTable implements SQLReference
{
	private final String columnName; 
	private final String slot;
	private final boolean partOfPrimaryKey;
	private SQLTable sqlTable;
	
	public boolean isPartOfPrimaryKey()
	{
		return partOfPrimaryKey;
	}
	
	public PhantomReferenceToSimpleTable(SQLTable sqlTable, String columnName, String slot, boolean partOfPrimaryKey)
	{
		this.sqlTable = sqlTable;
		this.columnName = columnName;
		this.slot = slot;
		this.partOfPrimaryKey = partOfPrimaryKey;
	}

	public void aliasColumns(SQLQueryBuilder builder)
	{
		builder.appendCommaIfNeeded().appendCurrentAlias().append('.').append(columnName);
		// The key class of the referenced simple pool is recorded for the column just selected.
		builder.appendRequestedColumn(((SimplePool)sqlTable.getPool().getReferencedPool(slot)).getKeyClass());
	}

	public Object readValue(Object[] values, Int index)
	{
		// The value is read through the target table's key mapper, which advances the shared index
		// past the value this reference selected.
		return getTargetTable().getKeyMapper().readValue(values, index);
	}

	public String columns()
	{
		return null; 
	}
	
	public String columnsValues(Object value, SQLTarget target, OmeaObjectId object)
	{
		// For example, a column named owner and a key rendered as 5 give owner=5.
		return columnName + '=' + getTargetTable().getKeyMapper().values(value, target, object);
	}

	public void appendIsLike(SQLQueryBuilder builder, String template)
	{
	}
	
	public void executeAdditionalOperation(OmeaObject object)
	{
	}
	
	public String values(Object value, SQLTarget target, OmeaObjectId object)
	{
		return null; 
	}

	public SQLTable getTargetTable()
	{
		return sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot));
	}
	
	public void isReferenced(final SQLQueryBuilder builder, final String aliasFrom, final String aliasTo)
	{
		builder.append(aliasFrom).append('.').append(columnName).append('=');
		// The target's key mapper is cast to SimpleIdentityMapper, so the target table has to use
		// that single-value key; getSingleValue gives its column expression under aliasTo.
		builder.append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSingleValue(aliasTo));
	}
	
	public void isNull(SQLQueryBuilder builder)
	{
		builder.appendCurrentAlias().append('.').append(columnName).append(" is null");
	}

	public void openReference(final SQLQueryBuilder builder)
	{
		// This writes "exists (select <target key columns> from <target table> <alias> where
		// <previous>.<column>=<target key> and " and leaves the condition open, so the caller
		// appends the rest and closeReference adds the parenthesis.
		builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));
		builder.indentToRight().append("exists (select ");
		builder.newSelect();
		SQLTable targetTable = sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot));
		targetTable.getKeyMapper().aliasColumns(builder);
		builder.append(" from ").append(targetTable.getTableName()).append(' ').appendCurrentAlias();
		builder.append(" where ");
		isReferenced(builder, builder.getPreviousAlias(), builder.getCurrentAlias());
		builder.append(" and ");
	}

	public void closeReference(final SQLQueryBuilder builder)
	{
		// This pops the alias pushed by openReference, so opens and closes must pair up exactly.
		builder.destroyAliasAndSwitchToPrevious(this);
		builder.append(')').indentToLeft();
	}

	public void openReversedReference(final SQLQueryBuilder builder)
	{
		builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));
		builder.indentToRight().append("exists (select ");
		builder.newSelect();
		// In the reversed direction the subquery runs over this reference's own table, and the
		// aliases are swapped in the join so the new alias is the referencing row and the previous
		// alias is the referenced row.
		sqlTable.getKeyMapper().aliasColumns(builder);
		builder.append(" from ").append(sqlTable.getTableName()).append(' ').appendCurrentAlias();
		builder.append(" where ");
		isReferenced(builder, builder.getCurrentAlias(), builder.getPreviousAlias());
		builder.append(" and ");
	}

	public void closeReversedReference(SQLQueryBuilder builder)
	{
		builder.destroyAliasAndSwitchToPrevious(this);
		builder.append(')').indentToLeft();
	}
}
