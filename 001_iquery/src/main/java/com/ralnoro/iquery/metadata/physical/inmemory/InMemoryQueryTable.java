package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * In-memory table defined by a SQL query that the user writes (a query table). The query reads
 * tables of the given SAS libraries; a simple query is a select that gets wrapped in a CREATE
 * TABLE, a complex query holds its own complete statements and creates the table itself. The
 * columns are found by running the query on the output workspace server at prepare time.
 */
public class InMemoryQueryTable extends InMemoryTable {

    private static final Logger _logger = Logger.getLogger(InMemoryQueryTable.class);

    /** The name that stands for the table in the query text, replaced by the actual table name. */
    public static final String TABLE_NAME_TEMPLATE = "&_IQ_QUERY_TABLE";

    /** Numbers the tables created when preparing query tables. */
    private static final AtomicInteger _prepareCounter = new AtomicInteger();

    private String _queryText;
    private boolean _isComplexQuery;
    private List<SASLibrary> _libraries = new ArrayList<SASLibrary>();
    private SASWorkspaceServer _outputServer;
    private Locale _computationalLocale;
    private SessionContextInterface _session;
    private IntelligentQueryMetadataServiceInterface _service;

    /**
     * Construct a new empty query table.
     */
    public InMemoryQueryTable() {
        // the properties are set afterwards
    }

    /**
     * Copy a query table: the copy shares the libraries, server and columns of the given table.
     *
     * @param table the table to copy
     */
    public InMemoryQueryTable(InMemoryQueryTable table) {
        // The copy gets its own library list that holds the same library objects. Changing the
        // list of one table later does not change the other.
        super(table);
        _queryText = table._queryText;
        _isComplexQuery = table._isComplexQuery;
        _libraries.addAll(table._libraries);
        _outputServer = table._outputServer;
        _computationalLocale = table._computationalLocale;
        _session = table._session;
        _service = table._service;
    }

    @Override
    protected String getDefinitionElementName() {
        return "InMemoryQueryTable";
    }

    /**
     * @return the SQL text of the query
     */
    public String getQueryText() {
        return _queryText;
    }

    /**
     * @param queryText the SQL text of the query: a select for a simple query; for a complex
     *            query, complete statements that create the table named
     *            {@link #TABLE_NAME_TEMPLATE}
     */
    public void setQueryText(String queryText) {
        _queryText = queryText;
    }

    /**
     * @return true when the query holds its own complete statements
     */
    public boolean isComplexQuery() {
        return _isComplexQuery;
    }

    /**
     * @param complexQuery true when the query holds its own complete statements, false for a
     *            select to wrap in a CREATE TABLE
     */
    public void setComplexQuery(boolean complexQuery) {
        _isComplexQuery = complexQuery;
    }

    /**
     * Returns the libraries whose tables the query reads.
     *
     * @return a new list of the libraries
     */
    public List<SASLibrary> getLibraries() {
        // Returns a copy, so callers cannot change the held list.
        return new ArrayList<SASLibrary>(_libraries);
    }

    /**
     * Sets the libraries whose tables the query reads.
     *
     * @param libraries the libraries
     */
    public void setLibraries(List<? extends SASLibrary> libraries) {
        // A null argument leaves an empty list.
        _libraries = new ArrayList<SASLibrary>();
        if (libraries != null) {
            _libraries.addAll(libraries);
        }
    }

    /**
     * @return the workspace server that runs the query
     */
    public SASWorkspaceServer getOutputServer() {
        return _outputServer;
    }

    /**
     * @param outputServer the workspace server that runs the query
     */
    public void setOutputServer(SASWorkspaceServer outputServer) {
        _outputServer = outputServer;
    }

    /**
     * @param locale the locale of the SAS session that runs the query
     */
    public void setComputationalLocale(Locale locale) {
        _computationalLocale = locale;
    }

    /**
     * @param session the session in which the query is run
     */
    public void setSessionContext(SessionContextInterface session) {
        _session = session;
    }

    /**
     * @param service the metadata service the table was made with
     */
    public void setService(IntelligentQueryMetadataServiceInterface service) {
        _service = service;
    }

    /**
     * @return the metadata service the table was made with
     */
    public IntelligentQueryMetadataServiceInterface getService() {
        return _service;
    }

