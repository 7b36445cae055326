package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
* Implementation of the {@link com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery
* DataSourceRelationalQuery} business model class.
*/
public class DataSourceRelationalQueryImpl extends DataSourceImpl implements DataSourceRelationalQuery
{
	/**
     * The Business Query has been changed via the
     * {@link #setBusinessQuery(BusinessQuery inBusinessQuery)} method.
     */
    public static final String EVENT_BUSINESS_QUERY_CHANGED = "business query changed";

    /**
     * The access path has been changed via the
     * {@link #setAccessPath(AccessPathToRelationalData accessPath)} method.
     */
    public static final String EVENT_ACCESS_PATH_CHANGED = "access path changed";

    /**
     * A referenced object has been changed by indirection.
     */
    public static final String EVENT_REFERENCED_OBJECT_CHANGED = "referenced object changed";


	private BusinessQuery _businessQuery;
	private Table _physicalTable;
	private List _columns;
	private AccessPathToRelationalData _accessPath;
	
	private static final Logger _logger = Logger.getLogger(DataSourceRelationalQueryImpl.class);
	
    /**
     * Creates a data source given a Business Query.
     * 
     * @param businessModel the containing business model
     * @param businessQuery the Business Query used to create the DataSourceRelationalQuery.
     * 
     * @throws IllegalArgumentException If an output result item of the
     *   <code>businessQuery</code> argument does not use the
     * {@link com.ralnoro.iquery.metadata.business.Role#COLUMN}
     * {@link com.ralnoro.iquery.metadata.business.Role role},
     * or if it has no output result items.
     * @throws MetadataException Exception thrown during processing
     */	
	DataSourceRelationalQueryImpl(AbstractBusinessModel businessModel, BusinessQuery businessQuery) throws MetadataException
	{
		// Order matters: the listener is added after validation, the access path comes before the
		// table, and the table build sets _columns as a side effect.
		super(businessModel);
		
		_businessQuery = businessQuery;
		
		// Validate the roles of the result items of the BusinessQuery
		_validateBusinessQuery();
		
		// Added only once validation has passed, so a refused query is not left listened to.
		_businessQuery.addListener(this);
		
		// Create the AccessPathToRelationalData object from the data source of the BusinessQuery
		_accessPath = _createAccessPath();
		
		// Create the physical table based off the specified BusinessQuery
		_physicalTable = _createPhysicalTable();
	}
	
	// for persistence
	DataSourceRelationalQueryImpl(AbstractBusinessModel businessModel) 
	{
		super(businessModel);
	}
	
	/**
     * Sets the BusinessQuery to run against this data source.
     * 
     * @param inBusinessQuery the Business Query used to run against this object
     * @throws IllegalArgumentException If the
     * <code>inBusinessQuery</code> argument is <code>null</code>.
     */
	public void setBusinessQuery(BusinessQuery inBusinessQuery) 
	{
        if (inBusinessQuery == null)
        {
            throw new IllegalArgumentException(getMessage("LookupByQueryQueryNull.txt")); //$NON-NLS-1$
        }

        // The old query's listener is removed so its events no longer update this data source. The
        // table and columns are not rebuilt for the new query.
        if (_businessQuery != null)
        {
            _logger.error("Changing the business query of a data source is not supported.");
            _businessQuery.removeListener(this);
        }

        _businessQuery = inBusinessQuery;
        _businessQuery.addListener(this);

        fireChangeEvent(EVENT_BUSINESS_QUERY_CHANGED);
    }
	
	/**
     * Gets the BusinessQuery that this data source wraps. This is used to create the
     * in-memory physical table and the qualified columns for the data source.
     * 
     * @return the business query used to run for this data source
     */
    public BusinessQuery getBusinessQuery() 
    {
        return _businessQuery;
    }
    
    protected String getDefaultIDPrefix()
	{
		return "DSRQ_";
	}
    
