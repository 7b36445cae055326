package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLJoinPathFormatter;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates the FROM clause of a SAS SQL query. Joined tables are laid out by the join path
 * formatter; tables that no join reaches are added as implicit cross joins. Every table is
 * written as its library member (or, for a query data source, the table or sub-select holding
 * the query results) followed by its correlation name, "table0", "table1" and so on, in the order
 * the tables are met.
 */
public class JoinGeneration extends SQLJoinPathFormatter implements JoinGenerationInterface
{
    private static final Logger _logger = Logger.getLogger(JoinGeneration.class);

    /** Prefix of the correlation names. */
    private static final String CORRELATION_PREFIX = "table";

    private DataSelection _dataSelection;
    private DataSelectionProcessorAbstract _dataSelectionProcessor;
    private SQLFactoryInterface _sqlFactory;

    /** Correlation names by table, in the order the tables were met. */
    private final Map<DataSourceTable, String> _correlationNames = new LinkedHashMap<DataSourceTable, String>();

    private String _fromClause = "";
    private String _whereJoinConditions = "";

    /**
     * {@inheritDoc}
     */
    public void setDataSelection(DataSelection dataSelection)
    {
        _dataSelection = dataSelection;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor)
    {
        _dataSelectionProcessor = dataSelectionProcessor;
    }

    /**
     * {@inheritDoc}
     */
    public void setSQLFactory(SQLFactoryInterface sqlFactory)
    {
        _sqlFactory = sqlFactory;
    }

    /**
     * Gets the factory, a SAS factory when none was set.
     */
    private SQLFactoryInterface getSQLFactory()
    {
        // Created on first use, so a generator whose factory was never set still writes SAS SQL.
        if (_sqlFactory == null)
        {
            _sqlFactory = new SQLSASFactory();
        }
        return _sqlFactory;
    }