    /**
     * Finds the columns of the query: the query is run on the output server so that it creates
     * an empty table, whose columns are then read. The columns replace those held before.
     *
     * @throws MetadataException if the query cannot be run or its table cannot be read
     */
    public void prepare() throws MetadataException {
        // The table is created in WORK unless the table's schema is a SAS library. In that case
        // the library and its libref are used.
        String outputLibref = "WORK";
        SASLibrary outputLibrary = null;
        RelationalSchema schema = getRelationalSchema();
        if (schema instanceof SASLibrary) {
            outputLibrary = (SASLibrary) schema;
            outputLibref = outputLibrary.getLibref();
        }
        // The counter is shared by every query table and thread and is atomic. Concurrent prepares
        // therefore get distinct names such as _IQPT1 and _IQPT2.
        String outputTableName = "_IQPT" + _prepareCounter.incrementAndGet();

        InMemoryFactory factory = InMemoryFactory.getInstance();
        // The text still names the table by TABLE_NAME_TEMPLATE. newColumns is given both the
        // template and the generated name.
        String submitText = factory.getInMemoryQueryTableText(true, true, TABLE_NAME_TEMPLATE, getLabel(), _computationalLocale,
            outputLibref, outputLibrary, _queryText, _isComplexQuery, _libraries);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Preparing query table " + getLabel() + ":\n" + submitText);
        }
        List<InMemoryColumn> columns;
        try {
            columns = factory.newColumns(_session, _outputServer, outputLibref, _computationalLocale, submitText,
                TABLE_NAME_TEMPLATE, outputTableName);
        } catch (ExecutionException e) {
            // The execution error becomes the cause; the message is null.
            throw new MetadataException(null, e);
        }
        // The owning table is set before the columns are stored. If newColumns throws, the earlier
        // columns and the metadata flag stay as they were.
        for (InMemoryColumn column : columns) {
            column.setOwningTable(this);
        }
        setColumns(columns);
        setHasCurrentPfsMetadata(true);
    }

    /**
     * Session, computational locale and service are not written. A table read back has them null
     * until they are set again before prepare.
     */
    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeExternalReference(thisElement, writingContext);
        setAttr(thisElement, "queryText", _queryText);
        setBooleanAttr(thisElement, "complexQuery", _isComplexQuery, false);
        // References are separated by one space, as in "ReposSASLibrary:x InMemoryLibrary:y".
        // Libraries of other types are left out, and the attribute is omitted when none remain.
        StringBuilder libraries = new StringBuilder();
        for (SASLibrary library : _libraries) {
            String reference = referenceTo(library, writingContext);
            if (reference != null) {
                if (libraries.length() > 0) {
                    libraries.append(' ');
                }
                libraries.append(reference);
            }
        }
        if (libraries.length() > 0) {
            setAttr(thisElement, "libraries", libraries.toString());
        }
        // A server that is not a repository workspace server writes no attribute.
        String server = referenceTo(_outputServer, writingContext);
        if (server != null) {
            setAttr(thisElement, "outputServer", server);
        }
    }

    /**
     * A reference to a library or server written as "elementName:persistenceID".
     */
    private static String referenceTo(Object resource, WritingContext writingContext) {
        // Only these three types have a reference; any other object, null among them, gives null.
        String out = null;
        String elementName = null;
        if (resource instanceof InMemorySASLibrary) {
            elementName = "InMemoryLibrary";
        } else if (resource instanceof OMASASLibrary) {
            elementName = "ReposSASLibrary";
        } else if (resource instanceof OMASASWorkspaceServer) {
            elementName = "ReposWorkspaceServer";
        }
        if (elementName != null) {
            out = elementName + ':' + writingContext.getExternalPersistenceIDFor((AbstractBase) resource);
        }
        return out;
    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        _queryText = attrsProvider.consumeAttr("queryText");
        _isComplexQuery = attrsProvider.consumeBooleanAttr("complexQuery", false);
        ReadingContextV2 readingContext = attrsProvider.getReadingContext();
        // The list is replaced. References that do not resolve to a SAS library are dropped.
        _libraries = new ArrayList<SASLibrary>();
        String libraries = attrsProvider.consumeAttr("libraries");
        if (libraries != null) {
            // Trimming first keeps a leading space from giving an empty first token.
            for (String reference : libraries.trim().split("\\s+")) {
                Object library = readReference(reference, readingContext);
                if (library instanceof SASLibrary) {
                    _libraries.add((SASLibrary) library);
                }
            }
        }
        // A missing attribute or an unresolved reference leaves the current output server
        // unchanged.
        Object server = readReference(attrsProvider.consumeAttr("outputServer"), readingContext);
        if (server instanceof SASWorkspaceServer) {
            _outputServer = (SASWorkspaceServer) server;
        }
    }

    private static Object readReference(String reference, ReadingContextV2 readingContext) {
        Object out = null;
        if (reference != null) {
            int colon = reference.indexOf(':');
            // A missing or leading colon gives null. The split is at the first colon, so
            // "ReposSASLibrary:a:b" gives element "ReposSASLibrary" and ID "a:b".
            if (colon > 0) {
                out = readingContext.getObjectForUsedObjectElement(reference.substring(0, colon), reference.substring(colon + 1), false);
            }
        }
        return out;
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        super.addRelationshipsToUnresolvedResources(mapping);
        // A copy of the list is passed.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "SASLibraries", new ArrayList(_libraries));
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Any old SASLibrary is handed to replaceInList. The output server is replaced only when
        // it is the old object itself and the new one is a workspace server.
        if (oldObject instanceof SASLibrary) {
            replaceInList(_libraries, oldObject, newObject);
        } else if (oldObject == _outputServer && newObject instanceof SASWorkspaceServer) {
            _outputServer = (SASWorkspaceServer) newObject;
        }
    }
}