    private Boolean nested = Boolean.FALSE;
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException
	{
		replaceResource(oldResource, newResource, model, true);
	}
	
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException
	{
	    changeableCheck();

	    super.replaceResource(oldResource, newResource, model, recursive);
        // A null access path or column list, as after the persistence constructor, makes this
        // throw NullPointerException.
        _accessPath.replaceResource(oldResource, newResource, model, recursive);
        _physicalTable = (Table) Utils.replaceResource(_physicalTable, oldResource, newResource, model, recursive);

        for (int i = 0; i < _columns.size(); i++)
        {
            QualifiedColumnImpl col = (QualifiedColumnImpl) _columns.get(i);

            col.replaceResource(oldResource, newResource, model, recursive);

            // Identity match: only the exact old instance is swapped, after its own references
            // have been replaced.
            if (col == oldResource)
            {
                _columns.set(i, newResource);
            }
        }        
	}
	
	/**
	 * Shallow clone: the query, table, access path and column list are shared with the source
	 * object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		DataSourceRelationalQueryImpl dst = (DataSourceRelationalQueryImpl) super.clone();
		
		return dst;
	}
	
	
	/**
     * Sets the access path for this data source.
     * 
     * @param accessPath the access path to store.
     */
	public void setAccessPath(AccessPathToRelationalData accessPath) throws MetadataException
	{
        if (accessPath != null)
        {
            // Stored as a copy, and getAccessPath also returns a copy, so outside changes never
            // touch the held path.
            _accessPath = accessPath.copy();
        }
        else
        {
            _accessPath = null;
        }
        
        fireChangeEvent(EVENT_ACCESS_PATH_CHANGED);
    }
        
	/**
     * Gets the access path of this data source.
     * 
     * @return the access path
     */
	public AccessPathToRelationalData getAccessPath()
	{
        AccessPathToRelationalData returnValue = null;

        if (_accessPath != null)
        {
            returnValue = _accessPath.copy();
        }
        
        return returnValue;
    }
        
	/**
     * Gets a collection of access paths.
     * 
     * @return a collection of access paths
     */
	public List getAccessPaths()
	{
        List outList = new ArrayList();

        if (_accessPath != null)
        {
            // Unlike getAccessPath, this adds the held instance itself and not a copy.
            outList.add(_accessPath);
        }

        return outList;
    }
	
	/**
     * Gets the access path of this data source.
     * 
     * @return the access path
     */
	public AccessPath getAbstractAccessPath()
	{
        return getAccessPath();
    }
    
    /**
     * Gets the physical in-memory table for this data source.
     * 
     * @return the in-memory physical definition of this data source
     */
    public Table getTable()
    {
        return _physicalTable;
    }
    
    /**
     * Gets the qualified columns of this data source.
     * 
     * @return A copy of the list of qualified columns.
     */
    public List getColumns() throws MetadataException
    {      
		return ListUtils.newList(_columns);
    }
    
    /**
     * Returns the SAS Outputted name of the data source.
     * @return SAS Output Name.
     */
    public String getSasName() throws MetadataException
    {
        String name = null;

        // Each name or schema lookup is refused with a MetadataException while the in-memory table
        // is unresolved.
        if (_physicalTable.isUnresolved())
        {
            String[] params = { _physicalTable.getIdentityString() };
            MessageFormatter error = getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", params); //$NON-NLS-1$
            throw new MetadataException(error);
        }

        name = _physicalTable.getSasName();

        return name;
    }

    /**
     * Returns the dbms outputted name of the data source.
     * @return dbms name.
     */
    public String getDbmsName() throws MetadataException
    {
        String name = null;

        if (_physicalTable.isUnresolved())
        {
            String[] params = { _physicalTable.getIdentityString() };
            MessageFormatter error = getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", params); //$NON-NLS-1$
            throw new MetadataException(error);
        }

        name = _physicalTable.getDbmsName();

        return name;
    }

    /**
     * Returns the schema of the data source
     * @return schema.
     */
    public RelationalSchema getRelationalSchema() throws MetadataException
    {
        RelationalSchema schema = null;

        if (_physicalTable.isUnresolved())
        {
            String[] params = { _physicalTable.getIdentityString() };
            MessageFormatter error = getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt", params); //$NON-NLS-1$
            throw new MetadataException(error);
        }

        schema = _physicalTable.getRelationalSchema();

        return schema;
    }
    
