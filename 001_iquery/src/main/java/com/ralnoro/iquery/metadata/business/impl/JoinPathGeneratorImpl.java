package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates implicit joins for the business query.
 * This implementation uses the DataSourceTables for filters, 
 * effective result items and filter expressions.
 */

public class JoinPathGeneratorImpl implements JoinPathGenerator {
	
	// BusinessQuery which needs implicit join implementation.
	private BusinessQuery _businessQuery = null;
	
	/** List of data sources used by the query. */
	private List _uniqueDataSourceList = ListUtils.newList();
	
	/** List of data sources added by auto-join. */
	private List _autoAddedDataSources = ListUtils.newList();
	
	/** This field represents ListOfJoinedDataSourceSubSets. Check of equality is taken care
	 * by implementation of List interface. 
	 */
	private List _joinGroups = ListUtils.newList();

	/** Log4j Logger. */
	private static final Logger _logger = Logger.getLogger(JoinPathGeneratorImpl.class);
	

	/**
	 * Constructs an implicit join object with BusinessQuery.
	 * @param businessQuery the BusinessQuery
	 */
	public JoinPathGeneratorImpl(BusinessQuery businessQuery) 
	{
		_businessQuery = businessQuery;
	}
	
		

	/**
	 * Generates a list of joins connecting the DataSourceTables 
	 * associated with the BusinessItems.
	 * 
	 * @throws  MetadataException - if an error occurs
	 */
	public List generateJoinPath ( ) throws MetadataException
	{
		EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
		try {
			return generateJoinPath(effectiveObjectCache);	
		} finally {
			// The cache is cleared even when generation throws, so cached effective objects never
			// outlive this call.
			effectiveObjectCache.clear();
		}
    }
    
    public List generateJoinPath(EffectiveObjectsCache effectiveObjectCache) throws MetadataException
    {
         List filters = effectiveObjectCache.getEffectiveFilters(_businessQuery);
         return generateJoinPath(filters, effectiveObjectCache);
    }
    
