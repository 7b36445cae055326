/*
 * Tracks which physical columns of a data source table's physical table are kept and which are
 * omitted, and enforces those choices. Public keep/omit calls first run the changeable and
 * not-managed checks, then verify every input column before moving it between the two lists,
 * firing a change event only when a list really changed. When read back from the persisted
 * definition, kept columns arrive as related objects, while omitted columns arrive as a
 * "name,type;name,type" attribute string that stays unresolved until resolveOmittedColumns is
 * given an OMA table. Validation and usability checks compare each managed column's owning table
 * by reference with the data source's table.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ColumnManagerImpl
    extends AbstractModelItem
    implements ColumnManager, Cloneable
{
    /**
     * Owning data source table; every managed column must belong to its physical table, and null
     * is possible only through the package-private no-argument constructor or setOwningTable.
     */
    private DataSourceTableImpl _dataSource;

    private static final boolean DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS = true;
    
    /**
     * When true, columns newly found in the physical table go to the kept list in
     * autoAddNewPhysicalColumns; otherwise they go to the omitted list.
     */
    private boolean _autoKeepNewColumns = DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS;
    
    /**
     * A column is meant to sit in at most one of these two lists; doKeep and doOmit remove it from
     * the other list before adding it.
     */
    private List _omittedColumns = ListUtils.newList(0); // the elements are of type Column.
    private List _keptColumns = ListUtils.newList(0);    // the elements are of type Column.

    /**
     * Raw omittedColumns attribute read by consumeAttributes, kept as text until
     * resolveOmittedColumns turns it into columns; empty when the attribute was absent.
     */
    private String _persistedOmittedCols = "";
    
    private static final Logger _logger = Logger.getLogger(ColumnManagerImpl.class);

    ColumnManagerImpl()
    {
        //don't allow the default implicit constructor.
    }

    /**
     * Rejects a null owner up front, so instances built here always start with a data source.
     */
    ColumnManagerImpl(DataSourceTableImpl dst)
    {
        super();

        if (dst == null)
        {
            throw new IllegalArgumentException();
        }

        _dataSource = dst;
    }

    public DataSourceTable getDataSource()
    {
        return _dataSource;
    }

    /**
     * Resets the manager so that every column from getInitialKeptColumns is kept and none is
     * omitted, discarding any earlier split, then fires one change event.
     */
    void init()
        throws MetadataException
    {
        _keptColumns = getInitialKeptColumns();
        _omittedColumns = ListUtils.newList(0);

        fireChangeEvent(
            "The set of columns has changed in the data source.");
    }

    /**
     * The list starts with the physical columns behind the data source's qualified columns,
     * followed by the columns read for the physical table; with no physical table the result is
     * empty.
     */
    private List getInitialKeptColumns()
        throws MetadataException
    {
        List out;
        Table physTable = getPhysicalTable();
        if (physTable != null)
        {
            IdentityList physCols = _dataSource.getPhysicalColumnsForQualifiedColumns();

            List availablePhysCols =
                DataSourceTableImpl.getColumnsUsingJomaCache(physTable);

            physCols.addAll(availablePhysCols);
            out = physCols.toList();
        }
        else
        {
            out = ListUtils.newList(0);   //empty list
        }
        return out;
    }
    
    public boolean getAutoKeepNewColumns()
        throws MetadataException
    {
        return _autoKeepNewColumns;
    }

    /**
     * Runs the changeable check and the not-managed check before anything else, and setting the
     * current value again returns early without firing an event.
     */
    public void setAutoKeepNewColumns(boolean autoKeep)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();

        if (_autoKeepNewColumns == autoKeep)
        {
            return;
        }

        _autoKeepNewColumns = autoKeep;

        fireChangeEvent(
            "The switch that controls whether new columns are auto kept or auto omitted has changed.");
    }

    /**
     * Verification throws before doKeep runs, so an invalid column leaves both lists untouched.
     */
    public void keep(Column column)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();

        verifyInputPhysicalColumn(column);

        doKeep(column);
    }

    /**
     * All columns are verified before any is moved, so one wrong column, such as a null entry or a
     * column from another table, throws and none of the others are kept; a null collection becomes
     * an empty list and does nothing.
     */
    public void keep(Collection columns)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();

        columns = getDefensiveList(columns);
        
        verifyInputPhysicalColumns(columns);

        // doKeep fires a separate change event for each column that moves, so keeping three new
        // columns fires three events.
        Iterator it = columns.iterator();
        while (it.hasNext())
        {
            Column col = (Column) it.next();
            doKeep(col);
        }
    }

    /**
     * Iterating a copy rather than the caller's collection means later changes to that collection
     * can't disturb the loop; null is treated as empty.
     */
    private static List getDefensiveList(Collection c)
    {
        List out;
        
        if (c == null)
        {
            out = ListUtils.newList(0);
        }
        else
        {
            out = ListUtils.newList(c);
        }
        
        return out;
    }
    
    /**
     * Removing from the omitted list and adding only when not already kept means keeping an
     * already kept column changes nothing and fires no event, while moving an omitted column fires
     * exactly one.
     */
    private void doKeep(Column column)
    {
        boolean columnsChanged;
        
        columnsChanged = _omittedColumns.remove(column);

        if (!_keptColumns.contains(column))
        {
            _keptColumns.add(column);
            columnsChanged = true;
        }

        if (columnsChanged)
        {
            fireChangeEvent(
                "The set of columns has changed in the data source.");
        }
    }

    public void omit(Column column)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();

        verifyInputPhysicalColumn(column);

        doOmit(column);
    }

    public void omit(Collection columns)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();

        columns = getDefensiveList(columns);
        
        verifyInputPhysicalColumns(columns);

        Iterator it = columns.iterator();
        while (it.hasNext())
        {
            Column col = (Column) it.next();
            doOmit(col);
        }
    }

    /**
     * Mirror of doKeep: the column leaves the kept list and joins the omitted list once, and an
     * event fires only if either list changed.
     */
    private void doOmit(Column column)
    {
        boolean columnsChanged;
        columnsChanged = _keptColumns.remove(column);

        if (!_omittedColumns.contains(column))
        {
            _omittedColumns.add(column);
            columnsChanged = true;
        }

        if (columnsChanged)
        {
            fireChangeEvent(
                "The set of columns has changed in the data source.");
        }
    }

    public List getKeptColumns()
    {
        //return a defensive copy.
        return ListUtils.newList(_keptColumns);
    }

    public List getOmittedColumns()
    {
        //return a defensive copy.
        return ListUtils.newList(_omittedColumns);
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        //get the member variable clones taken care of.
        ColumnManagerImpl clone = (ColumnManagerImpl) super.clone();
        
        //give this item fresh copies of the lists so it no longer shares them with the clone
        _omittedColumns = ListUtils.newList(clone._omittedColumns);
        _keptColumns = ListUtils.newList(clone._keptColumns);
        
        return clone;
    }
    
    /**
     * Only kept columns count as downward references; omitted columns are not reported.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        intoList.addAll(_keptColumns);
    }
    
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList)
    {
        intoList.add(_dataSource);
    }
    
    protected String getDefinitionElementName()
    {
        return "ColumnMgr";
    }

    /**
     * Swaps oldObject for newObject in both column lists and in the data source reference, so
     * every place this manager points at a model item is covered.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        replaceInList(_omittedColumns, oldObject, newObject);
        replaceInList(_keptColumns, oldObject, newObject);
        
        replace(_dataSource, oldObject, newObject);
    }

    /**
     * Returns only the columns newly placed into a list, so a caller can tell what changed; this
     * method fires no change event itself. An unresolved or missing physical table yields an empty
     * result.
     */
    List autoAddNewPhysicalColumns()
        throws MetadataException
    {
        List availableCols;
        List returnedColumnsAdded = ListUtils.newList();

        Table physTable = getPhysicalTable();
        
        if (physTable == null || physTable.isUnresolved())
        {
            availableCols = ListUtils.newList(0);
        }
        else
        {
            availableCols =
                DataSourceTableImpl.getColumnsUsingJomaCache(physTable);        
        }
        
        if (availableCols.size() > 0)
        {
            // With _autoKeepNewColumns true, a new column C goes to _keptColumns unless it already
            // appears in either list, so a column the user omitted earlier is never pulled back
            // into the kept list.
            List addToList = (_autoKeepNewColumns ? _keptColumns : _omittedColumns);
                
            List otherList = (_autoKeepNewColumns ? _omittedColumns : _keptColumns);

            Iterator it = availableCols.iterator();
            while (it.hasNext())
            {
                Column col = (Column) it.next();
                if (     !addToList.contains(col)
                           && !otherList.contains(col))
                {
                    addToList.add(col);
                    returnedColumnsAdded.add(col);
                }
            }
        }
        return returnedColumnsAdded;
    }

    private Table getPhysicalTable()
    {
        return _dataSource.getTable();
    }

    /**
     * Null input raises IllegalArgumentException rather than MetadataException; otherwise the
     * object must be an OMAColumn or InMemoryColumn whose owning table is the very same object as
     * the data source's table.
     */
    private void verifyInputPhysicalColumn(Object obj)
        throws MetadataException
    {
        if (obj != null)
        {
            ensureProperArgumentType(
                obj,
                new Class[] {
                    OMAColumn.class,
                    InMemoryColumn.class});

            Column col = (Column) obj;
            Table table = col.getOwningTable();
            
            Table dstPhysTable = _dataSource.getTable();
            
             if (table != dstPhysTable)
            {
                MessageFormatter error =
                    getMessageFormatter(
                        "ColumnManagerImpl.PhysicalColumnAndTableDataSourceUseDifferentTable.fmt.txt",
                        new Object[]{col, _dataSource});
                throw new MetadataException(error);
            }
        }
        else
        {
            MessageFormatter formatter =
                getMessageFormatter("ColumnManagerImpl.InputColumnMustBeProvided.txt");
            throw new IllegalArgumentException(formatter.toString());
        }
    }

    /**
     * Stops at the first bad element, so callers that verify before changing anything get
     * all-or-nothing behaviour.
     */
    private void verifyInputPhysicalColumns(Collection objs)
        throws MetadataException
    {
        Iterator it = objs.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            verifyInputPhysicalColumn(obj);
        }
    }

    /**
     * After the structural checks in validateState, rejects the state if any omitted column is
     * among the physical columns the data source table uses.
     */
    void validateToSetOnDST()
        throws MetadataException
    {
        validateState();
        
        //omitted columns can't be referenced by the columns the data source table uses.
        Collection usedColumns = _dataSource.getUsedPhysicalColumns();
        Iterator it = _omittedColumns.iterator();
        while (it.hasNext())
        {
            Column omittedCol = (Column) it.next();
            if (usedColumns.contains(omittedCol))
            {
                MessageFormatter error =
                    getMessageFormatter("ColumnManagerImpl.UsedColumnCannotBeOmitted.fmt.txt",
                        new Object[]{omittedCol});
                throw new MetadataException(error);
            }
        }
    }

    /**
     * Checks in order: a data source is present, it has a physical table, and every omitted or
     * kept column is owned by that exact table object; the first failure throws.
     */
    private void validateState()
        throws MetadataException
    {
        if (_dataSource == null)
        {
            MessageFormatter error =
                getMessageFormatter("ColumnManagerImpl.ColumnManagerHasNoDataSource.txt");

            throw new MetadataException(error);
        }

        Table dstPhysTable = _dataSource.getTable();
        
        if (dstPhysTable == null)
        {
            MessageFormatter error = getMessageFormatter(
                    "ColumnManagerImpl.DataSourceHasNoPhysicalTable.fmt.txt",
                    new Object[]{_dataSource.getIdentityString()});
            throw new MetadataException(error);
        }

        List cols = ListUtils.newList(_omittedColumns);
        cols.addAll(_keptColumns);

        Iterator it = cols.iterator();
        while (it.hasNext())
        {
            Column physCol = (Column) it.next();
            Table physTable = physCol.getOwningTable();

            if (physTable != dstPhysTable)
            {
                MessageFormatter error =
                    getMessageFormatter("ColumnManagerImpl.ManagedColumnsAndDataSourceUseDifferentTables.fmt.txt",
                        new Object[]{_dataSource.getIdentityString()});
                throw new MetadataException(error);
            }
        }
    }

	/**
	 * The omittedColumns attribute is written only when there are omitted columns, and
	 * consumeAttributes then reads a missing attribute as an empty string, which parses to no
	 * columns.
	 */
	protected void writeDefinition(Element thisElement,WritingContext writingContext)
		throws MetadataException
	{
		super.writeDefinition(thisElement,writingContext);

		//write attribute autoKeepNewColumns
		setBooleanAttr(thisElement,"autoKeepNewColumns",
			_autoKeepNewColumns,DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS);

		//write element KeptColumns
		writeRelatedObjects(_keptColumns,thisElement,writingContext,
			"KeptColumns");
		
		//write attribute omittedColumns
		if (_omittedColumns.size() > 0)
		{
			String omittedColsAttr = createOmittedColsAttr();
			setAttr(thisElement,"omittedColumns",omittedColsAttr);
		}		
	}

	/**
	 * Produces "name,type" pairs joined by ';', for example columns AGE of type N and CITY of type
	 * C give "AGE,N;CITY,C"; parseAndResolveOmittedColumnsOfType reads this same format back.
	 */
	private String createOmittedColsAttr() 
		throws MetadataException
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < _omittedColumns.size(); i++)
		{
			Column col = (Column)_omittedColumns.get(i);
			if (sb.length() != 0)
			{
				sb.append(';');
			}
			sb.append(col.getSasName());
			sb.append(',');
			sb.append(col.getSasType());
		}
		return sb.toString();
	}
	
    /**
     * Must run after consumeAttributes has filled _persistedOmittedCols; for a table that is not
     * an OMATable the omitted list is left as it was.
     */
    void resolveOmittedColumns(Table physicalTable)
        throws MetadataException
    {
        //resolves the persisted omitted column names against the columns of an OMA table.
        if (physicalTable instanceof OMATable)
        {
            OMATable omaTable = (OMATable) physicalTable;

            _omittedColumns =
                parseAndResolveOmittedColumns(omaTable, _persistedOmittedCols);
        }
    }

    

    //resolve omitted columns string into OMAColumns.
    private List parseAndResolveOmittedColumns(OMATable resolveColsWithinTable, String writtenOmittedCols)
        throws MetadataException
    {
        List resolvedCols = ListUtils.newList();
        List resolveWithinColumns =
            DataSourceTableImpl.getColumnsUsingJomaCache(resolveColsWithinTable);
        
        parseAndResolveOmittedColumnsOfType(
            resolveColsWithinTable, resolveWithinColumns, writtenOmittedCols, resolvedCols);

        return resolvedCols;
    }

    /**
     * Each ';' token is split at its first comma, so "AGE,N" gives name AGE and type N, and a
     * token without a comma such as "AGE" takes type "C"; an empty string adds nothing to
     * accumulateColumns.
     */
    private void parseAndResolveOmittedColumnsOfType(
        OMATable resolveColsWithinTable,
        List resolveWithinColumns,
        String writtenOmittedColumnNames,
        List accumulateColumns)
        throws MetadataException
    {
        //tokenize omitted column property on the ';' delimiter
        if (writtenOmittedColumnNames.length() > 0)
        {
            StringTokenizer st =
                new StringTokenizer(writtenOmittedColumnNames, ";");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();

                //split each token on the ',' into the name and type.
                int iComma = token.indexOf(',');
                String sasColumnName;
                String sasColumnType = "C";         //default.
                if (iComma == -1)
                {
                    sasColumnName = token;
                }
                else
                {
                    sasColumnName = token.substring(0, iComma);
                    sasColumnType = token.substring(iComma + 1);
                }

                OMAColumn col =
                    getColumn(
                        resolveColsWithinTable,
                        resolveWithinColumns,
                        sasColumnName,
                        sasColumnType);
                accumulateColumns.add(col);
            }
        }
    }

    /**
     * A name and type not found among the table's columns still yields a column, owned by the
     * given table and referring to it by name, so no persisted omitted column is dropped during
     * resolution.
     */
    private OMAColumn getColumn(OMATable resolveColsWithinTable, List resolveWithinColumns,
        String sasColumnName, String sasColumnType) 
        throws MetadataException
    {
        //look the column up by SAS name and type; when it isn't found, create a column
        //	that refers to it by name.
        OMAColumn out = V2ResourceResolver.findColumn(resolveWithinColumns,
            sasColumnName, sasColumnType);

        if (out == null)
        {
            out = new OMAColumn();
            out.setOwningTable(resolveColsWithinTable);
            // The flag passed here is true only when the persisted type equals "N", ignoring case.
            out.setExternalReferenceInfo(sasColumnName, "N".equalsIgnoreCase(sasColumnType));
        }
        return out;
    }
    
	
    /**
     * Only stores the omitted-columns text; turning it into column objects waits for
     * resolveOmittedColumns.
     */
    public void consumeAttributes(AttributesProvider attrsProvider)
        throws SAXException
    {
        super.consumeAttributes(attrsProvider);

        //consume attribute autoKeepNewColumns
        _autoKeepNewColumns =
            attrsProvider.consumeBooleanAttr(
                    "autoKeepNewColumns",
                    DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS);
        
        _persistedOmittedCols = attrsProvider.consumeAttr(
                "omittedColumns", "");
    }

    /**
     * Kept columns are read back as OMAColumn related objects under the same "KeptColumns" name
     * that writeDefinition uses.
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
        throws SAXException
    {
        super.consumeRelatedObjects(riHolder);

        _keptColumns = 
            riHolder.consumeObjects(
                    "KeptColumns",OMAColumn.class);
    }        
    	
	void setOwningTable(DataSourceTableImpl table)
	{
		//called by the DataSourceTableImpl when its table is being set; no changeable
		//	check is made here.
		_dataSource = table;
	}
    
    /**
     * Adds reasons only when the data source is present, manages its columns, is live and is an
     * IMLE table: one reason for each unresolved kept column, or a single reason on this manager
     * when no columns are kept.
     */
    protected void accumulateReasonsItemItselfIsUnusable(List reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        
        List keptCols = null;
        
        try
        {
            //the kept columns are only checked when the data source table manages its
            //	columns, is live and is an IMLE table.
            if (  _dataSource != null 
               && _dataSource.getColumnsAreManaged() 
               && _dataSource.isLive() 
               && _dataSource.isIMLETable())
            {
                keptCols = getKeptColumns();
            }
        }
        catch (MetadataException e)
        {
            //silent fail
            _logger.debug("Exception gotten asking on ColumnManager.getKeptColumns() " +
                "determining usability of the column manager.", e);
        }
        
        if (keptCols != null)
        {
            if (keptCols.size() > 0)
            {
                //cycle through the kept columns, ensuring that they are all functioning item
                //	references.
                Iterator it = keptCols.iterator();
                while (it.hasNext())
                {
                    AbstractModelItem colItem = (AbstractModelItem)it.next();
                    if (colItem.isUnresolved())
                    {
                        // Falls back to an empty name when reading the column's name fails, so a
                        // reason is still recorded.
                        String sasColumnName = "";
                        try
                        {
                            sasColumnName = ((Column) colItem).getSasName();
                        }
                        catch (MetadataException e)
                        {
                            //silent fail
                            _logger.debug("Exception gotten asking for column name", e);
                        }
                        
                        Reason reason = new Reason(colItem,
                            2,
                            237,
                            "ColumnManagerImpl.KeptColumnIsUnresolved.fmt.txt",
                            new Object[]{sasColumnName, _dataSource});
                        
                        reasons.add(reason);
                    }
                }
            }
            else
            {
                //an IMLE data source needs at least one kept column
                Reason reason = new Reason(this,
                    2,
                    236,
                    "ColumnManagerImpl.NoKeptColumnsInIMLEDataSource.fmt.txt",
                    new Object[]{_dataSource.getIdentityString()});

                reasons.add(reason);
            }
        }
    }
    
    /**
     * Verification checks only the column's type and table; whether it is actually removed is
     * decided in doOmittedDelete.
     */
    public void deleteOmittedColumn(Column column)
        throws MetadataException
    {
        changeableCheck();
        _dataSource.columnsNotManagedCheck();
        
        //the physical column must: a) be in the omitted list and be unresolved, and b) not
        //	be used in the data source table.
        verifyInputPhysicalColumn(column);
        
        doOmittedDelete(column);
    }
    
    /**
     * Does nothing, without error or event, unless the column is in the omitted list, is
     * unresolved, and is not among the data source table's used physical columns.
     */
    private void doOmittedDelete(Column column)
        throws MetadataException
    {
        if (_omittedColumns.contains(column))
        {
            // a) be unresolved
            // b) not be used in the data source.
            if (column.isUnresolved() && _dataSource != null)
            {
                List usedColumns = _dataSource.getUsedPhysicalColumns();
                if (!usedColumns.contains(column))
                {
                    //delete it
                    _omittedColumns.remove(column);                
                }
            }
        }
    }
    
}
