package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * In-memory implementation of <code>Column</code>, for the columns of the tables defined at
 * runtime: tables read from a library through platform services, the result tables of queries
 * and the query tables.
 */
public class InMemoryColumn extends InMemoryResourceImpl implements Column {

    /** The table that holds the column. */
    private Table _owningTable;

    private String _sasName;
    private String _sasType;
    private int _sasLength;
    private String _sasFormat;
    private String _dbmsName;
    private int _dbmsType;
    private int _dbmsLength;

    /**
     * Construct a new empty column.
     */
    public InMemoryColumn() {
        // the properties are set afterwards
    }

    @Override
    protected String getDefinitionElementName() {
        return "InMemoryColumn";
    }

    public String getType() {
        return getMessage("Type.Column.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Column;
    }

    /**
     * The expression type comes from the database type when it is a known JDBC type, and else
     * from the SAS type: 3 for character "C", 2 for numeric "N", 0 when unknown.
     */
    public int getExpressionType() {
        // The result stays 0 when the database type is unset and the SAS type is neither "C" nor
        // "N".
        int out = 0;
        boolean fromDbmsType = false;
        // A database type of 0 is taken as unset, since 0 is both the field default and the
        // default on reading. java.sql.Types.NULL is also 0, so it falls back to the SAS type.
        if (_dbmsType != 0) {
            try {
                // fromDbmsType is set only after getExprType returns, so an exception leaves out
                // at 0 and the SAS type decides.
                out = ExpressionUtil.getExprType(_dbmsType);
                fromDbmsType = true;
            } catch (IQueryServicesRuntimeException e) {
                // not a JDBC type with an expression type: use the SAS type
                fromDbmsType = false;
            }
        }
        if (!fromDbmsType) {
            // The literal comes first so that a null SAS type gives false here, not an exception,
            // and the result stays 0.
            if ("C".equalsIgnoreCase(_sasType)) {
                out = 3;
            } else if ("N".equalsIgnoreCase(_sasType)) {
                out = 2;
            }
        }
        return out;
    }

    public Table getOwningTable() {
        return _owningTable;
    }

    /**
     * Sets the table that holds the column.
     *
     * @param table the owning table
     */
    public void setOwningTable(Table table) {
        _owningTable = table;
    }

    public String getSasName() {
        return _sasName;
    }

    /**
     * @param sasName the SAS name of the column
     */
    public void setSasName(String sasName) {
        _sasName = sasName;
    }

    public String getSasType() {
        return _sasType;
    }

    /**
     * @param sasType the SAS type of the column, "C" or "N"
     */
    public void setSasType(String sasType) {
        _sasType = sasType;
    }

    public int getSasLength() {
        return _sasLength;
    }

    /**
     * @param sasLength the SAS length of the column
     */
    public void setSasLength(int sasLength) {
        _sasLength = sasLength;
    }

    public String getSasFormat() {
        return _sasFormat;
    }

    /**
     * @param sasFormat the SAS format of the column, null for none
     */
    public void setSasFormat(String sasFormat) {
        _sasFormat = sasFormat;
    }

    /**
     * Returns the name of the column in the database, null when it has none (a query result).
     *
     * @return the database name
     */
    public String getDbmsName() {
        return _dbmsName;
    }

    /**
     * @param dbmsName the name of the column in the database
     */
    public void setDbmsName(String dbmsName) {
        _dbmsName = dbmsName;
    }

    /**
     * Returns the JDBC type of the column (a {@link java.sql.Types} value).
     *
     * @return the database type
     */
    public int getDbmsType() {
        return _dbmsType;
    }

    /**
     * @param dbmsType the JDBC type of the column
     */
    public void setDbmsType(int dbmsType) {
        _dbmsType = dbmsType;
    }

    public int getDbmsLength() {
        return _dbmsLength;
    }

    /**
     * @param dbmsLength the length of the column in the database
     */
    public void setDbmsLength(int dbmsLength) {
        _dbmsLength = dbmsLength;
    }

    /**
     * In-memory tables have no keys.
     *
     * @return false
     */
    public boolean isUniqueKey() {
        return false;
    }

    /**
     * In-memory tables have no keys.
     *
     * @return false
     */
    public boolean isPrimaryKey() {
        return false;
    }

    /**
     * In-memory tables have no keys.
     *
     * @return false
     */
    public boolean isForeignKey() {
        return false;
    }

    /**
     * In-memory tables have no indexes.
     *
     * @return false
     */
    public boolean isIndex() {
        return false;
    }

    /**
     * Copies the metadata that the platform services report for this column.
     *
     * @param pfsColumn the column as read from the server
     */
    public void updatePfsMetadata(InMemoryColumn pfsColumn) {
        // The owning table is not copied, so the column stays in its current table. pfsColumn must
        // not be null.
        setLabel(pfsColumn.getLabel());
        setDescription(pfsColumn.getDescription());
        _sasName = pfsColumn._sasName;
        _sasType = pfsColumn._sasType;
        _sasLength = pfsColumn._sasLength;
        _sasFormat = pfsColumn._sasFormat;
        _dbmsName = pfsColumn._dbmsName;
        _dbmsType = pfsColumn._dbmsType;
        _dbmsLength = pfsColumn._dbmsLength;
    }

    /**
     * Records the SAS name and type that a saved table keeps for its columns.
     *
     * @param sasName the SAS name of the column
     * @param typeIsNumeric true for a numeric column, false for a character column
     */
    public void setExternalReferenceInfo(String sasName, boolean typeIsNumeric) {
        // Any other value of typeIsNumeric is impossible, so the SAS type is always "N" or "C"
        // after this call.
        _sasName = sasName;
        _sasType = typeIsNumeric ? "N" : "C";
        // The SAS name becomes the label only when no label is set; an existing label is kept.
        if (getLabel() == null || getLabel().length() == 0) {
            setLabel(sasName);
        }
    }

    /**
     * Two columns are the same physical column when they have the same SAS name and type.
     */
    @Override
    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Identity matches first. Otherwise any Column matches on SAS type and name alone,
        // ignoring lengths, format, database fields and owning table. Same-named columns of
        // different tables are therefore equivalent.
        boolean out = this == res;
        if (!out && res instanceof Column) {
            Column other = (Column) res;
            out = sameIgnoreCase(_sasType, other.getSasType()) && sameIgnoreCase(_sasName, other.getSasName());
        }
        return out;
    }