    /**
     * Identifies if the physical containing structure is File based vs relational.
     * 
     * @return The structure of the data, always relational for this data source.
     */
    public StructureOfData getStructure() 
    {
        return StructureOfData.RELATIONAL;
    }

	/***************************************************************
	*
	*                   Persistence-related methods
	*
	*   These methods are used for persisting the data, and  
	*   should not be called directly.
	*
	***************************************************************/
	/**
	 * @return the name of the definition element, used in reading
     * and writing.
	 */
	protected String getDefinitionElementName() 
	{
		return "DataSourceRelationalQuery";
	}

	/**
	* Writes out the definition element; persistence of this class is not supported.
	*/
	protected void writeDefinition(org.w3c.dom.Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext); 

		_logger.error("Persistence of this class is not supported.");
	}

	/**
	* Reads in the definition element; persistence of this class is not supported.
	*/
	public void readDefinitionV1(org.w3c.dom.Element thisElement,                                     ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);

		_logger.error("Persistence of this class is not supported.");
	}

    /**
     * Accumulates the models that are directly referenced by the
     * current item.  This is similar to
     * {@link #accumulateDirectlyReferencedItemsInDownwardDefinition}
     * but reports actual <code>BusinessModel</code> objects rather than
     * the items within those models.
     *
     * @param intoList a mutable, modifiable list to accumulate results into.
     * This will be non-null pre-append, and should be similar post-append.
     */
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList)
    {
    	super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }

    public String getDataSetOptionsAsString() throws MetadataException
    {
        return _physicalTable.getDataSetOptionsAsString();
    }

	public void propertyChange(java.beans.PropertyChangeEvent event)
	{
		Object objThatChanged = event.getSource();
        String propThatChanged = event.getPropertyName();

        // Only events from the wrapped query are handled. Events from other sources are ignored
        // and fire nothing.
        if (objThatChanged != null && objThatChanged == _businessQuery)
        {
        	// We only care about those events that could change which Columns the
        	// data source relies upon
            if (propThatChanged == "The list of result items has changed"
				|| propThatChanged == "The role of a result item has changed"
				|| propThatChanged == "The query's definition has changed and may cause different resultset results since prior to the definition change."
				|| propThatChanged == "An object referenced by the BusinessQuery has changed")
			{
            	// Update the columns based off the Query's selected items
                InMemoryTable table = (InMemoryTable)_physicalTable;
            	try
                {
            		// Both lists are copies the sync may rewrite. They are stored back only when
            		// updateColumnLists reports a change.
            		List<Column> tableColumns = table.getColumns();
            		List<QualifiedColumn> qualifiedColumns = getColumns();

					if (updateColumnLists(table, tableColumns, qualifiedColumns))
					{
						table.setColumns(tableColumns);
					
						_columns = qualifiedColumns;
					}
                }
            	catch (MetadataException e)
                {
            		// Not much we can do here
                    _logger.error("Could not update the columns for the DataSourceRelationalQuery when the underlying BusinessQuery changed", e);
                }
			}
            
            // Fires for any event from the business query, including ones that left the columns as
            // they were.
            fireChangeEvent(EVENT_REFERENCED_OBJECT_CHANGED);
        }        
	}
	
    
    /**
     * Creates the access path needed for this DataSourceRelationalQuery based off the parent data source's access path
     * 
     * @return the access path for this data source
     * @throws MetadataException Exception thrown during processing
     */
    private AccessPathToRelationalData _createAccessPath() throws MetadataException
    {
		// Get the data source the BusinessQuery's columns come from
		DataSourceTable originalDataSource = _getOriginalDataSource();
		
		// Create the access path from the relational server of the original data source's access path
		RelationalServer softwareServer = originalDataSource.getAccessPath().getRelationalServer();
		// The library is left null, so only the relational server is taken from the source table's
		// access path.
		SASLibrary library = null;
		
		AccessPathToRelationalData returnValue = new AccessPathToRelationalData(softwareServer, library);
		
		return returnValue;
	}
    
    /**
     * Creates the in-memory physical table for this DataSourceRelationalQuery based off the BusinessQuery for this
     * data source
     * 
     * @return the in memory physical table
     * @throws MetadataException Exception thrown during processing
     */
    private Table _createPhysicalTable() throws MetadataException
	{
		// Get the main data source the query is on
		DataSourceTable originalDataSource = _getOriginalDataSource();
		
		// Create the physical table
    	Table physicalTable = _createInMemoryTable(originalDataSource, null);
    	
		return physicalTable;
	}
    
    private DataSourceTable _getOriginalDataSource() throws MetadataException
    {
		// Get the main data source from the first valid QualifiedColumn of
    	// the BusinessQuery
    	
		DataSourceTable originalDataSource = null;
    	
        List selectedItems   = _businessQuery.getSelectedItems();

        Iterator it = selectedItems.iterator();

        while (originalDataSource == null && it.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();

            boolean isOutputResultItem = Role.isOutputResultRole(_businessQuery, role);

            if (!isOutputResultItem)
            {
                continue;
            }

            // Collects the item's qualified columns through nested resources. Only the first
            // output item that has any decides the source table.
            Iterator columnIT = item.getResources(QualifiedColumn.class, 65535).iterator();

            if (columnIT.hasNext())
            {
            	QualifiedColumn column = (QualifiedColumn)columnIT.next();
            	
            	DataSourceTable dataSource = column.getDataSource();
            	
            	originalDataSource = dataSource;   	
            }
        }
        
        return originalDataSource;
    }
    
    /**
     * Creates the in-memory physical table
     * 
     * @param originalDataSource the data source the BusinessQuery is based on
     * @param accessPath the access path supplying the relational schema, or null
     * @return the in memory physical table
     * @throws MetadataException Exception thrown during processing
     */
    private Table _createInMemoryTable(DataSourceTable originalDataSource, final AccessPathToRelationalData accessPath) throws MetadataException
	{
    	// Create a table from the factory
        InMemoryTable table = InMemoryFactory.getInstance().newTable();

        table.setLabel(_businessQuery.getID());
        
        // Use the relational schema of the access path, if any
        RelationalSchema schema = accessPath != null ? accessPath.getRelationalSchema() : null;
        table.setRelationalSchema(schema); 
        
        // Add the dbmstemp data set option
        table.setDataSetOptionsAsString("dbmstemp=yes");
        
        List<Column> columns = new ArrayList<Column>();
        List<QualifiedColumn> qualifiedColumns = new ArrayList<QualifiedColumn>();
        
        updateColumnLists(table, columns, qualifiedColumns);
        
        table.setColumns(columns);
        
        _columns = qualifiedColumns;
        
        return table;
    }
    
    /**
     * Rebuilds tableColumns and qualifiedColumns in place, one entry per output result item in
     * selected-item order, keyed by result set ID (the SAS name of existing columns). Existing
     * columns are reused when their ID still appears and new ones are created otherwise. Returns
     * true when anything was added, dropped, reordered or left behind, so callers know to push the
     * lists back.
     */
    private boolean updateColumnLists(Table table, List<Column> tableColumns, List<QualifiedColumn> qualifiedColumns) throws MetadataException
    {
    	boolean changed = false;
    	
    	// Map of ResultSetID->Column
    	Map<String, Column> rsidToTableColumn = new HashMap<String, Column>();
    	Map<String, Integer> rsidToTablePosition = new HashMap<String, Integer>();
    	
    	// 1st copy of the columns per the table is used for deciding what to reuse
    	int i = 0;
    	for (Column column : tableColumns)
    	{
    		String rsid = column.getSasName();
    		rsidToTableColumn.put(rsid, column);
    		rsidToTablePosition.put(rsid, i);
    		i++;
    	}
    	
    	// Map of ResultSetID->QualifiedColumn
    	Map<String, QualifiedColumn> rsidToQualifiedColumn = new HashMap<String, QualifiedColumn>();
    	
    	// 1st copy of the qualified columns is used for deciding what to reuse
    	for (QualifiedColumn qColumn : qualifiedColumns)
    	{
    		String rsid = qColumn.getSasName();
    		rsidToQualifiedColumn.put(rsid, qColumn);
    	}
    	
    	// These lists will be recreated row-for-row with the result set list
    	tableColumns.clear();
    	qualifiedColumns.clear();
    	
    	// Update the columns based off the Query's selected items
    	// Each result item should properly line up with a column
    	int j = 0;
        List selectedItems   = _businessQuery.getSelectedItems();
        Iterator it = selectedItems.iterator();
        while (it.hasNext())
        {
            SelectedItem selectedItem = (SelectedItem) it.next();
            DataItem item = selectedItem.getItem();
            Role role = selectedItem.getRole();

            boolean isOutputResultItem =
                Role.isOutputResultRole(_businessQuery, role);

            // Only list out-putted result set items
            if (!isOutputResultItem)
            {
            	continue;
            }
    		
    		// The result set ID must match the SAS name given to the column when it was created,
    		// or the lookup misses and a fresh column replaces the old one on every change.
    		String rsid = item.getResultSetID();
    		
    		// Look up the rsid and link it to the matching column
    		Column column = rsidToTableColumn.get(rsid);
    		if (column == null)
    		{
    			column = DataSelectionUtilities.createColumn(item, table);
    			changed = true;
    		}
    		else
    		{
    			// remove associated entry
    			rsidToTableColumn.remove(rsid);
    		}
    		
    		tableColumns.add(column);
    		
    		QualifiedColumn qCol = rsidToQualifiedColumn.get(rsid);
    		if (qCol == null)
    		{
    			qCol = new QualifiedColumnImpl(this, column);
    			changed = true;
    		}
    		else
    		{
    			// Order is checked only against the old table position. For example, old IDs A,B
    			// and new B,A give B at position 1 against j=0, so the lists count as changed.
    			Integer position = rsidToTablePosition.get(rsid);
    			
        		//check to see if the order of the columns has changed
    			if (!changed && (position == null || position.intValue() != j))
    			{
    				changed = true;
    			}
    			
    			// remove associated entry
    			rsidToQualifiedColumn.remove(rsid);
    		}
    		
    		qualifiedColumns.add(qCol);
    		
    		j++;
    	}
    	
    	// All columns linked to the no-longer-used result set IDs are marked as unresolved
    	Iterator iter = rsidToTableColumn.values().iterator();
    	while (iter.hasNext()) 
    	{
    		Column column = (InMemoryColumn)iter.next();
    		
    		if (column instanceof InMemoryColumn)
    		{
    			InMemoryColumn inMemoryColumn = (InMemoryColumn) column;
    			inMemoryColumn.setUnresolved();
    			changed = true;
    		}
		}
    	rsidToTableColumn.clear();
    	
    	// All qualified columns are retained since the original columns are retained
    	iter = rsidToQualifiedColumn.values().iterator();
    	while (iter.hasNext()) 
    	{
    		QualifiedColumn qCol = (QualifiedColumn)iter.next();
    		
    		qualifiedColumns.add(qCol);
    		changed = true;
		}
    	rsidToQualifiedColumn.clear();
    	
    	return changed;
    }
    	
	
    private void _validateBusinessQuery() throws MetadataException
	{
		if (_businessQuery == null)
		{
			throw new IllegalArgumentException(getMessage("LookupByQueryQueryNull.txt")); //$NON-NLS-1$
		}
		
		List items = new ArrayList();
		
		items.addAll(_businessQuery.getEffectiveResultItems());
		
		// Iterating backwards lets items be removed without skipping the next index.
		for (int index = items.size() - 1; index >= 0; index--)
		{
			DataItem item = (DataItem) items.get(index);
			Role role = _businessQuery.getResultItemRole(item);
			boolean isOutputResultItem = Role.isOutputResultRole(_businessQuery, role);
			
			// Ignore result items with non-output result roles
			if (role != null && !isOutputResultItem)
			{
				items.remove(item);
			}
			// Verify all result items have a role of COLUMN
			else if (role != Role.COLUMN)
			{
				throw new IllegalArgumentException(getMessage("DataSourceRelationalQueryImpl.InvalidRole.txt")); //$NON-NLS-1$
			}
		}		
		
		// At least one output item with role COLUMN is required.
		if (items.size() == 0)
		{
			throw new IllegalArgumentException(getMessage("DataSelectionImplNoReturnedResultItem.txt")); //$NON-NLS-1$
		}
	}
	
	public List getKeys() throws MetadataException
	{
		String errorMsg = getMessage("BusinessModelImplUnsupportedMethod.txt"); //$NON-NLS-1$

        throw new UnsupportedOperationException(errorMsg);
	}
	
	public List getKeys(Class c) throws MetadataException
	{
		String errorMsg = getMessage("BusinessModelImplUnsupportedMethod.txt"); //$NON-NLS-1$

        throw new UnsupportedOperationException(errorMsg);
	}
	
	protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        if (_physicalTable == null)
        {
            reasons.add(new Reason(this, 2, 41, "DataSourceTableImpl.NoTableDefinedForDataSource.fmt.txt", new String[] { getIdentityString() })); //$NON-NLS-1$
        }
        
        if (_accessPath != null)
        {
            reasons.addAll(_accessPath.getReasonsUnusable());

            // remove any reasons with reason 2 and sub-reason 76
            for (int index = reasons.size() - 1; index >= 0; index--)
            {
                Reason reason = (Reason) reasons.get(index);

                // Reasons with code 2 and sub-reason 76 from the access path are dropped, along
                // with any such reasons already in the list.
                if ((reason.getReason() == 2) && (reason.getSubReason() == 76))
                {
                    reasons.remove(reason);
                }
            }
        }

        // The nested flag stops recursion when the query's validity check leads back here. This
        // lock is on a shared Boolean constant that changes identity as the flag is reassigned, so
        // it does not reliably serialise threads.
        synchronized (nested)
        {
            if ((_businessQuery != null) && (!nested))
            {
                nested = Boolean.TRUE;

                try
                {
                    reasons.addAll(_businessQuery.getReasonsNotValid());
                }
                finally
                {
                    nested = Boolean.FALSE;
                }
            }
        }
    }
	
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        intoList.add(_accessPath);
        intoList.add(_physicalTable);
    }
	
	protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
    }
	
	boolean isBasedOn(BusinessQuery query)
	{
        // Identity comparison, not equals.
        return _businessQuery == query;
	}
	
	/**
     * Get the column manager object.  Not supported by this data source.
     *
     * @return never returns normally.
     * @see DataSourceTable#getColumnsAreManaged()
     */
    public ColumnManager getColumnMgr()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Get the list of physical columns that are used in the resolution.
     * Not supported by this data source.
     *
     * @return never returns normally.
     * @see DataSourceTable#getColumnsAreManaged()
     */
    public List getUsedPhysicalColumns()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Sets the column manager object.  Not supported by this data source.
     *
     * @param mgmt A column manager for this data source.
     * @return never returns normally.
     * @see DataSourceTable#getColumnsAreManaged()
     */
    public ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgmt) throws MetadataException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Get the list of physical columns that are <strong>NOT</strong> used in the resolution.
     * Not supported by this data source.
     *
     * @return never returns normally.
     * @see DataSourceTable#getColumnsAreManaged()
     */
	 public List getUnusedPhysicalColumns()
	{
		throw new UnsupportedOperationException();
	}
	 
	public boolean isIMLETable() throws MetadataException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Sets the GroupID and AggregationValue values for this data source.
     * Not supported by this data source.
     * @param aggregate The aggregate 
     */
	 public void setAggregateIMLEData(DataSourceTable.IMLETableAggregation aggregate) throws MetadataException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Gets the GroupID and AggregationValue values for this data source.
     * Not supported by this data source.
     * @return never returns normally.
     */
	public DataSourceTable.IMLETableAggregation getAggregateIMLEData() throws MetadataException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
     * Returns a boolean value indicating whether this data source relies on the
     * ColumnManager for reporting physical columns.
     * @return always false for this data source.
     */
	public  boolean getColumnsAreManaged()
	{
		return false;
	}
	
	/**
     * Sets whether the columns of this data source are managed.
     * Not supported by this data source.
     * @param managed whether the columns are managed
     */
	 public void setColumnsAreManaged(boolean managed) throws MetadataException
	{
		throw new UnsupportedOperationException();
	}

}
