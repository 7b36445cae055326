package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The BI SDK data source table object.
 */
public class DataSourceTableImpl
    extends DataSourceImpl implements DataSourceTable, SecuredObjectInterface, ResourceRelationshipInterface, FilterSetMember, CopyFromInterface {
	
	private RelationalServer _server;
	
	private RelationalSchema _schema;
	
	private Table _table;
	
	private List _columns = ListUtils.newList();
	
	private static final boolean DEFAULTVALUE_COLUMNS_ARE_MANAGED = false;
	
	private boolean _columnsAreManaged = DEFAULTVALUE_COLUMNS_ARE_MANAGED;
	
	private ColumnManagerImpl _columnManager = new ColumnManagerImpl(this);
	
	static class ReadModification 
	    implements DataSourceTable.ReadModification {
		
		List _keptPhysColsAutoAdded;
		
		List _omittedPhysColsAutoAdded;
		
		List _qualifiedColumnsCreated;
		
		DataSourceTableImpl _dst;
		
		ReadModification(DataSourceTableImpl dsti) {
			super();
			_dst = dsti;
		}
		
		public DataSourceTable getDataSource() { return _dst; }
		
		boolean hasModsToTellAPIUser() { return _keptPhysColsAutoAdded!=null && _keptPhysColsAutoAdded.size()>0; }
		
		/**
		 * Return the list of Columns that are kept and automatically added to the Column Manager
		 * by which to manage this data source. If no columns were added to the kept list, what gets
		 * returned is an empty list. (Note: the ReadModification object stores the data to be returned
		 * so the metadata for the object does not need to be changed and re-read.)
		 * @return A list of Column objects added to the Column Manager.  
		 */
		public List getKeptColumnsAutoAddedToColumnManager() { 
		  return ListUtils.newList(_keptPhysColsAutoAdded);
		}
		void qualifiedColumnAdded(QualifiedColumnImpl qci) {
			if (_qualifiedColumnsCreated==null) { _qualifiedColumnsCreated = ListUtils.newList(); }
			_qualifiedColumnsCreated.add(qci);
		}
		
		/**
		 * Return a human reading type string indicating what columns were added to this object. The format of the return string
		 * value is not strictly defined and not guaranteed to be stable between releases. 
		 * @return A human reading type string.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			if (_keptPhysColsAutoAdded!=null) { 
				buf.append("Kept columns auto added: ");
				colsIntoBuffer(_keptPhysColsAutoAdded, buf);
				buf.append('\n');
			}
			if (_omittedPhysColsAutoAdded!=null) {
				buf.append("Omitted columns auto added: ");
				colsIntoBuffer(_omittedPhysColsAutoAdded, buf);
				buf.append('\n');
			}
			if (_qualifiedColumnsCreated!=null) {
				buf.append("Qualfied columns auto added: ");
				colsIntoBuffer(_qualifiedColumnsCreated, buf);
				buf.append('\n');
			}
			return buf.toString();
		}
		private void colsIntoBuffer(List cols, StringBuffer buf) {
			Iterator it = cols.iterator();
			while(it.hasNext()) {
				Column col = (Column)it.next();
				String sasName = "";
				try {
				  sasName = col.getSasName();
				} catch(MetadataException mde) {}
				buf.append(sasName);
				if (it.hasNext()) { buf.append(','); }
			}
		}
		
	}
	
	static class ColumnManagerResultsImpl 
	    implements ColumnManager.ColumnManagerResults {
		
		private List _physColsAdded;
		
		private List _physColsOmitted;
		
		ColumnManagerResultsImpl(List physColsAdded, List physColsOmitted) {
			super();
			_physColsAdded = physColsAdded;
			_physColsOmitted = physColsOmitted;
		}
		
		public Collection getRemovedColumns() {
			return ListUtils.newList(_physColsOmitted);
		}
		
		public Collection getAddedColumns() {
			return ListUtils.newList(_physColsAdded);
		}
		
		
	}
	
	private static final IMLETableAggregation DEFAULTVALUE_AGGREGATE_IMLE_DATA = IMLETableAggregation.USE_METADATA_SETTING;
	
	private IMLETableAggregation _aggregateIMLEData = DEFAULTVALUE_AGGREGATE_IMLE_DATA;
	
	// constants
	private static final Logger _logger = Logger.getLogger( DataSourceTableImpl.class );

	/**
	 * Standard constructor. This constructor is intended to be used within the framework itself.
	 */
	public DataSourceTableImpl() {
	}

	/**
	 * Constructor to be used within the framework to create an object.
	 * @param businessModel The underlying Business Model.
	 * @param inputAccessPath The OMA access path to use
	 * @param inputTable The table that this works on.
	 * @throws MetadataException If encountered in validating input or processing.
	 */
	DataSourceTableImpl( AbstractBusinessModel businessModel, 
						  	    AccessPathToRelationalData inputAccessPath,
						  	    Table inputTable ) throws MetadataException {
		super(businessModel);
		if ( inputAccessPath == null ) {	
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataSourceTableImpl.AccessPathArgument.txt"));
		}
		if ( inputTable == null ) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataSourceTableImplTableArgument.txt"));	
		}
		
		// General Info of this data source comes from the Table Metadata
		setAccessPath(inputAccessPath);
		_table = inputTable;
		setLabel(_table.getLabel());
		setDescription(_table.getDescription());

		// Always start with all columns in the table:
		loadColumns();
		// IMLE tables start with managed columns that do not automatically keep new columns
		if(!_table.isUnresolved() && isIMLETable())
		{
			setColumnsAreManaged(true);
			// New physical columns that appear later stay omitted until they are kept explicitly.
			_columnManager.setAutoKeepNewColumns(false);
		}
	}

	/**
	 * Return the prefix to prepend to new IDs, e.g. &quot;PK_&quot;
	 * @return The prefix to prepend to new IDs, e.g. &quot;PK_&quot;
	 */
	protected String getDefaultIDPrefix() {
		return "DST_";
	}
	
	/**
	 * Replace references to the given Resource.
	 * <p>
	 * NOTE: this is part of the implementation of ResourceRelationshipInterface and is
	 * NOT a public API for the Java BI SDK.
	 * </p>
	 * @param oldResource The Resource being replaced or changed somehow.
	 * @param newResource The new Resource to take its place. Note, this should either be
	 * an unresolved Resource if the original Resource should be removed altogether or a
	 * Resource of the same type as the Resource that was passed in.
	 * @param model The model in which this context occurs.
	 * @throws com.ralnoro.iquery.metadata.MetadataException If unable to complete the operation.
	 */
	public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource, BusinessModel model )
		throws MetadataException {
		replaceResource(oldResource,newResource,model,true);
	}
	
	 /**
	  * Replace references to the non-Column given Resource.
	  * <p>
	  * NOTE: this is part of the implementation of ResourceRelationshipInterface and is
	  * NOT a public API for the Java BI SDK.
	  * </p>
	  * @param oldResource The Resource being replaced or changed somehow.
	  * @param newResource The new Resource to take its place. Note, this should either be
	  * an unresolved Resource if the original Resource should be removed altogether or a
	  * Resource of the same type as the Resource that was passed in.
	  * @param model The model in which this context occurs.
	  * @param recursive If traversing to dependent resources should be done. If <b>false</b>, 
	  * only direct ivars of this object are checked for replacement.
	  * @throws com.ralnoro.iquery.metadata.MetadataException If unable to complete the operation.
	  */
	 public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource, BusinessModel model, boolean recursive )
		throws MetadataException {
		changeableCheck();
		
		super.replaceResource(oldResource,newResource,model, recursive);
		
		_server = (RelationalServer) Utils.replaceResource(_server, oldResource, newResource, model, recursive);
		_schema = (RelationalSchema) Utils.replaceResource(_schema, oldResource, newResource, model, recursive);
		_table = (Table) Utils.replaceResource(_table, oldResource, newResource, model, recursive);
		
		// replace any columns in _columns list, including replacing QualifiedColumns when they are the old resource
		for(int i=_columns.size()-1; i>=0; i--){
			Column col = (Column)_columns.get(i);
			col.replaceResource(oldResource, newResource, model, recursive);
			// If 'col' is 'oldResource' and 'newResource' is already in the _columns list, keeping both would
			// leave two QualifiedColumns referring to the same Column, so 'col' is removed from the list. Otherwise,
			// 'col' (the old QualifiedColumn) is replaced with 'newResource', the new QualifiedColumn.
			if(col == oldResource && newResource instanceof QualifiedColumn) {
				// Only QualifiedColumns owned by this data source are swapped in; a replacement
				// owned by another table leaves the old entry in place.
				if(((QualifiedColumn)newResource).getOwningTable() == this) {
					if(_columns.contains(newResource)) {
						_columns.remove(i);
					}
					else {
						_columns.set(i, newResource);
					}
				}
			}
		}
	}

	/**
	 * Return a copy of this object. 
	 * @return A copy of this object.
	 * @throws java.lang.CloneNotSupportedException 
	 */
	public Object clone ()
	  throws java.lang.CloneNotSupportedException{
		 DataSourceTableImpl dst = (DataSourceTableImpl)super.clone();
		 
		 // An unresolved clone keeps the column list and column manager it shares with the
		 // original.
		 if(!dst.isUnresolved()) {
			 // The copied QualifiedColumns in the cloned data source need to refer to the cloned data source.
			 // Also, there should be one clone for every "real" column.
			 dst._columns = ListUtils.newList();
			 if (_columns != null) {
				 Iterator it = _columns.iterator();
				 while(it.hasNext()) {
					 QualifiedColumn sourceQC = (QualifiedColumn)it.next();
					 // Each QualifiedColumn is rebuilt against the clone so its owning table is
					 // the clone, not the source object.
					 QualifiedColumnImpl newQCol = new QualifiedColumnImpl(dst, sourceQC.getColumn());
					 dst._columns.add(newQCol);
				}
			}
			// make sure ColumnMgr refers to the clone and not the original
			if(_columnManager != null) {
				dst._columnManager = (ColumnManagerImpl) _columnManager.clone();
				// The cloned manager would otherwise still point its owning table at the original
				// data source.
				dst._columnManager.setOwningTable(dst);
			}
		 }
		 return dst;
	}
	
	/**
	 * Set the Access Path that this table uses.
	 * @param path The access path that this data source uses for connection information .
	 * @throws MetadataException If the AccessPath is not valid.
	 */
	public void setAccessPath( AccessPathToRelationalData path ) throws MetadataException {
		if ( path == null  ) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("DataSourceTableImpl.AccessPathArgument.txt"));
		}
		
		_server = path.getRelationalServer();
		_schema = path.getRelationalSchema();
	}
	
	/**
	 * Return the Access Path that this table uses.
	 * @return The Access Path configured for this data source.
	 */
	public AccessPathToRelationalData getAccessPath() {
		return new AccessPathToRelationalData(_server, _schema);
	}
	/**
	 * Return the Access Paths that this data source uses to get  
	 * connection information.
	 * @return A List of the AccessPaths that this data source connects to. 
	 */
	public List getAccessPaths() {
		List outList = ListUtils.newList();
		AccessPath path = getAccessPath();
		outList.add(path);
		return outList;		
	}
	
	public AccessPath getAbstractAccessPath() { return getAccessPath(); }
	
	/**
	 * Return the Table that this data source represents.
	 * @return The Table that this data source represents.
	 */
	public Table getTable() {
		return _table;
	}
	
	/**
	 * Return the qualified columns that are part of this object. 
	 * @return A List of Column objects.
	 * @throws MetadataException If thrown by underlying call
	 */
	public List getColumns() throws MetadataException {
		return ListUtils.newList(_columns);
	}
		
	/**
	 * Not supported.
	 * @throws MetadataException
	 */
	public List getKeys() throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}
				
	/**
	 * Not supported.
	 * @throws MetadataException
	 */
	public List getKeys(Class c) throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}
	
	/**
	 * <p>Return the SAS name of the table that this Data Source Table is based on.</p>
	 * @return The SAS name of the table this data source is based on.
	 * @throws MetadataException If the underlying Table is unresolved.
	 */
	public String getSasName() throws MetadataException {
		String name = null;
		if (_table.isUnresolved()) {
			String []params = { _table.getIdentityString() };
            MessageFormatter error = getMessageFormatter( "RepositoryObject.IsUnresolved.fmt.txt"
                                                        , params );
            throw new MetadataException(error);
        }
		
		name = _table.getSasName();
		return name;
	}

	/**
	 * <p>Return the DBMS name of the table that this Data Source Table is based on.</p>
	 * @return The DBMS name of the table this data source is based on.
	 * @throws MetadataException If the underlying Table is unresolved.
	 */
	public String getDbmsName() throws MetadataException {
		String name = null;
		if (_table.isUnresolved()) {
			String []params = { _table.getIdentityString() };
            MessageFormatter error = getMessageFormatter( "RepositoryObject.IsUnresolved.fmt.txt"
                                                        , params );
            throw new MetadataException(error);
        }
		
		name = _table.getDbmsName();
		return name;
	}

	/**
	 * Get schema information for this table
	 * @return The schema object that relates to this table.
	 * @throws MetadataException
	 */
	public RelationalSchema getRelationalSchema() throws MetadataException{
		return _table.getRelationalSchema();
	}
	

	/**
	 * Returns the column, if any, associated with the specified column
	 * and which is used by this data item.
	 * @param column The column for which a column is sought.
	 * @return The column, or null if not used.
	 */
	public QualifiedColumnImpl getQualifiedColumn( Column column )
	{
		QualifiedColumnImpl qColumn = null;
		Iterator it = _columns.iterator();
		while(it.hasNext() && qColumn == null) {
			QualifiedColumnImpl qci = (QualifiedColumnImpl)it.next();
			Column qciColumn = qci.getColumn();
			if (qciColumn.equals(column)) {
				qColumn = qci;
			}
		}
		return qColumn;
	}

	void addQualifiedColumn(QualifiedColumnImpl col) {
		_columns.add(col);
	}

	/**
	 * See DataItem.getStructure()
	 * @see DataItem#getStructure()
	 */
	public StructureOfData getStructure()
	{
		return StructureOfData.RELATIONAL;
	}
	
	protected String getDefinitionElementName() {
		return "DataSourceTable";
	}

	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
				
		setBooleanAttr(thisElement, "columnsAreManaged", _columnsAreManaged, DEFAULTVALUE_COLUMNS_ARE_MANAGED);
		
		writeRelatedObject(_server, thisElement, writingContext, "Server");
		writeRelatedObject(_schema, thisElement, writingContext, "SASLibrary");
		writeRelatedObject(_table, thisElement, writingContext, "Table");
		writingContext.queueToWriteRelatedItemsOnlyIfUsedWithinModel(_columns, thisElement, "Columns");
		
		// The column manager is written after the columns so that it is read after the columns were added.
		if (_columnsAreManaged == true) {
			writeRelatedObject(_columnManager, thisElement, writingContext, "ColumnManagementInfo");
		}
		setEnumAttr(thisElement, "aggrIMLEData", _aggregateIMLEData, DEFAULTVALUE_AGGREGATE_IMLE_DATA);
		
	}
	
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		
		// flags
		_columnsAreManaged = attrsProvider.consumeBooleanAttr("columnsAreManaged", DEFAULTVALUE_COLUMNS_ARE_MANAGED);

	    // columns
        //   e.g. dataSourceColumnMappings="dscol1,pCol1;dscol2,pCol2"
        String columnMappingsAttr = attrsProvider.consumeAttr("dataSourceColumnMappings");
        if(columnMappingsAttr != null) {
        	ReadingContextV2 readingContext = attrsProvider.getReadingContext();
             // The list read from the mapping attribute replaces _columns; consumeRelatedObjects
             // later appends "Columns" objects to it.
             _columns = processColumnMappingsAttr(columnMappingsAttr, readingContext);
             setOwningTable(); // make sure _columns are "owned" by this data source
        }
        
        _aggregateIMLEData = IMLETableAggregation.consumeValue(attrsProvider, "aggrIMLEData", DEFAULTVALUE_AGGREGATE_IMLE_DATA);

	}
	
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		
		_server = (RelationalServer) riHolder.consumeObject("Server");
		_schema = (RelationalSchema) riHolder.consumeObject("SASLibrary");
		_table = (Table) riHolder.consumeObject("Table");
		List cols = riHolder.consumeObjects("Columns", QualifiedColumn.class);
		_columns.addAll(cols);
		// The current manager is passed as the fallback, so a document without
		// ColumnManagementInfo keeps the manager created with this object.
		_columnManager = (ColumnManagerImpl) riHolder.consumeObject("ColumnManagementInfo", _columnManager);
		
		// Must follow the column and manager reads, because both are replaced above and would
		// otherwise point at no owner or the wrong one.
		setOwningTable(); // make sure _columns are "owned" by this data source

	}

	/**
	 * Create column mappings for the physical columns defined within the repository.
	 * Tokens without a comma are ignored.
	 * @param attr The attribute
	 * @param readingContext The reading context to use
	 * @return The List of processed columns.
	 * @throws SAXException If reading the referenced objects fails.
	 */
	private List processColumnMappingsAttr(String attr, ReadingContextV2 readingContext) throws SAXException {
		ArrayList cols = new ArrayList();
        StringTokenizer st = new StringTokenizer(attr,";");
        while(st.hasMoreTokens())
        {
          String token = st.nextToken();
          int iComma = token.indexOf(',');
          // A token with no comma is skipped. Text before the first comma is the data source
          // column id, and the rest is the physical column id.
          if (iComma >= 0)
          {
            String dsColumnPersistenceID = token.substring(0,iComma);
            String physColPersistenceID = token.substring(iComma+1);
            
            QualifiedColumnImpl newColumn= (QualifiedColumnImpl) readingContext.getObjectForNewObjectElement(dsColumnPersistenceID, "DSColumn");
            OMAColumn omaColumn = (OMAColumn) readingContext.getObjectForUsedObjectElement("ReposColumn", physColPersistenceID, false);
            newColumn.setPhysicalColumn(omaColumn);
            cols.add(newColumn); 
          }
        }
        return cols;
	}
	
	private void setOwningTable() {
		for(int i=0, size=_columns.size(); i<size; i++) {
			QualifiedColumnImpl qci = (QualifiedColumnImpl)_columns.get(i);
			qci.setOwningTable(this);
		}
		_columnManager.setOwningTable(this);
	}
	
    protected void readDefinitionV1( Element thisElement
						  						  	 , ReadingContext readingContext ) throws MetadataException 
    {
        super.readDefinitionV1(thisElement, readingContext); 
        
        _server = (RelationalServer) v1_readItemUnderSubelement( thisElement
                                                            , readingContext
                                                            , "Server"
                                                            , new Class[] { RelationalServer.class } );
        _schema = (RelationalSchema) v1_readItemUnderSubelement( thisElement
                                                              , readingContext
                                                              , "Schema"
                                                              , new Class[] { RelationalSchema.class });
        _table = (Table) v1_readItemUnderSubelement( thisElement
                                                   , readingContext
                                                   , "Table"
                                                   , new Class[] { Table.class } );
    }

    /**
     * Return the default DataSets options associated to this table
     * in string format (the default will include row-level security clauses).
     * @return The default DataSets options.
     * @throws MetadataException  If something happens while reading the table's.
     *                            metadata or permission for row-level security
     */
	public String getDataSetOptionsAsString() throws MetadataException {
		String options = null;
		
		// JOMA classes returns options to use with the table, including
		// an implied WHERE clause based on sql filter
		if ((_table != null) && ! _table.isUnresolved()) {
			options = _table.getDataSetOptionsAsString();
			String filter = null;
			try {
				SessionContextInterface session = getBusinessModel().getSession();
				DataSecurityInterface broker = DataSecurityFactory.getInstance().newBroker(session);
				filter = broker.getDataFilter(this);
			} catch (MetadataException e) {				
				Object[] params = new Object[] { _table.getIdentityString()
											   , e
											   };
				MessageFormatter error = getMessageFormatter("DataSourceTableImpl.ErrorGettingRowLevelSecurity.txt", params);
				if (_logger.isEnabledFor(Level.ERROR)) {
				  _logger.error(error.toString(), e);
				}
				// A failure to read the row-level filter is rethrown, so options are never
				// returned without the security check having run.
				throw new MetadataException(error, e);
			}
			// No row-level security filter could be determined
			if (filter == null) {
				if (_logger.isEnabledFor(Level.WARN)) {
					String[] params = new String[] { _table.getIdentityString() };
					String warn = getMessage("DataSourceTableImpl.WarnGettingRowLevelSecurity.txt", params);
					_logger.warn(warn);
				}
				// play on the safe side in this case
				filter = "1=0"; // add to front of the table options
			} 

			// what is returned from the JOMA table API will be a String such as the
			// following:
			//   WHERE=(prompt_num = 53)
			// also, as another example:
			//   WHERE=(WDO_UNIT_KEY = 2 OR WDO_UNIT_KEY = 3)
			// The BIS filter is ANDed to the existing filter:
			//   WHERE=(BIS filter AND ((prompt_num = 53)))
			if(filter.trim().length() > 0) {
				if(options == null || options.trim().length() == 0) {
					options = "WHERE=(" + filter + ")";
				}
				else {
					// Only the first WHERE= is merged; options without one get a WHERE= added.
					int filterLoc = options.toUpperCase().indexOf("WHERE=");
					if (filterLoc < 0) {
						options = options + " WHERE=(" + filter + ")";
					}
					// also, need to find the appropriate end
					else {
						int parensOpen = 0;
						boolean inQuote = false;
						char quoteChar = ' ';
						int valueLoc = filterLoc + "WHERE=".length();
						int valueEnd = options.length();
						// Scans the WHERE value up to the first space outside parentheses and
						// quotes, or to the end. For "WHERE=(a = 1) OBS=10" the value is "(a = 1)"
						// and the right part is " OBS=10".
						for(int i=valueLoc; i<options.length(); i++) {
							char ch = options.charAt(i);
							if(ch == '(') {
								if(!inQuote) { parensOpen++; }
							} else if (ch == ')') {
								if(!inQuote) { parensOpen--; }
							} else if (ch == '\'' || ch == '"') {
								if(inQuote) {
									if(ch == quoteChar) { inQuote = false; }
								} else {
									inQuote = true;
									quoteChar = ch;
								}
							} else if (ch == ' ') {
								if(parensOpen == 0 && ! inQuote) {
									valueEnd = i;
									break;
								}
							}
						}
						String left = options.substring(0, valueLoc);
						String value = options.substring(valueLoc, valueEnd).trim();
						String right = options.substring(valueEnd, options.length());
						if(value.length() != 0) {
							// The security filter comes first and the existing value is ANDed
							// after it in its own parentheses, e.g. "WHERE=(BIS filter AND
							// ((prompt_num = 53)))".
							filter = filter + " AND (" + value + ")";
						}
						options = left + "(" + filter + ")" + right;
					}
				}										
			}
		}
		return options;
	}
	
	/**
     * Return whether or not case sensitive is in effect for this table.
     * @return <CODE>true</CODE>if case sensitive is enabled for this data source.
     * @throws MetadataException  If something happens while reading the table's.
     *                            metadata is enabled for this data source.
     */
	public boolean isCaseEnabled() throws MetadataException {
		boolean caseEnabled = false;
		if (_table instanceof OMATable) {
			caseEnabled = ((OMATable)_table).isCaseEnabled();
		}
		return caseEnabled;
	}
	

	/**
     * Return whether or not special characters are enabled for this table.
     * @return <CODE>true</CODE>if special characters are enabled for this data source.
     * @throws MetadataException  If something happens while reading the table's
     *                            metadata.
     */
	public boolean isSpecialCharEnabled() throws MetadataException {
		boolean specialCharEnabled = false;
		if (_table instanceof OMATable) {
			specialCharEnabled = ((OMATable)_table).isSpecialCharEnabled();
		}
		return specialCharEnabled;
	}

	private void loadColumns() throws MetadataException {
		_columns.clear();
		
		Iterator it = getColumnsUsingJomaCache(_table).iterator();
		while(it.hasNext()) {
			Column col = (Column)it.next();
			QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, col);
			_columns.add(qCol);
		}
	}
	
	/**
	 * <p>Make sure that the columns contained in the Data Source reflect what the table has now
	 * defined (new columns get a QualifiedColumn).</p>
	 */
	public ReadModification addUnusedColumns() throws MetadataException{
		ReadModification readMod = new ReadModification(this);
		
		List ensureColumns;
		if(_columnsAreManaged == true){
			// The manager decides whether newly found physical columns go to the kept or the
			// omitted list; the result reports which list received them.
			List physCols = _columnManager.autoAddNewPhysicalColumns();
			if(_columnManager.getAutoKeepNewColumns()) {
				readMod._keptPhysColsAutoAdded = physCols;
			}
			else{
				readMod._omittedPhysColsAutoAdded = physCols;
			}
			// In managed mode only kept columns get QualifiedColumns; omitted ones are never added
			// here.
			ensureColumns = _columnManager.getKeptColumns();
		}
		else{
			ensureColumns = getColumnsUsingJomaCache(_table);
		}
		
		// Make sure the column is used by the QualifiedColumns
		if(!ensureColumns.isEmpty()) {
			boolean changed = false;
			IdentityList qcPhysicalColumns = getPhysicalColumnsForQualifiedColumns();
			for(Iterator it = ensureColumns.iterator(); it.hasNext(); ) {
				Column col = (Column)it.next();
			    // IdentityList.add returns true only for a column not already present, so a
			    // physical column that already has a QualifiedColumn gets no second one.
			    boolean qcDoesNotExist = qcPhysicalColumns.add(col);
			    if(qcDoesNotExist) {
			    	QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, col);
					_columns.add(qCol);
					readMod.qualifiedColumnAdded(qCol);
					changed = true;
			    }
			}
		}
		return readMod;
	}
	
	/**
	 * Removes columns from _columns if they are unresolved and unused in the model. 
	 */
	public void removedUnusedUnresolvedColumns() throws MetadataException{
		boolean changed = false;
		List usedColumns = getUsedPhysicalColumns();
		for (Iterator iterator = _columns.iterator(); iterator.hasNext();) {
			QualifiedColumn qc = (QualifiedColumn)iterator.next();
			boolean unresolved = qc.isUnresolved();
			Column phyColumn = qc.getColumn();
			if(!unresolved && phyColumn != null)
				unresolved = phyColumn.isUnresolved();			
			// A column is dropped only when it is unresolved and no model item uses its physical
			// column. A null physical column counts as unused.
			if(unresolved && (phyColumn == null || !usedColumns.contains(phyColumn))){
				iterator.remove();
				changed = true;
			}
		}
	}
	
	/**
	 * <p>
	 * Resolve any columns in the column manager that were unresolvable, using the
	 * columns found in the table of this data source.
	 * </p>
	 */
	void resolveColumnManagerOmittedColumns() throws MetadataException {
		_columnManager.resolveOmittedColumns(_table);
	}
		
	/**
	 * Returns an IdentityList that contains the Physical Columns (QualifiedColumn.getColumn()) 
	 * for each QualifiedColumn in _columns.
	 */
	IdentityList getPhysicalColumnsForQualifiedColumns() {
		int usedSize = _columns.size();
        // The capacity is five times the column count; it only sizes the list and does not limit
        // it.
        IdentityList physicalColumnsUsed = new IdentityList(usedSize*5);
        for(int i=0; i<usedSize; i++) {
        	QualifiedColumn qc = (QualifiedColumn) _columns.get(i);
            physicalColumnsUsed.add(qc.getColumn());
        }
        return physicalColumnsUsed;
	}
	
	/**
	 * OMA and in-memory tables are read with getColumns(false); other tables use their plain
	 * getColumns.
	 */
	static List getColumnsUsingJomaCache(Table table)throws MetadataException {
		List out;
		if(table instanceof OMATable) { out = ((OMATable)table).getColumns(false); }
		else if (table instanceof InMemoryTable) { out = ((InMemoryTable)table).getColumns(false); }
		else { out = table.getColumns(); }
		return out;
	}

	/**
	 * Accumulate any Reason objects that prevent everything in the item
	 * implementing this method from working nominally.  This does
	 * NOT take into account structures referenced by this item, whether
	 * downward or upward.  Just the item, without regard to any other
	 * structure, is considered for the return in this method.
	 * @param reasons A reason object representing a situation in which
	 * this item, just this item will not work or is in some
	 * way 'broken'.
	 */
	protected void accumulateReasonsItemItselfIsUnusable( List reasons )
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		
		if ( _table == null )
		{
			reasons.add(new Reason( this
								  , 2
								  , 41
								  , "DataSourceTableImpl.NoTableDefinedForDataSource.fmt.txt"
								  , new String[] { getIdentityString() }) );
		}
	}
	
	/**
	 * Add all directly referenced items in the Downward definition of
	 * this object.  The Downward definition refers to all objects that
	 * _this_ object refers to meaning that
	 * obj.getReferencedObjects(item) indicates true when
	 * item is added to the given intoList.
	 * @param intoList The list to add the Business Model objects
	 * (or other referenced items) to.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition( List intoList )
	{
		intoList.add(_server);
		intoList.add(_schema);
		intoList.add(_table);
		intoList.add(_columnManager);
	}
	
	/**
	 * See documentation in ModelAssistantInterface
	 * @see com.ralnoro.iquery.metadata.ModelAssistantInterface#replaceDirectReferences(Object,Object) 
	 */
	protected void replaceDirectReferences( Object oldObject, Object newObject )
	{
		_server = (RelationalServer) replace( _server, oldObject, newObject);
		_schema = (RelationalSchema) replace( _schema, oldObject, newObject);
		_table = (Table) replace( _table, oldObject, newObject);
		_columnManager = (ColumnManagerImpl)replace(_columnManager, oldObject, newObject);
	}
	
	/**
	 * Check to see whether it is acceptable to invoke the _copyFrom method using
	 * the given object to the new one.
	 * @param obj The object that can be copied from.
	 * @throws MetadataException If not applicable.
	 */
	protected void checksForCopyingFromObject( Object obj )
	throws MetadataException
	{
		super.checksForCopyingFromObject(obj);
		DataSourceTableImpl fromTable = (DataSourceTableImpl) obj;
		// Copying is allowed only between data sources that point at the very same server, schema
		// and table objects.
		if ( ! (_server == fromTable._server
			&& _schema == fromTable._schema
			&& _table == fromTable._table)) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter( "DataSourceTableImpl.CannotCopyBetweenDataSourceTableHavingDifferentServerLibOrTable.txt" );
            throw new MetadataException(formatter);
		}
		
		// Validate the list of columns is the same.
		List fromColumns = getColumnsUsingJomaCache(fromTable);
		
		// Only the counts are compared when either side is null. Pairs are compared by identity of
		// physical column, and only where both entries are QualifiedColumns.
		if((_columns != null && fromColumns == null) || (_columns == null && fromColumns != null) ||
				(_columns!=null && fromColumns!=null && _columns.size()!=fromColumns.size())) {
			MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter( "DataSourceTableImpl.CannotCopyBetweenDataSourceTableHavingDifferentColumnsDefined.txt" );
            throw new MetadataException(formatter);
		} else {
			Iterator fromIterator = fromColumns.iterator();
			Iterator thisIterator = _columns.iterator();
			while(fromIterator.hasNext()) {
				Object fromObj = fromIterator.next();
				Object thisObj = thisIterator.next();
				if(fromObj instanceof QualifiedColumn && thisObj instanceof QualifiedColumn) {
					QualifiedColumn fromQC = (QualifiedColumn)fromObj;
					QualifiedColumn thisQC = (QualifiedColumn)thisObj;
					if(fromQC.getColumn() != thisQC.getColumn()) {
						MessageFormatter formatter = IQMetadataResourceBundle.getMessageFormatter( "DataSourceTableImpl.CannotCopyBetweenDataSourceTableHavingDifferentColumnsDefined.txt" );
            			throw new MetadataException(formatter);
					}
				}
			}
		}
	}
	
	/**
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelResource#shouldCopyFieldValue(Object)
	 */
	protected boolean shouldCopyFieldValue(Object fromObjectFieldValue) 
	{
		boolean rc = super.shouldCopyFieldValue(fromObjectFieldValue); 
		if ( rc  ) {
			 // The column list and column manager are not copied by field, so the QualifiedColumns
			 // keep this object as their owner.
			 if (   _columns == fromObjectFieldValue
				 || _columnManager == fromObjectFieldValue ) {
				rc = false;
			 }
		}
		return rc;
	}
	
	/**
	 * Method to use by which to re-initialize the current object relative to the new given object.
	 * This method will check to see whether it is permissible for this object and the one provided to
	 * be combined. If so, it will then perform this operation. Otherwise, it will return an exception
	 * indicating the reason that the operation cannot be done.
	 * @param obj The instance of the same class used to re-instantiate the current one.
	 * @throws com.ralnoro.iquery.metadata.MetadataException When not acceptable to do this.
	 */
	public void copyFrom(Object obj) throws MetadataException {
		_copyFrom(obj);
	}
	
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		_columns = rilsHolder.consumeObjects("Columns", QualifiedColumnImpl.class);
		setOwningTable(); // make sure _columns are "owned" by this data source
	}
	
	public ColumnManager getColumnMgr() throws MetadataException {
		unresolvedCheck();
		inModelCheck();
		
		// Re-read the live table's columns into the metadata cache, then
		// return a clone of the active ColumnManager.
		snapshotPhysicalTable();
		
		// A copy is returned, so edits by the caller have no effect until they are passed to
		// setColumnMgr.
		return copy(_columnManager);
	}
	
	private void snapshotPhysicalTable() {
		if (_table instanceof OMATable) {
			OMATable omaTable = (OMATable) _table;
			if (omaTable.isLive()) {
				PhysicalTable omrTable = (PhysicalTable) omaTable.getOMAObject();
				if (omrTable != null) {
					try {
						omrTable.getColumns(true);
					} catch (RemoteException e) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Failure during snapshotting table metadata",e);
						}
					} catch (MdException e) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Failure during snapshotting table metadata",e);
						}
					}
				}
			}
		}
	}
	
	private static ColumnManagerImpl copy(ColumnManagerImpl mgmt) throws MetadataException {
		ColumnManagerImpl out=null;
		try {
			out = (ColumnManagerImpl) mgmt.clone();
	    } catch ( CloneNotSupportedException e ) {
	    	throw new MetadataException(e,null);
	    }
		return out;
	}
	
	public synchronized ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgr) throws MetadataException {
		changeableCheck();
		inModelCheck();
		
		if(!(mgr instanceof ColumnManagerImpl)) {
			MessageFormatter error = getMessageFormatter("DataSourceTableImpl.UnsupportedColumnMgmtType.fmt.txt"
					, new Object[] { mgr == null ? "null" : mgr.getClass().toString() });
			throw new IllegalArgumentException(error.toString());
		}
		
		DataSourceTable mgmtDataSource = mgr.getDataSource();
		if(mgmtDataSource != this) {
			MessageFormatter error = getMessageFormatter("DataSourceTableImpl.ColumnManagementNotForDataSource.fmt.txt"
					, new Object[] { mgmtDataSource == null ? "null" : mgmtDataSource.getIdentityString(), this.getIdentityString() });
			throw new MetadataException(error);
		}
		
		columnsNotManagedCheck();
		
		// The caller's manager is copied and validated before use, so later changes to it do not
		// reach this object.
		ColumnManagerImpl colMgr = copy((ColumnManagerImpl)mgr);
		colMgr.validateToSetOnDST();
        // The column list is updated before the new manager is installed; if management throws,
        // the old manager stays.
        ColumnManager.ColumnManagerResults results = performColumnManagement(colMgr);
	    _columnManager = colMgr;		
		return results;
	}
	
	/**
	 * Verify that the columns are managed for this data source, throwing an exception if they are not
	 * managed.
	 * @throws MetadataException
	 */
	void columnsNotManagedCheck() throws MetadataException {
		if(_columnsAreManaged == false) {
			MessageFormatter formatter = getMessageFormatter("ColumnManagerImpl.ColumnsAreNotManagedForDataSource.fmt.txt"
				, new Object[] { this } );
			throw new MetadataException(formatter);
		}
	}
	
    private ColumnManager.ColumnManagerResults performColumnManagement(ColumnManager mgmt) throws MetadataException{
    	List physColsAdded = ListUtils.newList();
        List physColsRemoved = ListUtils.newList();
        if(_columnsAreManaged) {
        	Collection omittedCols = mgmt.getOmittedColumns();
        	// remove columns from the data source that are _omitted_ from the column manager
        	for(ListIterator it = _columns.listIterator(); it.hasNext(); ) {
        		QualifiedColumn qc = (QualifiedColumn)it.next();
        		Column physCol = qc.getColumn();
        		if(omittedCols.contains(physCol)) {
        			it.remove();
        			physColsRemoved.add(physCol);
        		}
        	}
        	// add columns into the data source that are _kept_ by the column manager
        	Collection keptCols = mgmt.getKeptColumns();
        	for(Iterator it=keptCols.iterator(); it.hasNext(); ) {
        		Column keptPhysColumn = (Column)it.next();
        		boolean found=false;
        		for (ListIterator qcIter = _columns.listIterator(); !found && qcIter.hasNext();) {
        			QualifiedColumn qc = (QualifiedColumn) qcIter.next();
        			found = (keptPhysColumn==qc.getColumn());
        		}
        		if(!found) {
        			QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, keptPhysColumn);
        			_columns.add(qCol);        		
        			// The added results hold the new QualifiedColumns, while the removed results
        			// hold physical columns.
        			physColsAdded.add(qCol);
        		}
        	}
        }
        return new ColumnManagerResultsImpl(physColsAdded, physColsRemoved);
	}
	
	/**
	 * Return the physical columns of the data source table that are used by the model of which this data
	 * source table is a part.
	 * @return The physical columns used by this data source table (and its data items).
	 * @throws MetadataException
	 */
    public List getUsedPhysicalColumns() throws MetadataException {
    	unresolvedCheck();
    	IdentityList physicalColumnsUsed = new IdentityList();
    	
    	AbstractModel model = this.getModel();
		List contents = model.getAllContainedObjects();
		for(Iterator it=contents.iterator(); it.hasNext(); ) {
            Object obj = it.next();
            if(obj instanceof BusinessModelResourceReferencer) {
                BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer)obj;
                // 65535 is the depth passed to getResources.
                List qualCols = bmrr.getResources(QualifiedColumn.class, 65535);
                for(Iterator itQcs = qualCols.iterator(); itQcs.hasNext(); ) {
                    QualifiedColumn qc = (QualifiedColumn)itQcs.next();
                    if(qc != null && qc.getDataSource() == this) {
                    	// check that the QualifiedColumn is contained within the _columns list
                    	if(_columns.contains(qc)) {
		                    Column physColumn = qc.getColumn();
		                    if(physColumn != null) {
		                        physicalColumnsUsed.add(physColumn);
		                    }
                    	}
                    }
                }
            }
        }
        return physicalColumnsUsed.toList();
	}

	/**
	 * Return the columns of the data source table that are not currently used within the model of
	 * which this data source table is a part of. These are physical columns from the table which are
	 * not referred to by any QualifiedColumn (within any DataItem).
	 * @return The physical columns unused by this data source table.
	 * @throws MetadataException
	 */
	public List getUnusedPhysicalColumns() throws MetadataException {
		unresolvedCheck();
		liveTableCheck();
		
		List allPhysColumns = getColumnsUsingJomaCache(_table);
		
		// Include any unresolved columns of the Data Source Table, as they
		// don't exist directly within the table
		for(Iterator it=_columns.iterator(); it.hasNext(); ) {
            QualifiedColumn qc = (QualifiedColumn)it.next();
            Column physColumn = qc.getColumn();
            // Only unresolved physical columns are appended, since resolved ones already come from
            // the table itself.
            if(physColumn == null || !physColumn.isUnresolved()) { continue; }
            allPhysColumns.add(physColumn);
        }
		
		List usedColumns = getUsedPhysicalColumns();
		return inList1ButNotInList2(allPhysColumns, usedColumns);
	}
	
	/**
	 * Return whether or not the underlying Table is an IMLE data source.
	 * @return True if the library engine is SASIOIME.
	 */
	public boolean isIMLETable() throws MetadataException {
		unresolvedCheck();
		boolean out = false;
		if (_schema instanceof SASLibrary) {
			SASLibrary lib = (SASLibrary) _schema;
			if (!lib.isUnresolved()) {
				String engine = lib.getEngine();
				// compare the engine name regardless of case
				out = "SASIOIME".equalsIgnoreCase(engine);
			}
		}
		return out;
	}
	
	public void setAggregateIMLEData(IMLETableAggregation aggregate) throws MetadataException {
		changeableCheck();
		if(_aggregateIMLEData != aggregate) {
			_aggregateIMLEData = aggregate;
			fireChangeEvent("Return aggregated data when table is IMLE data");
		}
	}
	
	public IMLETableAggregation getAggregateIMLEData(){
		unresolvedCheck();
		return _aggregateIMLEData;
	}
	
	/**
	 * <p>Throw an exception if the Column Manager is not available for the current DataSource Table,
	 * that is, when the underlying table is missing or unresolved.</p>
	 * 
	 * @throws MetadataException If column management is not available for this DataSourceTable.
	 */
	void liveTableCheck() throws MetadataException{
		if(_table != null && !_table.isUnresolved())
			return;
		
		MessageFormatter error = getMessageFormatter("DataSourceTableImpl.ColumnManagementNotAvailableWhenUnderlyingTableIsUnresolved.fmt.txt"
		, new Object[] { _table == null ? "null" : _table.getIdentityString() });
		throw new MetadataException(error);
	}
	
	private void inModelCheck() throws MetadataException {
		AbstractModel model = getModel();
		if(!model.contains(this)) {
			MessageFormatter error = getMessageFormatter("DataSourceTableImpl.DataSourceNotContainedInItsModel.fmt.txt"
			, new Object[] { this.getIdentityString() });
			throw new MetadataException(error);
		}
	}
	
	public boolean getColumnsAreManaged(){
		return _columnsAreManaged;
	}
	
	public void setColumnsAreManaged(boolean managed) throws MetadataException{
		changeableCheck();
		
		liveTableCheck();
		
		if(_columnsAreManaged != managed) {
			// The manager is reset on every switch. When management is turned off, every table
			// column is restored as a QualifiedColumn before the flag changes.
			_columnManager.init();
			if(!managed) { addUnusedColumns(); }
			_columnsAreManaged = managed;
			fireChangeEvent("The switch that controls whether columns are managed or not has changed.");
		}
	}
	
		
	/**
	 * <p>For each OMA column kept or omitted by the Column Manager, looks for a physically
	 * equivalent column of the current physical table and replaces the Column Manager's
	 * references to it. A column from a different table without such a replacement is
	 * replaced with an unresolved column of this table.</p>
	 * 
	 * @param logger to log any success or failure. Will not log if <code>logger.isDebugEnabled()</code> is false. 
	 */
	public void resyncColumnManagerColumnsWithPhysColumns(Logger logger) throws MetadataException {
		if (_columnsAreManaged) {
			
			List availCols = getAvailableReplacementColumns();   
            List refdCols = _columnManager.getKeptColumns();
     		// Kept and omitted columns are both resynced, assuming getKeptColumns returns a list
     		// that addAll may change.
     		refdCols.addAll(_columnManager.getOmittedColumns());
	       
	       Iterator it = refdCols.iterator();
	       while(it.hasNext()) {
	           Object obj = it.next();
	           if (obj instanceof OMAColumn) {
	               OMAColumn col = (OMAColumn)obj;
	               // Only OMA columns are resynced. A column owned by another table that has no
	               // equivalent here gets an unresolved placeholder.
	               resynchColumnMgrColumn(_columnManager, col, availCols, logger, col.getOwningTable() != _table);
	           }
	       }
	   }
	}
	
	private List getAvailableReplacementColumns() throws MetadataException {
		List out = new ArrayList();
	    {
	    	List unresolvedCols = new ArrayList();
	        if (_table != null) {
	        	IdentityList availablePhysCols = new IdentityList();
	        	availablePhysCols.addAll(_table.getColumns());
	            IdentityList qcPhysCols = getPhysicalColumnsForQualifiedColumns();
	        	availablePhysCols.addAll(qcPhysCols.toList());
	         
	            for(int i=0, size=availablePhysCols.size(); i<size; i++) {
	                Column availColumn = (Column)availablePhysCols.get(i);
	                // Only columns owned by this table qualify. Resolved columns come first and
	                // unresolved ones last, so the search prefers a resolved match.
	                if (_table == availColumn.getOwningTable()) {
	                	if(availColumn.isUnresolved()) {
	                		unresolvedCols.add(availColumn);
	                	}
	                	else{
	                		out.add(availColumn);
	                	}
	                }
	            }
	        }
	        // Add on unresolved columns as the last option
	        out.addAll(unresolvedCols);
	    }
		return out;
	}
	
	private void resynchColumnMgrColumn(ColumnManagerImpl colMgr, OMAColumn col, List availablePhysCols, Logger logger, boolean differentTable) throws MetadataException {
		Column replacementColumn=null;
		 // Find a structurally equivalent column to the current one
        for(int i=0, size=availablePhysCols.size(); i<size && replacementColumn==null; i++) {
            Column availColumn = (Column)availablePhysCols.get(i);
            // The first physically equivalent column wins, and a column never replaces itself.
            if (col != availColumn && col.isPhysicallyEquivalent(availColumn)){
                replacementColumn = availColumn;
            }
        }
        if (differentTable && replacementColumn == null) {
            // Note: at this point, "unresolved" is a misnomer. Just means external
            // (not associated with the table in hand)
        	SessionContextInterface session = getBusinessModel().getSession();
            OMAColumn unresolvedCol = new OMAColumn(null, session, null);
            unresolvedCol.setUnresolved();
            unresolvedCol.setOwningTable((OMATable)_table);
            String sasName = col.getSasName();
            String sasType = col.getSasType();
            // The flag is true when the SAS type is "N", compared without case.
            unresolvedCol.setExternalReferenceInfo(sasName, "N".equalsIgnoreCase(sasType));
            replacementColumn = unresolvedCol;
            if (logger!=null && logger.isDebugEnabled()) {
                logger.debug("An unresolved column is used in column management: \""
                        + sasName
                        + "\" in table \""
                        + _table.getLabel() + "\"");
            }
        }
        if (replacementColumn!=null) {
            colMgr.replaceDirectReferences(col, replacementColumn);
        }
	}
	
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
	}
	
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		return getColumns();
	}
	
	public PhysicalResource getParentResource() throws MetadataException {
		return _schema;
	}
	
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Table;
	}
	
	public String getSearchString() throws MetadataException {
		return "";
	}
	
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		return "";
	}
	
	public boolean hasChildResources() {
		return true;
	}
	
	public boolean hasParentResource() {
		return true;
	}
	
	/**
	 * Return whether the given resource is this data source, its table, or a table with the same label
	 * (OMA tables compare the label without regard to case).
	 */
	public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
		boolean returnValue = false;
		if (this == res) {
			returnValue = true;
		}
		else if (_table == res) {
			returnValue = true;
		}
		else if (res instanceof OMATable) {
			// OMA tables compare labels without case and prefer the table's label; other tables
			// compare this object's own label with case.
			String label = _table != null ? _table.getLabel() : getLabel();
			if (label.equalsIgnoreCase(((OMATable)res).getLabel())) {
				returnValue = true;
			}
		}
		else if (res instanceof Table) {
			String label = getLabel();
			if (label.equals(res.getLabel())) {
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
	}
	
	public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
	}
}
