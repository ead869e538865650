package torn.omea.framework.server.sql;

/**
 * Mapping of a reference slot to the column(s) holding the key of the referenced table.
 */
public interface SQLReference extends SQLSlot {

    /** @return the table of the referenced pool. */
    SQLTable getTargetTable();

    /** Opens an exists-subquery over the referenced table and makes its alias current. */
    void openReference(SQLQueryBuilder builder);

    /**
     * Closes the subquery opened by openReference; every open needs its matching close.
     */
    void closeReference(SQLQueryBuilder builder);

    /** Opens an exists-subquery over the referencing table, from the referenced one. */
    void openReversedReference(SQLQueryBuilder builder);

    /**
     * Closes the subquery opened by openReversedReference, paired the same way.
     */
    void closeReversedReference(SQLQueryBuilder builder);

    /** Appends the condition "the reference of the current alias is null". */
    void isNull(SQLQueryBuilder builder);
}
