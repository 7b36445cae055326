package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Decides where the temporary tables of a query are written and what the libraries read by the
 * query imply for the generated code: the libref of the temporary tables (WORK, or the library
 * named by the SASQueryServices.tempLibraryPath property), whether SPDS or IMLE libraries or
 * views are involved, whether explicit SPDS pass-through is used, and the code that creates the
 * user defined query tables the query reads.
 */
public class TempLibnameGeneration
{
    private static final Logger _logger = Logger.getLogger(TempLibnameGeneration.class);

    /** Property naming a directory for the temporary tables instead of WORK. */
    public static final String TEMP_LIBRARY_PATH = IQSystemProperties.PREFIX + "tempLibraryPath";

    /** Property asking for explicit SPDS pass-through when every library read is SPDS. */
    public static final String USE_EXPLICIT_SPDS = IQSystemProperties.PREFIX + "useExplicitSPDS";

    /** Property asking for CONNECT TO pass-through with explicit SPDS. */
    public static final String USE_CONNECTION_TO = IQSystemProperties.PREFIX + "useConnectionTo";

    /** Libref of the temporary tables when a directory is given. */
    private static final String TEMP_LIBREF = "IQTEMP";

    /** Engine name of SPDS libraries. */
    private static final String SPDS_ENGINE = "SASSPDS";

    private final DataSelectionProcessorAbstract _dataSelectionProcessor;

    /**
     * A linked set drops duplicates and keeps the order found. getSPDSConnectStatement uses the
     * first library.
     */
    private final Set<SASLibrary> _libraries = new LinkedHashSet<SASLibrary>();
    private final List<InMemoryQueryTable> _queryTables = new ArrayList<InMemoryQueryTable>();
    private boolean _usesView = false;
    private boolean _hasSPDSLibrary = false;
    private boolean _allSPDS = false;
    private boolean _isIMLE = false;

    /**
     * Creates the generator of a data selection processor.
     *
     * @param dataSelectionProcessor the processor.
     */
    public TempLibnameGeneration(DataSelectionProcessorAbstract dataSelectionProcessor)
    {
        _dataSelectionProcessor = dataSelectionProcessor;
    }

