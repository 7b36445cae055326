package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;

/**
 * Generates the FROM clause of a query from the data sources and the join path of its data
 * selection, and names each table with a correlation name that the other clauses use.
 */
public interface JoinGenerationInterface
{
    /**
     * Sets the data selection whose tables are joined.
     *
     * @param dataSelection the data selection.
     */
    void setDataSelection(DataSelection dataSelection);

    /**
     * Sets the processor holding the state of the generation.
     *
     * @param dataSelectionProcessor the processor.
     */
    void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor);

    /**
     * Sets the factory used to write join conditions and sub-selects.
     *
     * @param sqlFactory the factory.
     */
    void setSQLFactory(SQLFactoryInterface sqlFactory);

    /**
     * Gets the correlation name of a table, the same for every call on this generator.
     *
     * @param table the table.
     * @return the correlation name, such as "table0".
     * @throws GenerationException if the name cannot be made.
     */
    String getCorrelatedTableName(DataSourceTable table) throws GenerationException;

    /**
     * Generates the FROM clause and the join conditions that must go to the WHERE clause.
     *
     * @throws GenerationException if the tables or joins cannot be written.
     */
    void generateJoins() throws GenerationException;

    /**
     * Gets the FROM clause made by generateJoins, without the FROM keyword.
     *
     * @return the joined tables.
     */
    String getFromClause();

    /**
     * Gets the join conditions made by generateJoins that must go to the WHERE clause.
     *
     * @return the conditions joined by AND, or an empty string.
     */
    String getWhereJoinConditions();
}
