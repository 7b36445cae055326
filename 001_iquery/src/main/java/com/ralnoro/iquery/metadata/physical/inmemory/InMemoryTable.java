package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * In-memory implementation of <code>Table</code>, for tables defined at runtime: the tables of an
 * in-memory library, the result tables of queries. When its library reads through platform
 * services, the columns are brought up to date from the server the first time they are asked for.
 */
public class InMemoryTable extends InMemoryResourceImpl implements Table, TableResource {

    /** The library (schema) that holds the table. */
    private RelationalSchema _relationalSchema;

    /** The columns of the table. */
    private List<Column> _columns = new ArrayList<Column>();

    /** The data set options to put after the table name, "" when none. */
    private String _dataSetOptions = "";

    /** Whether the columns were brought up to date from the platform services. */
    private boolean _hasCurrentPfsMetadata = false;

    /**
     * Construct a new empty table.
     */
    public InMemoryTable() {
        // the properties are set afterwards
    }

    /**
     * Copy a table: the copy shares the schema and the column objects of the given table.
     *
     * @param table the table to copy
     */
    public InMemoryTable(InMemoryTable table) {
        super(table);
        _relationalSchema = table._relationalSchema;
        // The list is copied so that adding or removing columns on the copy leaves the original's
        // list alone. The column objects themselves are shared, so changes to a column show in
        // both tables.
        _columns.addAll(table._columns);
        _dataSetOptions = table._dataSetOptions;
        _hasCurrentPfsMetadata = table._hasCurrentPfsMetadata;
    }

    @Override
    protected String getDefinitionElementName() {
        return "InMemoryTable";
    }

    public String getType() {
        return getMessage("Type.Table.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }

    /**
     * The SAS name of an in-memory table is its label.
     */
    public String getSasName() throws MetadataException {
        return getLabel();
    }

    /**
     * The database name of an in-memory table is its label.
     */
    public String getDbmsName() throws MetadataException {
        return getLabel();
    }

    /**
     * Returns the columns of the table, brought up to date from the platform services first when
     * the library reads through them.
     */
    public List<Column> getColumns() throws MetadataException {
        return getColumns(true);
    }

    /**
     * Returns the columns of the table.
     *
     * @param refreshFromServer whether the columns may be brought up to date from the platform
     *            services first; false gives the columns as they are held
     * @return a new list of the columns
     * @throws MetadataException if the update fails
     */
    public List<Column> getColumns(boolean refreshFromServer) throws MetadataException {
        // The update runs only when asked for, when the columns are not yet marked current, and
        // when the schema is an InMemorySASLibrary. The flag is not set here, so each such call
        // updates again until setHasCurrentPfsMetadata(true) is called.
        if (refreshFromServer && !_hasCurrentPfsMetadata && _relationalSchema instanceof InMemorySASLibrary) {
            // Only InMemoryColumn columns are handed to the update. Columns of other kinds stay in
            // the table but are not refreshed.
            List<InMemoryColumn> inMemoryColumns = new ArrayList<InMemoryColumn>();
            for (Column column : _columns) {
                if (column instanceof InMemoryColumn) {
                    inMemoryColumns.add((InMemoryColumn) column);
                }
            }
            InMemoryFactory.getInstance().updateTable((InMemorySASLibrary) _relationalSchema, this, inMemoryColumns);
        }
        // A new list each time, so a caller changing the result never changes the table's columns.
        return new ArrayList<Column>(_columns);
    }

    /**
     * Sets the columns of the table.
     *
     * @param columns the columns
     */
    public void setColumns(List<? extends Column> columns) {
        // A null argument leaves the table with no columns. The given list is copied, so later
        // changes to it do not reach the table.
        _columns = new ArrayList<Column>();
        if (columns != null) {
            _columns.addAll(columns);
        }
    }

    /**
     * In-memory tables have no keys: the list is empty.
     */
    public List getKeys() throws MetadataException {
        return getKeys(Key.class);
    }

    /**
     * In-memory tables have no keys: the list is empty for every key type.
     */
    public List getKeys(Class c) throws MetadataException {
        // The class must be Key or a subtype of it; null or any other class throws
        // IllegalArgumentException. Otherwise the result is a fresh empty list.
        if (c == null || !Key.class.isAssignableFrom(c)) {
            String[] args = { Key.class.getName() };
            throw new IllegalArgumentException(IQMetadataResourceBundle.getMessageString("OMAColumn.illegalType.fmt.txt", args));
        }
        return new ArrayList();
    }

    public RelationalSchema getRelationalSchema() throws MetadataException {
        return _relationalSchema;
    }

    /**
     * Sets the schema (library) that holds the table.
     *
     * @param relationalSchema the schema
     */
    public void setRelationalSchema(RelationalSchema relationalSchema) {
        _relationalSchema = relationalSchema;
    }

    /**
     * @see TableResource#setAccessingSASLibraryWhenUnresolved(SASLibrary)
     */
    public void setAccessingSASLibraryWhenUnresolved(SASLibrary lib) {
        _relationalSchema = lib;
    }

    public String getDataSetOptionsAsString() {
        return _dataSetOptions;
    }

    /**
     * Sets the data set options to put after the table name.
     *
     * @param options the options, null for none
     */
    public void setDataSetOptionsAsString(String options) {
        // Null is stored as "", so the options are never null; writeExternalReference trims them
        // without a check.
        _dataSetOptions = (options == null) ? "" : options;
    }

    /**
     * Records whether the columns are up to date with the platform services.
     *
     * @param current true once the columns were read from the server
     */
    public void setHasCurrentPfsMetadata(boolean current) {
        _hasCurrentPfsMetadata = current;
    }

    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeExternalReference(thisElement, writingContext);
        // Options that are empty or only whitespace are not written, and they read back as "".
        if (_dataSetOptions.trim().length() > 0) {
            setAttr(thisElement, "options", _dataSetOptions);
        }
    }

    /**
     * Reads the data set options, and the character and numeric column references that
     * {@link com.ralnoro.iquery.metadata.physical.oma.OMATable#writeReposColumns} wrote for the
     * columns, as "persistenceID,sasName" entries separated by semicolons (doubled inside names).
     */
    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        setDataSetOptionsAsString(attrsProvider.consumeAttr("options"));
        ReadingContextV2 readingContext = attrsProvider.getReadingContext();
        // Character columns are added before numeric ones, so they come first in the column list.
        String attr = attrsProvider.consumeAttr("charCols");
        if (attr != null) {
            parseAndAddColumns(attr, readingContext, false);
        }
        attr = attrsProvider.consumeAttr("numCols");
        if (attr != null) {
            parseAndAddColumns(attr, readingContext, true);
        }
    }