    /**
     * Examines the data sources of a data selection and of its sub-queries.
     *
     * @param dataSelection the data selection.
     * @throws GenerationException if the metadata cannot be read.
     */
    public void populateTempLibnames(DataSelection dataSelection) throws GenerationException
    {
        // Reset before every examination. The SPDS flags are worked out again afterwards.
        _libraries.clear();
        _queryTables.clear();
        _usesView = false;
        _isIMLE = false;
        try
        {
            // The visited set stops a query from being examined twice when sub-queries are shared
            // or refer to each other.
            examine(dataSelection, new LinkedHashSet<Object>());
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        _hasSPDSLibrary = false;
        // With no library read, _allSPDS is false, so a query reading no library is never passed
        // to SPDS.
        _allSPDS = !_libraries.isEmpty();
        for (SASLibrary library : _libraries)
        {
            boolean spds = isSPDS(library);
            _hasSPDSLibrary |= spds;
            _allSPDS &= spds;
        }
        if (_logger.isDebugEnabled())
        {
            _logger.debug("libraries " + _libraries + ", SPDS " + _hasSPDSLibrary + ", views " + _usesView + ", IMLE " + _isIMLE);
        }
    }

    private void examine(BusinessQuery query, Set<Object> visited) throws MetadataException, GenerationException
    {
        // Set.add returns false for a query already visited.
        if (query == null || !visited.add(query))
        {
            return;
        }
        // A CREATE TABLE selection adds only its view flag, then the data selection it wraps.
        if (query instanceof CreateTableDataSelection)
        {
            CreateTableDataSelection createTable = (CreateTableDataSelection) query;
            _usesView |= createTable.isView();
            examine(createTable.getDataSelection(), visited);
            return;
        }
        if (query instanceof SetOperationDataSelection)
        {
            for (Object member : ((SetOperationDataSelection) query).getDataSelections())
            {
                examine((BusinessQuery) member, visited);
            }
            return;
        }
        List<DataSource> dataSources = _dataSelectionProcessor.getEffectiveDataSources(query);
        for (DataSource dataSource : dataSources)
        {
            if (dataSource instanceof DataSourceRelationalQuery)
            {
                BusinessQuery subquery = ((DataSourceRelationalQuery) dataSource).getBusinessQuery();
                // A sub-query written to a view counts as using a view.
                if (subquery instanceof DataSelection && _dataSelectionProcessor.getTempTableIsView((DataSelection) subquery))
                {
                    _usesView = true;
                }
                examine(subquery, visited);
            }
            else if (dataSource instanceof DataSourceTable)
            {
                DataSourceTable table = (DataSourceTable) dataSource;
                if (table.isIMLETable())
                {
                    _isIMLE = true;
                }
                Table physical = table.getTable();
                // Each query table is kept once, in the order found, so its code is written once.
                if (physical instanceof InMemoryQueryTable && !_queryTables.contains(physical))
                {
                    _queryTables.add((InMemoryQueryTable) physical);
                }
                // A data source without a physical table adds no library.
                RelationalSchema schema = (physical == null) ? null : physical.getRelationalSchema();
                if (schema instanceof SASLibrary)
                {
                    _libraries.add((SASLibrary) schema);
                }
            }
        }
    }

    private static boolean isSPDS(SASLibrary library) throws GenerationException
    {
        try
        {
            String engine = library.getEngine();
            // The engine is compared trimmed and case-insensitively, so " sasspds " counts. A null
            // engine is not SPDS.
            return engine != null && SPDS_ENGINE.equalsIgnoreCase(engine.trim());
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
    }

    /**
     * Tells whether a view is created or read by the query.
     *
     * @return true when a view is involved.
     */
    public boolean usesView()
    {
        return _usesView;
    }

    /**
     * Tells whether an SPDS library is read.
     *
     * @return true when an SPDS library is read.
     */
    public boolean hasSPDSLibrary()
    {
        return _hasSPDSLibrary;
    }

    /**
     * Tells whether an IMLE table is read.
     *
     * @return true when an IMLE table is read.
     */
    public boolean isIMLE()
    {
        return _isIMLE;
    }

    /**
     * Tells whether the query is passed explicitly to SPDS: every library read is SPDS and the
     * SASQueryServices.useExplicitSPDS property is set.
     *
     * @return true for explicit SPDS pass-through.
     */
    public boolean isUseExplicitSPDS()
    {
        // Needs exactly one library, all SPDS, with the property on. Two SPDS libraries give
        // false, since the connection names one libref.
        return _allSPDS && _libraries.size() == 1 && IQSystemProperties.isBooleanPropertyEnabled(USE_EXPLICIT_SPDS);
    }

    /**
     * Tells whether the explicit pass-through uses CONNECT TO and EXECUTE.
     *
     * @return true when statements are wrapped in EXECUTE ( ) BY.
     */
    public boolean isUseConnectionTo()
    {
        // CONNECT TO applies only on top of explicit SPDS.
        return isUseExplicitSPDS() && IQSystemProperties.isBooleanPropertyEnabled(USE_CONNECTION_TO);
    }

    /**
     * Gets the statement connecting PROC SQL to the SPDS library read by the query.
     *
     * @return the CONNECT USING statement, or an empty string without explicit SPDS.
     */
    public String getSPDSConnectStatement()
    {
        if (!isUseExplicitSPDS())
        {
            return "";
        }
        try
        {
            // isUseExplicitSPDS ensures exactly one library, so next() has an element.
            SASLibrary library = _libraries.iterator().next();
            return "connect using " + library.getLibref() + " as sasspds;\n";
        }
        catch (MetadataException e)
        {
            _logger.warn("Cannot read the libref of the SPDS library", e);
            return "";
        }
    }

    /**
     * Tells whether the results of a data selection are written to a temporary table: the main
     * data selection and its sub-queries are, except a set operation that is asked to stay in-line.
     *
     * @param dataSelection the data selection.
     * @return true when its results are written to a temporary table.
     */
    public boolean isTempTable(DataSelection dataSelection)
    {
        if (dataSelection == null)
        {
            return false;
        }
        // A set operation asked to stay in-line gets no temporary table, even as the main data
        // selection.
        if (dataSelection instanceof SetOperationDataSelection
            && dataSelection.getQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION))
        {
            return false;
        }
        // True for the processor's main data selection or any sub-query it lists.
        return dataSelection.equals(_dataSelectionProcessor.getDataSelection())
            || _dataSelectionProcessor.getAllSubqueries().contains(dataSelection);
    }

    /**
     * Gets the libref of the temporary tables.
     *
     * @return WORK, or the libref of the temporary library when a directory is given.
     * @throws GenerationException never, kept for the callers.
     */
    public String getTempLibname() throws GenerationException
    {
        // The property is read on every call, and a blank value counts as unset.
        String path = System.getProperty(TEMP_LIBRARY_PATH);
        return (path == null || path.trim().length() == 0) ? "WORK" : TEMP_LIBREF;
    }

    /**
     * Tells whether views may be created in the temporary library; SPDS libraries hold no views.
     *
     * @return true when views may be created.
     */
    public boolean isCreateViewAllowed()
    {
        // Under explicit SPDS no views are created.
        return !isUseExplicitSPDS();
    }

    /**
     * Gets the LIBNAME statements the temporary tables need.
     *
     * @return the statements, empty when the tables go to WORK.
     * @throws GenerationException never, kept for the callers.
     */
    public Collection<String> getLibnameStatements() throws GenerationException
    {
        List<String> statements = new ArrayList<String>();
        String path = System.getProperty(TEMP_LIBRARY_PATH);
        if (path != null && path.trim().length() > 0)
        {
            // The path is trimmed and its double quotes doubled for a SAS quoted string: a"b is
            // written as "a""b".
            statements.add("libname " + TEMP_LIBREF + " \"" + path.trim().replace("\"", "\"\"") + "\";\n");
        }
        return statements;
    }

    /**
     * Gets the code that creates the user defined query tables read by the query, each in WORK
     * under its SAS name.
     *
     * @return the code, or an empty string when no query table is read.
     * @throws GenerationException if the metadata cannot be read.
     */
    public String getQueryTablesText() throws GenerationException
    {
        StringBuffer text = new StringBuffer();
        try
        {
            for (InMemoryQueryTable table : _queryTables)
            {
                String queryText = table.getQueryText();
                // A table with blank query text gets nothing written, not even its comment.
                if (queryText == null || queryText.trim().length() == 0)
                {
                    continue;
                }
                text.append("/* query table ").append(table.getSasName()).append(" */\n");
                // Complex query text is written as it is and must create the table itself. Simple
                // text is a SELECT wrapped in CREATE TABLE in WORK.
                if (table.isComplexQuery())
                {
                    text.append(queryText).append('\n');
                }
                else
                {
                    text.append("proc sql;\ncreate table WORK.").append(table.getSasName())
                        .append(" as\nselect * from (\n").append(queryText).append("\n);\nquit;\n");
                }
            }
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, null);
        }
        return text.toString();
    }
}
