package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

/**
 * The FROM clause of a query. Preparing it builds the join generator of the query, which names
 * every table of the clause; the other clauses are then given that generator so they refer to
 * the tables by the same correlation names.
 */
public abstract class SQLFromAbstract extends SQLComponentAbstract
{
    /**
     * The code worked out by prepareSQL, starting with the FROM keyword.
     */
    protected String _fromSQL = "";

    /**
     * The join conditions that could not stay in the FROM clause and must be written in the WHERE
     * clause; empty when there are none.
     */
    protected String _whereJoinConditions = "";

    /**
     * Gets the join conditions that must be written in the WHERE clause.
     *
     * @return the conditions joined by AND, or an empty string.
     */
    public String getWhereJoinConditions()
    {
        // Empty until prepareSQL runs; read through getWhereJoinConditions by callers that need
        // the conditions moved out of the FROM clause.
        return _whereJoinConditions;
    }

    @Override
    public String writeSQL()
    {
        // Empty until prepareSQL runs. The composite prepares this clause before all others
        // because they name tables through the join generator it builds.
        return _fromSQL;
    }
}
