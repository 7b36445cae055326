package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.util.DataSelectionOrganizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class generates the calls needed to drop source tables.
 * Initially we assume that all source tables or more correctly THE relational 
 * query that created the source table/view can be dropped except for source 
 * tables used by the queries processed after the current one.
 *
 */
public class DropTableStatement extends SQLComponentAbstract
{
    /**
     * The list of SQL statements that drop the temporary tables and views.
     */
    private List<SQLComponentAbstract> _dropList = new ArrayList<SQLComponentAbstract>();

    private static final Logger _logger = Logger.getLogger(DropTableStatement.class);


    /**
     * Builds the SQL from all the parts to be written into the sas file.
     * @throws com.ralnoro.iquery.generation2.GenerationException if something cannot be resolved.
     */
    @Override
    public void prepareSQL() throws GenerationException
    {
        // The current selection is where the scan stops; sources of queries processed after it
        // are kept, and only the current query's own sources are candidates to drop.
        DataSelection currentDataSelection = _dataSelection;

        DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();

        DataSelectionOrganizer organizer = DataSelectionOrganizer.getInstance(dsp.getEffectiveObjectsCache());

        // create a list of the data sources that are used after the current sub query 

        Set<DataSelection> keepList = new LinkedHashSet<DataSelection>();

        Collection<DataSelection> childQueries = dsp.getAllSubqueries();

        List<DataSelection> reverseList = new ArrayList<DataSelection>();

        // The subqueries come first and the main selection last, then the list is reversed so the
        // loop visits queries in reverse processing order.
        reverseList.addAll(childQueries);

        reverseList.add(dsp.getDataSelection());

        Collections.reverse(reverseList);

        for (DataSelection ds : reverseList)
        {
            // Stops at the current query, so earlier queries do not add to the keep list; if the
            // current selection is absent, every listed query is kept.
            if (ds.equals(currentDataSelection))
            {
                // no point in keeping around the current query since we are dealing with it
                break;
            }

            // only keep the data sources of other queries

            Collection<DataSelection> queries;

            try
            {
                queries = organizer.getQueryDataSources(ds);
            }
            catch (MetadataException e)
            {
                String msg = IQDataServicesResourceBundle.getStringResource("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt");

                throw new GenerationException(e, msg);
            }

            keepList.addAll(queries);
        }

        // generate preliminary list of data sources for the current query

        Collection resources;

        try
        {
            resources = organizer.getQueryDataSources(currentDataSelection);
        }
        catch (MetadataException e)
        {
            String msg = IQDataServicesResourceBundle.getStringResource("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt");

            throw new GenerationException(e, msg);
        }

        if (_logger.isDebugEnabled())
        {
            _logger.debug("Queries used after " + currentDataSelection.getLabel() + "=" + keepList + " size=" + keepList.size());
            _logger.debug("Data sources used " + resources);
        }

        // check each data source if it is still being used

        for (Object resource : resources)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("checking if '" + resource + "' (" + resource.getClass().getSimpleName() + ") is still needed");
            }

            // Relational query wrappers can nest, so they are unwrapped until a non-wrapper
            // business query is reached.
            while (resource instanceof DataSourceRelationalQuery)
            {
                DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) resource;

                resource = dsrq.getBusinessQuery();

                if (_logger.isDebugEnabled())
                {
                    _logger.debug(" dsrq has query '" + resource + "' (" + resource.getClass().getSimpleName() + ")");
                }
            }

            DataSelection ds = null;

            if (resource instanceof DataSelection)
            {
                ds = (DataSelection) resource;
            }
            else if (_logger.isEnabledFor(Level.WARN))
            {
                _logger.warn("Data source relational query resource found was not a data selection: " + resource + (resource != null ? ", " + resource.getClass().getSimpleName() : ""));
            }

            if (_logger.isDebugEnabled() && (ds != null))
            {
                _logger.debug("  its query is '" + ds + "' (" + ds.getClass().getSimpleName() + ")");
            }

            // A null ds is never in the keep list, so it falls into this branch and only a warning
            // is logged.
            if (!keepList.contains(ds))
            {
                // we do not need the data

                if (ds != null)
                {
                    // determine if the table is a temp table that should be dropped or not
                    boolean createTable = dsp.isTempTable(ds);

                    if (createTable)
                    {
                        // delete the temp table

                        // this may have already been tracked for deletion by another query

                        if (dsp instanceof RelationalDataSelectionProcessor)
                        {
                            RelationalDataSelectionProcessor relationalDsp = (RelationalDataSelectionProcessor) dsp;

                            boolean isDropped = relationalDsp.isDropped(ds);

                            if (!isDropped)
                            {
                                // not dropped yet, so generate the drop table call
                                relationalDsp.tableHasBeenDropped(ds);

                                String tempTableName = dsp.getTempTableName(ds);
                                boolean isView = dsp.getTempTableIsView(ds);

                                // Views and tables need different drop statements, so the recorded
                                // view flag picks which one is generated.
                                if (isView)
                                {
                                    // drop the view
                                    SQLStatementFactory.addDropViewByName(_dropList, dsp, tempTableName);
                                }
                                else
                                {
                                    // delete the main data table

                                    SQLStatementFactory.addDropTableByName(_dropList, dsp, tempTableName);
                                }
                            }
                        }
                    }
                }
                else if (_logger.isEnabledFor(Level.WARN))
                {
                    _logger.warn("Data source relational query resource was not in list of processed queries: " + resource + (resource != null ? ", " + resource.getClass().getSimpleName() : ""));
                }
            }
        }
    }

    /**
     * Writes the SQL being generated.
     */
    @Override
    public String writeSQL()
    {
        // Only statements collected by prepareSQL are written, so that must run first or the
        // output is empty.
        return writeCompositeList(_dropList);
    }
}