    @Override
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeExternalReference(thisElement, writingContext);
        setAttr(thisElement, "sasName", _sasName);
        setAttr(thisElement, "sasType", _sasType);
        // The 0 defaults here match those in consumeExternalReferenceAttributes, so an unset
        // length or type reads back as 0.
        setIntAttr(thisElement, "sasLength", _sasLength, 0);
        setAttr(thisElement, "sasFormat", _sasFormat);
        setAttr(thisElement, "dbmsName", _dbmsName);
        setIntAttr(thisElement, "dbmsType", _dbmsType, 0);
        setIntAttr(thisElement, "dbmsLength", _dbmsLength, 0);
    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // The attribute names must match those written in writeExternalReference. They are read
        // after the superclass has consumed its own attributes.
        _sasName = attrsProvider.consumeAttr("sasName");
        _sasType = attrsProvider.consumeAttr("sasType");
        _sasLength = attrsProvider.consumeIntAttr("sasLength", 0);
        _sasFormat = attrsProvider.consumeAttr("sasFormat");
        _dbmsName = attrsProvider.consumeAttr("dbmsName");
        _dbmsType = attrsProvider.consumeIntAttr("dbmsType", 0);
        _dbmsLength = attrsProvider.consumeIntAttr("dbmsLength", 0);
    }

    /**
     * The owning table is the only resource a column refers to.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * The owning table is the only resource a column refers to.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        // Only the owning table, matched by identity, is replaced, and only by a Table. The
        // recursive flag makes no difference.
        if (oldResource == _owningTable && newResource instanceof Table) {
            _owningTable = (Table) newResource;
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (oldObject == _owningTable && newObject instanceof Table) {
            _owningTable = (Table) newObject;
        }
    }

    /**
     * Columns have no children.
     */
    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _owningTable;
    }

    /**
     * Columns have no children; nothing is kept.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // a column holds no other resource
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A parent that is not a Table is ignored and the current owning table is kept.
        if (parentResource instanceof Table) {
            _owningTable = (Table) parentResource;
        }
    }

    /**
     * Copies the label, description, SAS name and SAS type of the given column.
     */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // Lengths, format and database fields are not copied, and a source that is not a Column
        // changes nothing.
        if (sourceResource instanceof Column) {
            Column source = (Column) sourceResource;
            setLabel(source.getLabel());
            setDescription(source.getDescription());
            _sasName = source.getSasName();
            _sasType = source.getSasType();
        }
    }

    /**
     * A column is found by its SAS name within its table.
     */
    public String getSearchString() throws MetadataException {
        // For SAS name AGE this gives *[@Name='AGE']. When the owning table is a repository
        // resource, its used-by filter follows in brackets.
        StringBuilder search = new StringBuilder("*[@Name='");
        search.append(_sasName).append("']");
        if (_owningTable instanceof AbstractModelRepositoryResource) {
            search.append('[').append(((AbstractModelRepositoryResource) _owningTable).getUsedBySearchString(getResourceType())).append(']');
        }
        return search.toString();
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "Columns";
    }
}
