/*
 * Pairs a physical column with the data source table that owns it, and takes part in model
 * persistence as a "DSColumn" element whose column is written as a related object under "Column".
 * Two instances are equal when both the table and the column match. When the physical column has
 * not been resolved (isLive() false), the SAS name and type consumed from external-reference
 * attributes stand in for getSasName, getSasType, getLabel and getExpressionType. Most other
 * column getters call unresolvedCheck() before delegating to the wrapped column. As a physical
 * resource it reports the Column type, has no children, and names the owning table as its parent.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A physical column qualified by the data source table that owns it.
 */
public class QualifiedColumnImpl extends AbstractModelItem implements QualifiedColumn, 
SecuredObjectInterface, ResourceRelationshipInterface, LazyWrittenInterface, 
IntermediateSource {
    
    /**
     * Constructs a qualified column without initializing anything.  Should be
     * followed by calls to setOwningTable and setPhysicalColumn.
     */
    public QualifiedColumnImpl()
    {
    }


    /**
     * Unlike the no-argument constructor followed by the package-private setters, this path
     * validates its arguments, throwing IllegalArgumentException with a localized message for a
     * null table, a null column, or a column that is itself a qualified column.
     */
    public QualifiedColumnImpl(DataSourceTable table, com.ralnoro.iquery.metadata.physical.Column col)
    {
        String error = null;
        if(table == null)
        {
            error = IQMetadataResourceBundle.getStringResource(
                "QualifiedColumnImpl.NullTable.txt");
            throw new IllegalArgumentException(error);
        }
        if(col == null)
        {
            error = IQMetadataResourceBundle.getStringResource(
                "QualifiedColumnImpl.NullColumn.txt");
            throw new IllegalArgumentException(error);
        }
        // A qualified column cannot itself be the wrapped column.
        if(col instanceof QualifiedColumnImpl)
        {                
            error = IQMetadataResourceBundle.getStringResource(
                "QualifiedColumnImpl.InvalidColumnType.txt");
            throw new IllegalArgumentException(error);
        }
        
        _upwardReferenceToDataSourceTable = table;
        _column = col;
    }
    
    protected String getDefinitionElementName() {return "DSColumn";}

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        
        // Only the column is written as a related object; consumeRelatedObjects reads it back
        // under the same "Column" name.
        writeRelatedObject(_column, thisElement, writingContext, "Column");
    }
    
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        
        _column = (com.ralnoro.iquery.metadata.physical.Column) riHolder.consumeObject("Column");
    }
    
    protected void readDefinitionV1(
        Element thisElement,
        ReadingContext readingContext)
        throws MetadataException
    {
        // Version-1 files carry the owning table as an item reference in the "dsid" attribute, and
        // the column as the single child element.
        _upwardReferenceToDataSourceTable = 
            (DataSourceTable) v1_readItemUseFromAttribute(thisElement,"dsid",readingContext);
        _column = (com.ralnoro.iquery.metadata.physical.Column) 
            pre92_readItemDirectlyUnderElement(thisElement,readingContext,new Class[]{com.ralnoro.iquery.metadata.physical.Column.class});

        // Register this qualified column with its owning table.
        if(_upwardReferenceToDataSourceTable instanceof DataSourceTableImpl)
        {
           // Only a DataSourceTableImpl learns of this column here; any other DataSourceTable
           // implementation is left unregistered.
           DataSourceTableImpl tImpl = 
                (DataSourceTableImpl)_upwardReferenceToDataSourceTable;
           tImpl.addQualifiedColumn(this);      
        }
    }

    // Reads the only item directly under the element and checks its type
    private static AbstractModelItem pre92_readItemDirectlyUnderElement(
        Element parentElement,
        ReadingContext readingContext,
        Class[] allowedTypes)
        throws MetadataException
    {
        // Returns null when there is no single subelement or it reads as null; only a non-null
        // result is checked against allowedTypes.
        AbstractModelItem out = null;
    
        Element subelement = getOnlySubelement(parentElement);
        if (subelement != null)
        {
            out = readingContext.readModelElement(subelement);
            if (out != null) v1_validateItemTypeDuringReading(out,allowedTypes);
        }
        
        return out;
    }

    ////////////////////////////////////////////////////////////////
    ///// identity-related and Column-related methods  /////////////
    ////////////////////////////////////////////////////////////////    
    
    public boolean equals(Object obj) {
        // Anything that is not a QualifiedColumnImpl, including null, compares unequal.
        boolean rc = false;
        if (obj instanceof QualifiedColumnImpl) {
            QualifiedColumnImpl qcol2 = (QualifiedColumnImpl)obj;
            // return true iff the two DataSourceTables and the two Columns are
            // the same; think carefully before updating this method.
            rc = 
                same(qcol2._upwardReferenceToDataSourceTable, this._upwardReferenceToDataSourceTable) && 
                    same(qcol2._column, this._column);
        }
        return rc;
    }
    
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike: with both fields null
        // the result is (17*3+0)*3+0 = 153.
        int hashCode = 17;
        hashCode = hashCode * 3 + (_column == null ? 0 : _column.hashCode());
        hashCode = hashCode * 3 + (_upwardReferenceToDataSourceTable == null ? 0 : _upwardReferenceToDataSourceTable.hashCode());
        return hashCode;
    }    
    
    ////////////////////////////////////////////////////////////////
    ///// Column-related methods  //////////////////////////////////
    ////////////////////////////////////////////////////////////////

    public int getExpressionType() {
        // Unresolved columns fall back on the stored SAS type, compared case-insensitively: "n"
        // gives 2, "C" gives 3, and null or any other text gives 0.
        int out;
        if (isLive())
            out = _column.getExpressionType();
        else if ("N".equalsIgnoreCase(_sasColumnTypeWhenUnresolved))
            out = 2;
        else if ("C".equalsIgnoreCase(_sasColumnTypeWhenUnresolved))
            out = 3;
        else
            out = 0;
        return out;
    }
    
    /**
     * @return the owning data source table
     */
    public DataSourceTable getDataSource() throws MetadataException {
        return _upwardReferenceToDataSourceTable;
    }

    public com.ralnoro.iquery.metadata.physical.Table getOwningTable()
            throws MetadataException {
        // The owning DataSourceTable is returned as a physical Table, so getParentResource reports
        // the same object as getDataSource.
        return _upwardReferenceToDataSourceTable;
    }

    public String getDbmsName() throws MetadataException {
        unresolvedCheck();
        return _column.getDbmsName();
    }

    public int getDbmsType() throws MetadataException {
        unresolvedCheck();
        return _column.getDbmsType();
    }

    public int getDbmsLength() throws MetadataException {
        unresolvedCheck();
        return _column.getDbmsLength();
    }

    public String getSasName() throws MetadataException {
        // Starts with the fallback name, which is null unless consumeExternalReferenceAttributes
        // supplied one, and is replaced only when the column is live.
        String out = _sasColumnNameWhenUnresolved;
        if (isLive())
            out = _column.getSasName();
        return out;
    }

    public String getSasType() throws MetadataException {
        // Same fallback scheme as getSasName, using the stored SAS type.
        String out = _sasColumnTypeWhenUnresolved;
        if (isLive())
            out = _column.getSasType();
        return out;
    }

    public int getSasLength() throws MetadataException {
        unresolvedCheck();
        return _column.getSasLength();
    }

    public String getSasFormat() throws MetadataException {
        unresolvedCheck();
        return _column.getSasFormat();
    }

    public String getDescription() {
        unresolvedCheck();
        return _column.getDescription();
    }

    public String getLabel() {
        String out;
        // An unresolved column is labelled with its stored SAS name, so toString and
        // getIdentityString can carry a null label.
        if (isLive())
            out = _column.getLabel();
        else
            out = _sasColumnNameWhenUnresolved;
        return out;
    }

    public String toString() {
        return getLabel();
    }

    public String getIdentityString()
    {
        // The third argument is the literal "-", filled into the three-argument identity format
        // alongside the element name and label.
        String[] msgArgs = {"DSColumn",getLabel(),"-"};
        String msg = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",msgArgs);
        return msg;
    }
    
    ////////////////////////////////////////////////////////////////
    //////////////// Replace resource methods //////////////////////
    ////////////////////////////////////////////////////////////////
        
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
        replaceResource(oldResource,newResource,model,true);
    }

    /**
     * The recursive flag is ignored; both overloads swap only this object's own column and table
     * references.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
        replaceDirectReferences(oldResource,newResource);
    }

    ////////////////////////////////////////////////////////////////
    ////////// methods called by definitionSeemsUsable() ///////////
    ////////////////////////////////////////////////////////////////
    
    // Methods called by Item.definitionSeemsUsable()
    //
    /**
     * Adds to <code>reasons</code> any reasons detected which seem to imply
     *  that the present item is not usable, but does not seem to imply any 
     *  other item (such as a related item, or another item in the model) is 
     *  not usable.
     */
    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        // Each missing reference adds its own reason, so a column with neither a table nor a
        // physical column reports two.
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if(_upwardReferenceToDataSourceTable == null) {
            reasons.add(new Reason(this,2, 
                50,
                "QualifiedColumnImpl.NoTableDataSourceDefinedForQualifiedColumn.fmt.txt",
                new String[] {getIdentityString()}));
        }
        if(_column == null) {
            reasons.add(new Reason(this,2,
                51,
                "QualifiedColumnImpl.NoColumnDefinedForQualifiedColumn.fmt.txt",
                new String[] {getIdentityString()}));
        }
    }

    public com.ralnoro.iquery.metadata.physical.Column getColumn() {
        return _column;
    }

    public List getKeys() throws MetadataException {
        // Both getKeys overloads always throw UnsupportedOperationException with a localized
        // message.
        String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(errorMsg);
    }

    public List getKeys(Class c) throws MetadataException {
        String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(errorMsg);
    }

    public boolean isUniqueKey() throws MetadataException {
        unresolvedCheck();
        return _column.isUniqueKey();
    }

    public boolean isPrimaryKey() throws MetadataException {
        unresolvedCheck();
        return _column.isPrimaryKey();
    }

    public boolean isForeignKey() throws MetadataException {
        unresolvedCheck();
        return _column.isForeignKey();
    }

    public boolean isIndex() throws MetadataException {
        unresolvedCheck();
        return _column.isIndex();
    }

    /**
     * Sets the data source table that owns this column.
     */
    void setOwningTable(DataSourceTable table)
    {
        // Unlike the two-argument constructor, this setter and setPhysicalColumn accept any value
        // without checks.
        _upwardReferenceToDataSourceTable = table;
    }

    /**
     * Sets the physical column this qualified column is based on.
     */
    void setPhysicalColumn(com.ralnoro.iquery.metadata.physical.Column column)
    {
        _column = column;
    }
    
    ////////////////////////////////////////////
    //////// methods from AbstractModelItem
    ////////////////////////////////////////////

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // The column is counted as part of this item's downward definition, while the owning table
        // goes into the non-downward list below.
        intoList.add(_column);
    }
    
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList) {
        intoList.add(_upwardReferenceToDataSourceTable);
    }
    

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Each field is passed through replace() on its own, so a single call can swap the column,
        // the table, or both.
        _column = (com.ralnoro.iquery.metadata.physical.Column)replace(_column, oldObject, newObject);
        _upwardReferenceToDataSourceTable = (DataSourceTable)replace(_upwardReferenceToDataSourceTable, oldObject, newObject);
    }

    
    ////////////////////////////////////////////////////////////////
    //////////////// FIELDS ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    /**
     * The physical column on which this qualified column is based.
     */
    private com.ralnoro.iquery.metadata.physical.Column _column; 
    
    /**
     * The data source table that owns the column.
     */
    private DataSourceTable _upwardReferenceToDataSourceTable;
    
    // if the physical column has not been resolved, these fields hold its
    // name and type for user feedback
    private String _sasColumnNameWhenUnresolved;
    /**
     * Both fallback fields are set only by consumeExternalReferenceAttributes;
     * writeExternalReference writes them back out through getSasName and getSasType whenever the
     * column is not live.
     */
    private String _sasColumnTypeWhenUnresolved;

    
    ////////////////////////////////////////////
    //////// Create Partial Model methods
    ////////////////////////////////////////////

    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        // Both partial-model checks delegate to the owning table, so they require a non-null table
        // that is an AbstractModelItem, or the cast fails.
        return ((AbstractModelItem)_upwardReferenceToDataSourceTable).isLocatedExternalToGivenModel(model);
    }

    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        return ((AbstractModelItem)_upwardReferenceToDataSourceTable).isReachableViaPersistenceFromGivenModel(model);
    }

    ///// I/O methods specific to being an external reference /////
    
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // The getters are used here, so a live column writes its current SAS name and type;
        // consumeExternalReferenceAttributes reads the same "sasName" and "sasType" attributes
        // back.
        setAttr(thisElement,"sasName",getSasName());
        setAttr(thisElement,"sasType",getSasType());
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // The superclass consumes its attributes first, then these two values become the fallbacks
        // used when the column is unresolved.
        _sasColumnNameWhenUnresolved = attrsProvider.consumeAttr("sasName");
        _sasColumnTypeWhenUnresolved = attrsProvider.consumeAttr("sasType");
    }

    
    ///////////////////////////////////////////////////////////////////////////////
    //////  physical resource methods
    ///////////////////////////////////////////////////////////////////////////////

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException
    {   
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException
    {
        // Returns null rather than an empty list, consistent with hasChildResources always
        // reporting false.
        return null;
    }

    public PhysicalResource getParentResource() throws MetadataException
    {
        return getOwningTable();
    }
    
    public ExternalResourceType getResourceType()
    {
        return ExternalResourceType.Column;
    }

    
    public String getSearchString() throws MetadataException
    {
        return null;
    }
    

    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException
    {
        return null;
    }

    public boolean hasChildResources()
    {
        return false;
    }

    public boolean hasParentResource()
    {
        // Always true, even while no owning table has been set.
        return true;
    }

    
    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException
    {
        // Falls back to a name match against any physical Column: types are compared first,
        // ignoring case, and names only when the types match; a type "C" column named "REGION"
        // matches one of type "c" named "Region".
        boolean equivalent = equals(res);
        if (!equivalent)
        {
            if ((res instanceof com.ralnoro.iquery.metadata.physical.Column) )
            {
                com.ralnoro.iquery.metadata.physical.Column oColumn = (com.ralnoro.iquery.metadata.physical.Column)res;

                // check to see if names match ignoring case for column name and column type.
                  if (sameIgnoreCase(this.getSasType(), oColumn.getSasType()) ) {
                      String tName = this.getSasName();
                      String oName = oColumn.getSasName();
                      equivalent = sameIgnoreCase(tName, oName);
                    } 
            }
        }
        return equivalent;
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException
    {
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException 
    {
    
    }

}