    public List generateJoinPath(List filters, EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
        List joinImplInSelection = ListUtils.newList();
                
        // The order is important. extractUniqueDataSources fills _businessQuery level joinPath to Unique Data Sources. 
        // Later those explicitly defined Joins will be reused.
        _uniqueDataSourceList = extractUniqueDataSources(filters, effectiveObjectCache);
        int size = _uniqueDataSourceList.size();

        if (size == 1)        // Nothing to be done.
        {
            // With a single data source there is nothing to join, so the empty join list is
            // returned.
            return joinImplInSelection;
        }

        // This list is modified below, both by removals and by inserting explicit joins.
        List<Join> joins = _businessQuery.getBusinessModel().getObjects(true, Join.class);
        
        if(_businessQuery instanceof ExplicitJoinPathSupport){
            List explicitJoinPath = ((ExplicitJoinPathSupport)_businessQuery).getExplicitJoinPath();
            if(explicitJoinPath != null && explicitJoinPath.size()>0){
                joinImplInSelection.addAll(explicitJoinPath);
                // remove all default joins for the same tables as specified explicit join path
                for(Iterator iterator = explicitJoinPath.iterator(); iterator.hasNext();){
                    Object explicit = (Join) iterator.next(); 
                    if(explicit instanceof Join){
                        Join explicitJoin = (Join) explicit; 
                        DataSourceTable explicitLeft =  explicitJoin.getLeftDataSource();
                        DataSourceTable explicitRight =  explicitJoin.getRightDataSource();
                        
                        for (Iterator<Join> iterator2 = joins.iterator(); iterator2.hasNext();) {
                            Join overallJoin = iterator2.next();
                            DataSourceTable overallLeft = overallJoin.getLeftDataSource();
                            DataSourceTable overallRight = overallJoin.getRightDataSource();                       
                            // Tables are compared by identity, and a default join matches in
                            // either orientation. A default join written right-to-left is removed
                            // just like one written left-to-right.
                            if((overallLeft == explicitLeft && overallRight == explicitRight) || 
                                    (overallLeft == explicitRight && overallRight == explicitLeft)){
                                iterator2.remove();
                            }
                        }
                    }
                }
                // add explicit ones to try first
                joins.addAll(0, explicitJoinPath);
            }
        }

        // Default Joins ( _businessModel_ Joins ) act as global knowledge base to generate Joins ( next step).
        // Now generate our container for storage  of Join Relationships for easier manipulation.
    	// Container for searching assuming defaultJoins is a multimap with entries for both left and right tables
        Map joinTableList = constructJoinMapList(joins);                
        // joinImplInSelection already holds the explicit joins and is extended here in place.
        extractJoinInfoForSelectedDataSources(size,_uniqueDataSourceList,joinTableList, joinImplInSelection);

        // Create a structure of unique lists that will actually hold each list of joined tables
        Map searchJoinImplInSelection = constructJoinMapList(joinImplInSelection);
				
		// The result is a list of disjoint groups, each holding data sources connected by the
		// selected joins. A single group means the selection is already fully joined.
		_joinGroups = constructJoinGroups(searchJoinImplInSelection,_uniqueDataSourceList);

		// With more than one group, intermediate data sources must be found to connect the groups.
		if(_joinGroups.size() !=1){
			_autoAddedDataSources = autoJoin(_uniqueDataSourceList,_joinGroups, joinTableList, joinImplInSelection);
		}
        
        // add autoadded data sources at the end of the list, not to change original order of data sources.
        _uniqueDataSourceList.addAll(_autoAddedDataSources);

		if (_logger.isDebugEnabled()) {
			_logger.debug("joinTableList ...........=" + joinTableList);
			_logger.debug("_uniqueDataSourceList ...=" + _uniqueDataSourceList);
			StringBuffer joinImplInSelectionString = new StringBuffer();
			for(java.util.Iterator iter = joinImplInSelection.iterator(); 
			iter.hasNext();){
				Join join = (Join) iter.next();
				joinImplInSelectionString.append(join.getJoinCondition().toString());
			}
			_logger.debug("_joinImplInSelection ....=" + joinImplInSelectionString);
			_logger.debug("searchJoinImplInSelection=" + searchJoinImplInSelection);
			_logger.debug("joinGroups ..............=" + _joinGroups);
			_logger.debug("_uniqueDataSourceList ...=" + _uniqueDataSourceList);
		}

		return joinImplInSelection;
	}

	private void extractJoinInfoForSelectedDataSources(int size, List uniqueDataSourceList, Map joinTableList,List joinsInSelection)
	{

		// Generate a list of Join Relationships for selected DataSources.
		// Generate can use the Map of (defaultJoin relationships list) - 
		// this contains all the join implementation for various tables.
		for (int i = 0; i < size-1; i++)
		{
			for (int j = i + 1; j < size; j++)
			{
				DataSource leftDataSource =
					(DataSource) uniqueDataSourceList.get(i);
				DataSource rightDataSource =
					(DataSource) uniqueDataSourceList.get(j);
				Join aJoinImpl = null;
				Map leftBasedMatchingMap = (Map) joinTableList.get(leftDataSource);
				if (leftBasedMatchingMap != null)
				{
					// The join map is symmetric, so the left table's entry is enough whenever it
					// exists. The right side is consulted only when the left table has no joins at
					// all.
					aJoinImpl = (Join)leftBasedMatchingMap.get(rightDataSource);
				}
				else
				{
					Map rightBasedMatchingMap = (Map)joinTableList.get(rightDataSource);
					if (rightBasedMatchingMap != null)
					{
						aJoinImpl = (Join)rightBasedMatchingMap.get(leftDataSource);
					}
				}
				// A join can be reached from several pairs, so it is added only once.
				if (aJoinImpl != null && !joinsInSelection.contains(aJoinImpl))
				{
					joinsInSelection.add(aJoinImpl);
				}
			}
		}
	}