    /**
     * {@inheritDoc}
     */
    public String getCorrelatedTableName(DataSourceTable table) throws GenerationException
    {
        String name = _correlationNames.get(table);
        if (name == null)
        {
            // Names are dense and follow first-met order: with two tables named already, the next
            // new table gets "table2". A table met again keeps its name, found by the table's
            // equals and hashCode.
            name = CORRELATION_PREFIX + _correlationNames.size();
            _correlationNames.put(table, name);
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public void generateJoins() throws GenerationException
    {
        // Both must be set before joins can be generated; the factory may be left unset.
        if (_dataSelection == null || _dataSelectionProcessor == null)
        {
            throw new GenerationException("Joins need a data selection and a data selection processor");
        }
        try
        {
            List joins = _dataSelectionProcessor.getEffectiveJoinPath(_dataSelection);
            List<DataSource> dataSources = _dataSelectionProcessor.getEffectiveDataSources(_dataSelection);

            // the first table met is table0, so data sources are named before the joins are read
            for (DataSource dataSource : dataSources)
            {
                // Only table data sources get names here; other kinds are skipped.
                if (dataSource instanceof DataSourceTable)
                {
                    getCorrelatedTableName((DataSourceTable) dataSource);
                }
            }

            StringBuffer from = new StringBuffer();
            StringBuffer where = new StringBuffer();
            PathNode[] trees = new PathNode[0];
            // With no joins no trees are built, so every table falls through to the cross join
            // list below.
            if (joins != null && !joins.isEmpty())
            {
                trees = format(from, where, joins, _dataSelection.getSelectedItems());
            }

            // tables reached by no join are cross joined
            for (DataSource dataSource : dataSources)
            {
                if (!(dataSource instanceof DataSourceTable))
                {
                    continue;
                }
                DataSourceTable table = (DataSourceTable) dataSource;
                boolean joined = false;
                // A table found in any join tree is already written by format and must not appear
                // twice.
                for (int i = 0; i < trees.length && !joined; i++)
                {
                    joined = trees[i].contains(table);
                }
                if (!joined)
                {
                    // The comma separates the table from joined text or earlier cross-joined
                    // tables; with nothing joined, three tables give "A as table0, B as table1, C
                    // as table2".
                    if (from.length() > 0)
                    {
                        from.append(", ");
                    }
                    from.append(formatTable(table));
                }
            }
            _fromClause = from.toString();
            _whereJoinConditions = where.toString();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("from " + _fromClause + " / moved join conditions: " + _whereJoinConditions);
            }
        }
        catch (MetadataException e)
        {
            // Metadata failures surface as GenerationException, the only exception the interface
            // declares.
            throw new GenerationException(e, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getFromClause()
    {
        return _fromClause;
    }

    /**
     * {@inheritDoc}
     */
    public String getWhereJoinConditions()
    {
        return _whereJoinConditions;
    }

    /**
     * Writes a table with its correlation name: a library member with its data set options, or
     * for a query data source the temporary table or the sub-select of the query.
     */
    @Override
    public String formatTable(DataSourceTable table) throws GenerationException
    {
        // Taken first, so a table met for the first time here still gets the next free name.
        String correlationName = getCorrelatedTableName(table);
        StringBuffer sql = new StringBuffer();
        try
        {
            if (table instanceof DataSourceRelationalQuery)
            {
                BusinessQuery query = ((DataSourceRelationalQuery) table).getBusinessQuery();
                // The business query must be a DataSelection; any other kind fails this cast with
                // ClassCastException.
                DataSelection subquery = (DataSelection) query;
                // A query already stored in a temporary table is read by name; otherwise its whole
                // query is written in-line as a sub-select.
                if (_dataSelectionProcessor.isTempTable(subquery))
                {
                    sql.append(_dataSelectionProcessor.getTempTableName(subquery));
                }
                else
                {
                    SQLComponentAbstract subSelect = getSQLFactory().createSubSelectSASColumn(subquery);
                    subSelect.setDataSelectionProcessor(_dataSelectionProcessor);
                    subSelect.prepareSQL();
                    sql.append(subSelect.writeSQL());
                }
            }
            else
            {
                Table physical = table.getTable();
                RelationalSchema schema = (physical != null) ? physical.getRelationalSchema() : null;
                // The libref prefix is written only for a SAS library, giving "libref.member";
                // other schemas leave the member alone.
                if (schema instanceof SASLibrary)
                {
                    sql.append(((SASLibrary) schema).getLibref()).append('.');
                }
                sql.append(_dataSelectionProcessor.generateTableIdentifier(table));
                String options = table.getDataSetOptionsAsString();
                // Blank or null options are left out; others are trimmed and wrapped, as in
                // "libref.member (options) as table0".
                if (options != null && options.trim().length() > 0)
                {
                    sql.append(" (").append(options.trim()).append(')');
                }
            }
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        // The correlation name goes through the same identifier writer as table names.
        sql.append(" as ").append(_dataSelectionProcessor.generateTableIdentifier(correlationName));
        return sql.toString();
    }

    /**
     * Writes a join condition with the expression writer of the factory.
     */
    @Override
    public String formatPredicate(ExpressionInterface expression) throws GenerationException
    {
        SQLExpressionAbstract writer = getSQLFactory().createSQLExpression();
        writer.setDataSelection(_dataSelection);
        writer.setDataSelectionProcessor(_dataSelectionProcessor);
        writer.setSQLFactory(getSQLFactory());
        // The writer is given this generator so column references in the condition use the same
        // correlation names as the FROM clause.
        writer.setJoinGenerator(this);
        return writer.generateExpressionSQL(expression, 3, null);
    }

    /**
     * Gets the tables named so far, in the order they were met.
     *
     * @return the tables.
     */
    public List<DataSourceTable> getNamedTables()
    {
        // A copy in naming order; changing it does not change the names.
        return new ArrayList<DataSourceTable>(_correlationNames.keySet());
    }

    @Override
    public String toString()
    {
        // Gives text such as "JoinGeneration[table0=..., table1=...]" in naming order.
        StringBuffer text = new StringBuffer("JoinGeneration[");
        for (Iterator<Map.Entry<DataSourceTable, String>> iter = _correlationNames.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry<DataSourceTable, String> entry = iter.next();
            text.append(entry.getValue()).append('=').append(entry.getKey());
            if (iter.hasNext())
            {
                text.append(", ");
            }
        }
        return text.append(']').toString();
    }
}
