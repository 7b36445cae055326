package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

/**
 * The FROM clause of a SAS SQL query. It makes the join generator of the query, which is then
 * available through getJoinGenerator.
 */
public class SQLSASFrom extends SQLFromAbstract
{
    /**
     * Makes the join generator and writes the joined tables.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        JoinGenerationInterface joinGenerator = new JoinGeneration();
        joinGenerator.setDataSelection(_dataSelection);
        joinGenerator.setDataSelectionProcessor(getDataSelectionProcessor());
        joinGenerator.setSQLFactory(getSQLFactory());
        // Joins are generated before the generator is handed to setJoinGenerator, so anyone
        // reading it through getJoinGenerator sees finished names and clauses.
        joinGenerator.generateJoins();
        setJoinGenerator(joinGenerator);

        // With no tables at all this is just "\nfrom " followed by nothing.
        _fromSQL = "\nfrom " + joinGenerator.getFromClause();
        _whereJoinConditions = joinGenerator.getWhereJoinConditions();
    }
}