	private List autoJoin(List uniqueDataSourceList,List joinGroups, Map joinTableList,List joinImplInSelection) throws MetadataException
	{
		JoinAutoJoiner joinAutoJoiner = new JoinAutoJoiner();
		List addedDataSources =  joinAutoJoiner.findPathsForAllGroups(joinTableList,joinGroups);
		
		List addTheseDataSources = ListUtils.newList();
		// from a list of joinGroups , a join path can not be found.
		if(addedDataSources.size() == 0){
			MessageFormatter msg = errormsgDataSourcesCanNotBeJoined(joinGroups);
			throw new MetadataException(msg);
		
		}


		// Each element is one path, a list of data sources from one group to another.
		for(Iterator iteratorAddedDataSources=addedDataSources.iterator(); iteratorAddedDataSources.hasNext(); )
		{
			List joinPath = (List)iteratorAddedDataSources.next();
			int joinPathSize = joinPath.size();
			
			// Add the join between each pair of consecutive data sources on the path.
			for(int i=0; i < (joinPathSize - 1) ; i++) {
				DataSource tempDataSource1 = (DataSource)joinPath.get(i);
				DataSource tempDataSource2 = (DataSource)joinPath.get(i + 1);
				// auto added datasources
                if(!uniqueDataSourceList.contains(tempDataSource1) && !addTheseDataSources.contains(tempDataSource1)){
				    addTheseDataSources.add(tempDataSource1);
				}
                if(!uniqueDataSourceList.contains(tempDataSource2) && !addTheseDataSources.contains(tempDataSource2)){
				    addTheseDataSources.add(tempDataSource2);
				}
				// Consecutive entries on a found path are expected to be adjacent in
				// joinTableList. The lookup relies on that, since a missing entry would leave
				// temp1 or tempJoin null.
				Map temp1 = (Map)joinTableList.get(tempDataSource1);
				
				Join tempJoin = (Join)temp1.get(tempDataSource2);
				if(!joinImplInSelection.contains(tempJoin)){
					joinImplInSelection.add(tempJoin);
				}
			}
		}
		return addTheseDataSources;
	}
	