    /**
     * Splits the attribute at single semicolons into "persistenceID,sasName" entries. For example,
     * "a1,NAME;b2,X;;Y" gives "a1,NAME" and "b2,X;Y". A lone semicolon at the very end closes the
     * entry and leaves an empty one.
     */
    private void parseAndAddColumns(String attr, ReadingContextV2 readingContext, boolean typeIsNumeric) throws SAXException {
        StringBuilder entry = new StringBuilder();
        int length = attr.length();
        for (int i = 0; i < length; i++) {
            char c = attr.charAt(i);
            if (c == ';') {
                if (i + 1 < length && attr.charAt(i + 1) == ';') {
                    // a doubled semicolon stands for one inside a name
                    entry.append(';');
                    i++;
                } else {
                    addColumn(entry.toString(), readingContext, typeIsNumeric);
                    entry.setLength(0);
                }
            } else {
                entry.append(c);
            }
        }
        // The last entry has no closing semicolon, so it is added after the loop. An empty or
        // trailing entry has no comma and adds nothing.
        addColumn(entry.toString(), readingContext, typeIsNumeric);
    }

    private void addColumn(String entry, ReadingContextV2 readingContext, boolean typeIsNumeric) throws SAXException {
        // The split is at the first comma, so a comma may appear in the SAS name but not in the
        // persistence ID.
        int comma = entry.indexOf(',');
        if (comma >= 0) {
            String persistenceID = entry.substring(0, comma);
            String sasName = entry.substring(comma + 1);
            InMemoryColumn column = (InMemoryColumn) readingContext.getObjectForNewObjectElement(persistenceID, "InMemoryColumn");
            column.setExternalReferenceInfo(sasName, typeIsNumeric);
            column.setOwningTable(this);
            // A column already held, for example one added through addUnresolvedChildResource, is
            // not added twice. Its reference info and owner are still updated.
            if (!_columns.contains(column)) {
                _columns.add(column);
            }
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        super.addRelationshipsToUnresolvedResources(mapping);
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Columns", new ArrayList(_columns));
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The schema is replaced only when the old object is the one held and the new one is a
        // schema. Objects that are neither the schema nor a column are ignored.
        if (oldObject == _relationalSchema && newObject instanceof RelationalSchema) {
            _relationalSchema = (RelationalSchema) newObject;
        } else if (oldObject instanceof Column) {
            replaceInList(_columns, oldObject, newObject);
        }
    }

    /**
     * The children of a table are its columns, whatever the type asked.
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // The columns are listed without a server update, so walking the resource tree never calls
        // the platform services.
        return getColumns(false);
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _relationalSchema;
    }

    /**
     * Adds a column to the table and makes the table its owner.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof InMemoryColumn) {
            InMemoryColumn column = (InMemoryColumn) childResource;
            if (!_columns.contains(column)) {
                _columns.add(column);
            }
            // The owner is set even when the column was already in the list.
            column.setOwningTable(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A parent that is not a schema is ignored, and the schema held is kept.
        if (parentResource instanceof RelationalSchema) {
            _relationalSchema = (RelationalSchema) parentResource;
        }
    }

    /**
     * Copies the label, description and data set options of the given table.
     */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        if (sourceResource instanceof Table) {
            Table source = (Table) sourceResource;
            setLabel(source.getLabel());
            setDescription(source.getDescription());
            setDataSetOptionsAsString(source.getDataSetOptionsAsString());
        }
    }

    public String getSearchString() throws MetadataException {
        // For label "SALES" this starts "*[@Name='SALES']", followed by the schema's condition in
        // brackets when the schema is a repository resource.
        StringBuilder search = new StringBuilder("*[@Name='");
        search.append(getLabel()).append("']");
        if (_relationalSchema instanceof AbstractModelRepositoryResource) {
            search.append('[').append(((AbstractModelRepositoryResource) _relationalSchema).getUsedBySearchString(getResourceType())).append(']');
        }
        return search.toString();
    }

    @Override
    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
        ExternalResourceType type = getResourceType();
        StringBuilder search = new StringBuilder(usingType.getAssociationToTypeName(type));
        search.append("/*[@Name='").append(getLabel()).append("']");
        if (_relationalSchema instanceof AbstractModelRepositoryResource) {
            search.append('/').append(((AbstractModelRepositoryResource) _relationalSchema).getUsedBySearchString(type));
        }
        return search.toString();
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "Tables";
    }
}