    /**
     * Extracts the DataSource Tables used by the explicit join path, required data sources,
     * result items, filters, sort order and business rules. There are no duplicate records.
     *
     * ResultItems are sorted on the basis of a parameter - label in this case and processed.
     * @param filters effective filters
     * @param effectiveObjectCache cache of effective objects
     * @return _uniqueDataSourceList
     * @throws MetadataException when datasource is not DataSourceTable or no datasource is found
     */
    private List extractUniqueDataSources(List filters, EffectiveObjectsCache effectiveObjectCache) throws MetadataException
    {
        List columnList = ListUtils.newList();
        final List uniqueDataSourceList = ListUtils.newList();   
        
        if(_businessQuery instanceof ExplicitJoinPathSupport){
            List explicitJoinPath = ((ExplicitJoinPathSupport)_businessQuery).getExplicitJoinPath();
            if(explicitJoinPath != null){
                for(Iterator iterator = explicitJoinPath.iterator(); iterator.hasNext();){
                    Join join = (Join) iterator.next();
                    DataSourceTable left = join.getLeftDataSource();
                    if(!uniqueDataSourceList.contains(left)){
                        uniqueDataSourceList.add(left);
                    }
                    DataSourceTable right = join.getRightDataSource();
                    if(!uniqueDataSourceList.contains(right)){
                        uniqueDataSourceList.add(right);
                    }
                    
                    List resources = join.getJoinCondition().getResources(QualifiedColumn.class, 65531);
                    columnList.addAll(resources);
                }            
            }
        }

        // Add the required data sources that are not yet in the list.
        List<RequiredDataSources> requiredList = effectiveObjectCache.getEffectiveRequiredDataSources(_businessQuery);
        if(requiredList.size()>0){
            // Only the last RequiredDataSources entry is used, and earlier entries are ignored.
            RequiredDataSources rds = requiredList.get(requiredList.size()-1);
            List requiredDataSources = rds.getDataSources();
            for(int i=0;i<requiredDataSources.size();i++){
                DataSource dataSource = (DataSource)requiredDataSources.get(i);
                if(!uniqueDataSourceList.contains(dataSource)){
                    uniqueDataSourceList.add(dataSource);
                }
            }
        }
        
        // Sort a copy of the result items by label before processing.
        List sortedDataItems = new ArrayList(effectiveObjectCache.getEffectiveResultItems(_businessQuery));
        // Sorting a copy by label makes the discovery order, and so the order of data sources and
        // pair checks, independent of the result-item order. The cached list itself is left
        // unchanged.
        Collections.sort(sortedDataItems, sortByDataItemLabels);

        for(int i=0; i<sortedDataItems.size(); i++)
        {
            List resources = 
                ((DataItem)sortedDataItems.get(i)).getResources(QualifiedColumn.class, 65531);
            columnList.addAll(resources);
        }
        
        if(filters != null){
            for (Iterator iter = filters.iterator(); iter.hasNext();) {
                FilterItem filter = (FilterItem) iter.next();
                if(filter != null){
                    ExpressionInterface expression = filter.getExpression();
                    if(expression != null){
                        List resources = expression.getResources(QualifiedColumn.class, 65531);
                        columnList.addAll(resources);
                    }
                }
            }
        }

        ListIterator i = columnList.listIterator();
        while(i.hasNext())
        {
            Column column = (Column) i.next();
            Table table = column.getOwningTable();
            // Every column referenced by the query must belong to a DataSourceTable, otherwise
            // generation fails.
            if (!(table instanceof DataSourceTable))
            {
                throw new MetadataException(getMessageFormatter("JoinGeneration.extractUniqueDataSources.UnsupportedData.txt", new String[]{table.getIdentityString()})); 
            }
            DataSourceTable dataSource   = (DataSourceTable)table;
            if (!uniqueDataSourceList.contains(dataSource))
            {
                uniqueDataSourceList.add( dataSource);
            }
        }
        
        // Note _sort and other group by DataItems: Scan all columns used in expressions
        _extractDataSourcesAndAddToList(uniqueDataSourceList, (List)effectiveObjectCache.getEffectiveSortOrderPrecedence(_businessQuery));
        _extractDataSourcesAndAddToList(uniqueDataSourceList, (List)effectiveObjectCache.getEffectiveBusinessRules(_businessQuery));
            

        // An empty list means the query references no table, which is reported with a Reason as
        // well as a message.
        if(uniqueDataSourceList.size() == 0)
        {
            MessageFormatter msg =
                        getMessageFormatter("JoinGeneration.extractUniqueDataSources.NoDataSource.txt");
			Reason reason = new Reason(_businessQuery, 
					2,
					71,
					"JoinGeneration.extractUniqueDataSources.NoDataSource.txt",
					new Object[0]);
            MetadataException e =  new MetadataException( msg, java.util.Arrays.asList(new Reason[] {reason}));
			throw e;
        }
        else
        {
            return uniqueDataSourceList;
        }
    } 
    
    /**
     * Called by extractUniqueDataSources. Note sort and other groups BusinessItems, Scan all Columns - used by expressions.
     * @param uniqueListToUpdate  Input and Output unique list of data sources
     * @param objects  Could create a list of ResultItems and pass it but that will cost extra space/time*/
    private void _extractDataSourcesAndAddToList(final List uniqueListToUpdate, final List objects) throws MetadataException
    {
        if( objects !=null )
        {
            for(final ListIterator it = objects.listIterator(); it.hasNext();)
            {
                Object obj = it.next();
                // Entries that are not BusinessItems are skipped.
                if(obj instanceof BusinessItem)
                {
                    BusinessItem bmi = (BusinessItem)obj;
                    List columns = bmi.getResources(QualifiedColumn.class, 65531);
                    for(int i =0; i< columns.size(); i++)
                    {
                        QualifiedColumn column =(QualifiedColumn)columns.get(i);
                        DataSource dataSource = column.getDataSource();
                        // Here the data source comes from the qualified column, not from the
                        // owning table, so it is not checked to be a DataSourceTable.
                        if (!uniqueListToUpdate.contains(dataSource))
                        {
                            uniqueListToUpdate.add(  dataSource);
                        }
                    }
                }
            }
        }
    }

	// Orders data items by label, null labels first.
	private final Comparator sortByDataItemLabels = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			DataItem item1 = (DataItem) o1;
			DataItem item2 = (DataItem) o2;
			
			String label1 = item1.getLabel();
			String label2 = item2.getLabel();
			
			// Null labels sort before all others, and two null labels compare equal.
			if (label1 == null && label2 == null)
				return 0;
			else if (label1 == null)
				return -1;
			else if (label2 == null)
				return 1;
			else
				return label1.compareTo(label2);
		}
	};

    /**
     * Each join is registered under both of its tables, so a lookup from either side finds it. If
     * two joins connect the same pair, the one later in the list replaces the earlier one.
     * LinkedHashMap keeps insertion order, so iteration follows the order of the join list.
     */
    private Map constructJoinMapList(List<Join> joinList){
        Map joinMap = new LinkedHashMap();
        Map listOfJoinImpl = null;
        DataSource dataSource = null;
        for (ListIterator<Join> i = joinList.listIterator(); i.hasNext();) {
            Join join = i.next();

            dataSource = join.getLeftDataSource();
            if(!joinMap.containsKey(dataSource)){
                listOfJoinImpl = new LinkedHashMap();
            }
            else{
                listOfJoinImpl = (LinkedHashMap)joinMap.get(dataSource);
            }
            listOfJoinImpl.put(join.getRightDataSource(), join);
            joinMap.put(dataSource, listOfJoinImpl);
        
            dataSource = join.getRightDataSource();
            if(!joinMap.containsKey(dataSource)){
                listOfJoinImpl = new LinkedHashMap();
            }
            else{
                listOfJoinImpl = (LinkedHashMap)joinMap.get(dataSource);
            }
            listOfJoinImpl.put(join.getLeftDataSource(), join);
            joinMap.put(dataSource, listOfJoinImpl);
        }
        return joinMap;
    }

    /**
     *  Groups the data sources into lists of tables that are connected by the selected joins.
     *  Every pair of uniqueDataSourceList is checked; for n tables there are n*(n-1)/2 pairs.
     *  Also see extractUniqueDataSources. 
     */
    private List constructJoinGroups(Map selectedJoinImpl, List uniqueDataSourceList)
    {
        List joinGroups = ListUtils.newList();
        int size = uniqueDataSourceList.size();
        List tempLeftList = null;
        List tempRightList = null;
        
        for (int i = 0; i < size-1; i++)
        {
            for (int j = i + 1; j < size; j++)
            {
                DataSource leftDataSource =
                    (DataSource) uniqueDataSourceList.get(i);
                DataSource rightDataSource =
                    (DataSource) uniqueDataSourceList.get(j);
                
                // put leftDataSource in joinGroups if needed 
                addToJoinGroups(joinGroups,leftDataSource);
                // put rightDataSource in joinGroups if needed 
                addToJoinGroups(joinGroups,rightDataSource);
                
				if(selectedJoinImpl.containsKey(leftDataSource)){
					Map temp1 = (Map)selectedJoinImpl.get(leftDataSource);
					if(temp1.containsKey(rightDataSource)){
						//  There is a join between leftDataSource to rightDataSource. 
						//  If they belong to different subLists then merge those lists.
						//  After merging empty the second one (right hand) also remove it from the joinGroups.
						tempLeftList = checkForJoinGroup(joinGroups, leftDataSource);
						tempRightList = checkForJoinGroup(joinGroups,rightDataSource);
						// Groups are disjoint, so equal groups here mean both tables are already
						// in the same group.
						if(tempLeftList.equals(tempRightList)){
							// do nothing
						}
						else {
							// The right group is merged into the left one and then dropped, so
							// each data source stays in exactly one group.
							ListIterator iteratorRight = tempRightList.listIterator(); 
							DataSource tempDataSource = null;
							while(iteratorRight.hasNext())
							{
								tempDataSource = (DataSource) iteratorRight.next();
								tempLeftList.add(tempDataSource);
							}
							tempRightList.clear();
							joinGroups.remove(tempRightList);
						}
					}
				}
				
            }
        }
        return joinGroups;
    }	
    
    /**
     * Returns the first group containing ds, or null if ds is in no group.
     */
    private List checkForJoinGroup(List joinGroups, DataSource ds){
		ListIterator iteratorJoinGroups = joinGroups.listIterator();
		while (iteratorJoinGroups.hasNext())
		{
			List joinGroup = (List) iteratorJoinGroups.next();
			if (joinGroup.contains(ds))
			{
				return joinGroup;
			}
		}
		return null;
    }

    private void addToJoinGroups(List joinGroups, DataSource ds){
        List jgroup = null;
        jgroup = checkForJoinGroup(joinGroups, ds);
        if(jgroup == null){
            jgroup = ListUtils.newList();
            jgroup.add(ds);
            joinGroups.add(jgroup);
        }
    }

    private MessageFormatter errormsgDataSourcesCanNotBeJoined(List joinGroups) throws MetadataException{
		List listJoinGroupOne = (List)joinGroups.get(0);
		List listJoinGroupTwo = (List)joinGroups.get(1);
		ListIterator iteratorJoinGroupOne = listJoinGroupOne.listIterator();
		ListIterator iteratorJoinGroupTwo = listJoinGroupTwo.listIterator();
		DataSourceTable tempTable = null;
		DataSource dataSource = null;
		MessageFormatter msg = null;
		List tableList1 = new ArrayList();
		List tableList2 = new ArrayList();
		while(iteratorJoinGroupOne.hasNext())
		{
			dataSource = (DataSource)iteratorJoinGroupOne.next();			
			// A member that is not a table produces a different message naming only that data
			// source, and the remaining members are not listed.
			if (!(dataSource instanceof DataSourceTable))
			{
				msg = getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NotATable.fmt.txt",
					new Object[] {dataSource});
				return msg;
			}
			else
			{
				tempTable = (DataSourceTable) dataSource;
				String tempTableName = tempTable.getLabel();
				tableList1.add(tempTableName);
			}
		}
		while(iteratorJoinGroupTwo.hasNext()){
			dataSource = (DataSource)iteratorJoinGroupTwo.next();
			if (!(dataSource instanceof DataSourceTable))
			{
				msg = getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NotATable.fmt.txt",
					new Object[] {dataSource});
				return msg;
			}
			else
			{
				tempTable = (DataSourceTable) dataSource;
				String tempTableName = tempTable.getLabel(); 
				tableList2.add(tempTableName);
			}				
		}
	
		msg = getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NoJoinBetweenLists.fmt.txt",
			new Object[] {new ArrayMessageFormatter(1, tableList1.toArray()), new ArrayMessageFormatter(1, tableList2.toArray())});
		return msg;
    }
		
	public List getAutoAddedDataSources(){
	    // A copy is returned, so callers cannot change the stored list.
	    return ListUtils.newList(_autoAddedDataSources);
	}
	
	public List getUniqueDataSources() throws MetadataException {
	    // A copy is returned. It includes the auto-added data sources appended after generation.
	    return ListUtils.newList(_uniqueDataSourceList);
	}
	
	public List getJoinGroups() throws MetadataException {
	    // The stored list itself is returned, not a copy.
	    return _joinGroups;
	}
	
	protected static com.ralnoro.iquery.util.impl.MessageFormatter getMessageFormatter( String key )
	{
		return com.ralnoro.iquery.metadata.IQMetadataResourceBundle.getMessageFormatter(key);
	}

	protected static com.ralnoro.iquery.util.impl.MessageFormatter getMessageFormatter( String key, Object[] args )
	{
		return com.ralnoro.iquery.metadata.IQMetadataResourceBundle.getMessageFormatter(key, args);
	}
}
