package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Relational implementation of GroupedFilterDataProvider. For a full 
 * description of the purpose behind this class, please see the javadoc 
 * inside GroupedFilterDataProvider.java.  
 */
@SASScope
public class RelationalGroupedFilterDataProviderImpl implements GroupedFilterDataProvider
{
  /**
   * Package-private state, visible to other classes in this package.
   */
  BusinessGroup   _thisGroup = null;

  DataSelection   _dataSelection = null;
  
  /**
   * One entry per filter of the group, in group order. refresh and reset rely on this list
   * covering every filter.
   */
  List<ElasticItem> _elasticItems = new ArrayList<ElasticItem>();
  
  /**
   * Rebuilt by each buildQueryAll. Entry n receives the values of result column n+1, so its order
   * must match the order in which filter columns are added to the select list.
   */
  List<ElasticItem> _resultSetElasticItems = new ArrayList<ElasticItem>();

  QueryConnectorInterface _queryConnector = new QueryConnector();
  
  RetrievalPolicy   _retrievalPolicy = new RetrievalPolicy();
  
  /**
   * Lookup used by the public getters. A filter that is not in the group yields null and then a
   * NullPointerException.
   */
  Map<FilterItem, ElasticItem> _filterMap = new LinkedHashMap<FilterItem, ElasticItem>();
  
  /**
   * While true, applyElasticFilters adds no group filters, so the first query returns every value.
   * The constructor clears it once the originals are stored.
   */
  boolean _fullValueSet = true;
  
  private static final Logger _logger = Logger.getLogger( RelationalGroupedFilterDataProviderImpl.class );
  
  /**
   * Creates the data provider for an elastic filter group and retrieves the
   * full value set of each filter in the group.
   */
  public RelationalGroupedFilterDataProviderImpl(final DataSelection dataSelection, 
                                                 final BusinessGroup group)
         throws MetadataException, IntelligentQueryException, ExecutionException, SQLException
  {
    /* Check to validate that this object is an elastic filter class. */
    if(group.getType() != BusinessGroup.Type.ELASTIC_FILTER)
    {
      // The exception is built without a message formatter, so it carries no descriptive text.
      final MessageFormatter messageFormatter = null;
      throw new MetadataException(messageFormatter);
    }
    
    _thisGroup = group;
    _dataSelection = dataSelection;
    
    // Passes policy value 0 to every retrieval this object makes.
    _retrievalPolicy.setPolicyValue(0);

    /* Create an elastic item for each filter item in the group. */
    final List<BusinessModelObject> groupItems = group.getItems();
    for(BusinessModelObject groupItem : groupItems)
    {
      // Every item of an elastic filter group must be a FilterItem, otherwise a ClassCastException
      // is thrown here.
      final FilterItem filterItem = (FilterItem)groupItem;
      final ElasticItem elasticItem = new ElasticItem(filterItem);
      
      _elasticItems.add(elasticItem);
      _filterMap.put(filterItem, elasticItem);
    }
    
    /* Build the query for all items in the set, and process the results. */
    buildQueryAll();

    for(ElasticItem elasticItem : _elasticItems)
    {
      // Must run before the originals are copied, so the baseline holds each value once.
      makeIncludedItemsDistinct(elasticItem);
      
      //Preserve the original included items with a separate Map object.
      elasticItem.getOriginalIncludedItems().putAll(elasticItem.getIncludedItems());
    }
    
    /* From now on the elastic filters are applied to the queries. */
    _fullValueSet = false;
  }

  /**
   * Not called by any method shown. The index i only makes the query ID unique per item, for
   * example "newDS2".
   */
  private void buildQuery(final ElasticItem elasticItem, final int i)
                                   throws MetadataException,
                                          IntelligentQueryException,
                                          ExecutionException, 
                                          SQLException
  {
    // Copies the base data selection, so the changes below never alter _dataSelection.
    final DataSelection newDataSelection = 
      (DataSelection)(ExplicitJoinPathSupport)DataSelectionFactory.
                                newDataSelection(_dataSelection);
    
    /* Return distinct values only. */
    newDataSelection.setQueryProperty(
      BusinessQueryProperty.RETURN_DISTINCT_VALUES, 
      true);
    
    /* Ignore parent items in the effective result items. */
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, 
        true);

    /* Give the new data selection its own ID. */ 
    newDataSelection.setID("newDS" + i);
    
    /* Generate the selected items on the new data selection object. */
    generateSelectedItems(newDataSelection, elasticItem);

    /* Collect the elastic filters to apply. */
    final List<FilterItem> filtersToApply = 
      applyElasticFilters(newDataSelection, elasticItem);

    /*
     * Add the static filters to the mix. These are the "standard" filters that
     * are returned with every query like cascading prompts or just other prompts.
     */
    filtersToApply.addAll(_dataSelection.getEffectiveFilters());
    
    /* Now that all of the filters have been applied, set the filter property in the business query. */
    newDataSelection.setFilters(filtersToApply);

    /* Also add the JoinPath  */
    ((ExplicitJoinPathSupport)newDataSelection).setExplicitJoinPath(_dataSelection.getEffectiveJoinPath());
    
    /* Add the data selection to the query "queue" */
    elasticItem.getQueryList().add(newDataSelection);
    
    /* Execute the query for this elastic item.*/
    final Map results = 
      _queryConnector.retrieveQueryResultMap(elasticItem.getQueryList(),
                                               _retrievalPolicy);
    
    /* Now process the result set and populate the included items of the object. */
    populateElasticItemWithResults(results, newDataSelection, elasticItem);
  }

  /**
   * Runs one combined query for all inactive filters and spreads its columns over
   * _resultSetElasticItems.
   */
  private void buildQueryAll()
                    throws MetadataException,
                           IntelligentQueryException,
                           ExecutionException, 
                           SQLException
  {
    // Cleared first, so columns from an earlier run never map to stale items.
    _resultSetElasticItems.clear();

    /* The list of queries sent to the connector. */
    final List<DataSelection> queryList = new ArrayList<DataSelection>();

    final DataSelection newDataSelection = 
      (DataSelection)(ExplicitJoinPathSupport)DataSelectionFactory.
                                newDataSelection(_dataSelection);
    
    /* Return distinct values only. */
    newDataSelection.setQueryProperty(
      BusinessQueryProperty.RETURN_DISTINCT_VALUES, 
      true);
    
    /* Ignore parent items in the effective result items. */
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, 
        true);

    /* Give the new data selection its own ID. */ 
    newDataSelection.setID("newDS");
    
    /* Generate the selected items on the new data selection object. */
    generateSelectedItemsAll(newDataSelection);

    /* Collect the elastic filters of the group to apply. */
    final List<FilterItem> filtersToApply = 
      applyElasticFilters(newDataSelection);

    /*
     * Add the static filters to the mix. These are the "standard" filters that
     * are returned with every query like cascading prompts or just other prompts.
     */
    filtersToApply.addAll(_dataSelection.getEffectiveFilters());
    
    /* Now that all of the filters have been applied, set the filter property in the business query. */
    newDataSelection.setFilters(filtersToApply);

    /* Also add the JoinPath  */
    ((ExplicitJoinPathSupport)newDataSelection).setExplicitJoinPath(_dataSelection.getEffectiveJoinPath());
    
    /* Hand the prompt values of the query on to the new query, whose filters use its prompts. */
    try
    {
      newDataSelection.getPromptValues().setPromptValues(_dataSelection.getPromptValues().getPromptValues(),
                                                         _dataSelection.getComputationalLocale());
    }
    catch(com.ralnoro.prompts.InvalidPromptValueException e)
    {
      throw new MetadataException(e, e.getMessage());
    }
    
    /* Add the data selection to the query "queue" */
    queryList.add(newDataSelection);
    
    /* Execute the query for this elastic filter group.*/
    final Map results = 
      _queryConnector.retrieveQueryResultMap(queryList, _retrievalPolicy);
    
    /* Now process the result set and populate the included items of the objects. */
    populateAllElasticItemsWithResults(results, newDataSelection);
  }

  /**
   * The data selection and item parameters are unused. The result depends only on _fullValueSet.
   */
  private List<FilterItem> applyElasticFilters(final DataSelection newDataSelection, final ElasticItem thisElasticItem) throws MetadataException
  {
    final List<FilterItem> elasticFiltersToApply = new ArrayList<FilterItem>();
    
    /*
     * First, check to make sure we're not supposed to be querying the entire 
     * set. If we are, simply return an empty list, since we don't want to add 
     * any of the listed filters.
     */
    if(_fullValueSet)
      return elasticFiltersToApply;

    /* Add the prompts to the list of those to be applied. */
    for(ElasticItem elasticItem : _elasticItems)
      elasticFiltersToApply.add(elasticItem.getThisFilter());

    return elasticFiltersToApply;
  }

  /**
   * Returns a new mutable list, because the caller appends the static filters to it.
   */
  private List<FilterItem> applyElasticFilters(final DataSelection newDataSelection) throws MetadataException
  {
    final List<FilterItem> elasticFiltersToApply = new ArrayList<FilterItem>();
    
    /*
     * First, check to make sure we're not supposed to be querying the entire 
     * set. If we are, simply return an empty list, since we don't want to add 
     * any of the listed filters.
     */
    if(_fullValueSet)
      return elasticFiltersToApply;

    /* add the prompts to the list of those to be applied. */
    for(ElasticItem elasticItem : _elasticItems)
      elasticFiltersToApply.add(elasticItem.getThisFilter());

    return elasticFiltersToApply;
  }

  /**
   * The filter column is added first, so it is column 1, the only column read by
   * populateElasticItemWithResults.
   */
  private void generateSelectedItems(final DataSelection newDataSelection, final ElasticItem elasticItem) 
               throws MetadataException
  {
    /* retrieve the list of SelectedItems (and potentially aggregate items) */
    final List<SelectedItem> oldSelectedItems = _dataSelection.getSelectedItems();

    // Column of this elastic filter.
    final QualifiedColumn filterColumn = elasticItem.getFilterColumn();

    /* Generate the new item that applies to this elastic filter. */ 
    generateNewDataItem(filterColumn, 
                        elasticItem.getFilterDataItem(), 
                        newDataSelection);

    /* Now, copy all of the other data items. */
    for(SelectedItem oldSelectedItem : oldSelectedItems)
    {
      // Category items are skipped.
      if(oldSelectedItem.getItem().getUsage() != DataItemActionType.USAGE_CATEGORY)
      {
        /* Overloaded method that will copy the item into the new DataSelection object. */
        generateNewDataItem(oldSelectedItem.getItem(), 
                            newDataSelection);
      }
    }
  }

  /**
   * Filter columns must be added before the other items. The column index of each inactive filter
   * then matches its position in _resultSetElasticItems.
   */
  private void generateSelectedItemsAll(final DataSelection newDataSelection) 
               throws MetadataException
  {
    /* retrieve the list of SelectedItems (and potentially aggregate items) */
    final List<SelectedItem> originalSelectedItems = _dataSelection.getSelectedItems();
    
    final List<DataItem> originalDataItems = 
      new ArrayList<DataItem>();

    /* Collect the base data items of the original query. */
    for(SelectedItem originalSelectedItem : originalSelectedItems)
    {
      // Assumes every selected item is a DataItemReference, otherwise a ClassCastException is
      // thrown.
      originalDataItems.add(((DataItemReference)originalSelectedItem.getItem()).getBaseDataItem());
    }

    /* 
     * Create another set from the loaded set above without all of the elastic
     * items. This set will be used to process the non-elastic items. 
     */
    final List<DataItem> originalDataItemsMinusElastic = new ArrayList<DataItem>();
    originalDataItemsMinusElastic.addAll(originalDataItems);
    
    /* 
     * Now, create a new item for each non-active filter. The active filter 
     * fills its own values. 
     */
    for(ElasticItem elasticItem : _elasticItems)
    {
      // The active filter gets no column, because its values come from its prompt.
      if(elasticItem.isFilterActive() == false)
      {
        // Column of this elastic filter.
        final QualifiedColumn filterColumn = elasticItem.getFilterColumn();

        /* Generate the new item that applies to this elastic filter. */ 
        generateNewDataItem(filterColumn, 
                            elasticItem.getFilterDataItem(), 
                            newDataSelection);
        
        // Add order here defines the column mapping used when the results are read.
        _resultSetElasticItems.add(elasticItem);
        
        /* This removes the DataItem from the custom list from the original dataselection object. */
        originalDataItemsMinusElastic.remove(elasticItem._filterDataItem);
      }
    }

    /* 
     * What's left in the DataItems list is all non-elastic if they exist, and 
     * these are copied into the new DataSelection object. 
     */
    for(DataItem remainingDataItem : originalDataItemsMinusElastic)
    {
      /* Overloaded method that will copy the item into the new DataSelection object. */
      generateNewDataItem(remainingDataItem, newDataSelection);
    }
  }

  /**
   * Copies a data item into the new data selection as a hidden result item.
   * 
   * @param oldItem
   * @param newDataSelection
   * @throws MetadataException 
   */
  private void generateNewDataItem(final DataItem oldItem, final DataSelection newDataSelection)
               throws MetadataException
  {
    // The item is added to the business model before its expression is set. The reference is added
    // only after it is built.
    final DataItem newItem = newDataSelection.newDataItem();

    /* Set the new data item onto the business model for runtime purposes. */
    newDataSelection.addBusinessItem(newItem);

    /* Generate a reference item to data item. */
    DataItemReference newDir = null;

    ((RootDataItem)newItem).setExpression(oldItem.getExpression());
    
    newItem.setLabel(oldItem.getLabel());

    /*
     * If the original item is used as an aggregate, then assign the correct 
     * aggregate type to the new generated, generic data item.
     */
    if(oldItem.getUsage() == DataItemActionType.USAGE_AGGREGATE)
      newItem.setAggregationType(oldItem.getAggregationType());
    
    newItem.setUsage(oldItem.getUsage());

    newItem.setFormat(oldItem.getFormat());
    
    newDir = newDataSelection.newDataItemReference(newItem);
    // Keeps the original result set ID, so the copied column has the same alias.
    newDir.setResultSetID(oldItem.getResultSetID());

    // Add the reference as a hidden result item.
    newDataSelection.addBusinessItem(newDir);
    // Hidden, so the copied item takes part in the query without being a visible column.
    newDataSelection.addResultItem(newDir, Role.HIDDEN);
    // The constructed object is not kept.
    new SelectedItem(newDir, Role.HIDDEN);
  }
  /**
   * @param results
   * @throws SQLException 
   * @throws ExecutionException 
   */
  private void populateElasticItemWithResults(final Map results,  
                                      final DataSelection dataSelection,
                                      final ElasticItem elasticItem) 
               throws ExecutionException, SQLException
  {
    // Results are keyed by data selection ID, so the ID set in buildQuery must match here.
    final ResultSetInterface rs = (ResultSetInterface)results.get(dataSelection.getID());
    
    int row = 0;

    try
    {
      /* Get the results from the executed SELECT statement. */
      final ResultSet jrs = (ResultSet)rs.getResultSet();

      final ResultSetMetaData md = (jrs).getMetaData();
      
      // Returned value is ignored.
      md.getColumnCount();
      
      /* Now go to beforeFirst to go back up to the first item. */
      jrs.beforeFirst();
      
      // A SQL NULL comes back as a null key, so null can appear as an included value.
      while(jrs.next()) 
      {
        row++;

        /* Read the first column as a string. */
        final String value = jrs.getString(1);
        
        elasticItem.getIncludedItems().put(value, value);
      }
    }
    catch( ExecutionException ee )
    {
      throw ee;
    }
    catch( SQLException se )
    {
      throw se;  
    }
  }
  /**
   * @param results
   * @throws SQLException 
   * @throws ExecutionException 
   */
  private void populateAllElasticItemsWithResults(final Map results,  
                                          final DataSelection dataSelection)
               throws ExecutionException, SQLException
  {
    // Looked up under "newDS", the ID set in buildQueryAll.
    final ResultSetInterface rs = (ResultSetInterface)results.get(dataSelection.getID());
    
    int row = 0;

    try
    {
      /* Get the results from the executed SELECT statement. */
      final ResultSet jrs = (ResultSet)rs.getResultSet();

      final ResultSetMetaData md = (jrs).getMetaData();
      
      final int columnCount = md.getColumnCount();
      
      /* Now go to beforeFirst to go back up to the first item. */
      jrs.beforeFirst();

      /* Each column of a row belongs to the matching result set elastic item. */
      while(jrs.next()) 
      {
        row++;
        
        /* JDBC column indexes start at 1. */
        for(int count = 1; count <= columnCount; count++)
        {
          /* Read the column as a string. */
          final String value = jrs.getString(count);
          
          // Assumes the leading columns are exactly the inactive filter columns. Trailing
          // non-elastic columns would index past the list and throw IndexOutOfBoundsException
          // unless the result has no more columns than items.
          _resultSetElasticItems.get(count - 1).getIncludedItems().put(value, value);
        }
      }
    }
    catch( ExecutionException ee )
    {
      throw ee;
    }
    catch( SQLException se )
    {
      throw se;  
    }
  }

  /**
   * Computes the excluded items as the original included items that are not
   * among the current included items.
   * 
   * @param elasticItem
   */
  @SuppressWarnings("unchecked")
  private void processExcludedItems(final ElasticItem elasticItem)
  {
    /* A map of excluded items. */
    final Map<String, String> originalItemsMinusIncluded = new HashMap<String, String>();
    
    /* 
     * Seed the list of the elastic Item list with a list of the original 
     * included items. The idea is that the current included items is a subset
     * of the original items. 
     */
    originalItemsMinusIncluded.putAll(elasticItem.getOriginalIncludedItems());
    
    /* 
     * Now, diff the "original items minus the included items" (what remains 
     * is what is NOT returned but exists) from what's returned. The remaining
     * values are considered excluded. 
     */
    final Iterator<Map.Entry<String, String>> iterator = 
      elasticItem.getIncludedItems().entrySet().iterator(); 

    while(iterator.hasNext())
    {
      // Nested scan, O(included × original), because the match ignores leading and trailing
      // whitespace. For example "Ohio " matches "Ohio".
      final Map.Entry entry = iterator.next();
      final String includedItem = (String)entry.getValue();
      Iterator<Map.Entry<String, String>> iterator2 = elasticItem.getOriginalIncludedItems().entrySet().iterator();
      while(iterator2.hasNext())
      {
        final Map.Entry entry2 = iterator2.next();
        final String originalItem = (String)entry2.getValue();
        
        // A null value only matches another null value.
        if(originalItem == null || includedItem == null
           ? originalItem == includedItem
           : originalItem.trim().compareTo(includedItem.trim()) == 0)
        {
          // Removes by the original value; keys equal values in these maps, so this drops the
          // matched original entry.
          originalItemsMinusIncluded.remove(originalItem);
          // Only the first match is removed for each included value.
          break;
        }
      }
    }

    /* Add the original items minus the included items to the "excluded" list. */
    elasticItem.getExcludedItems().putAll(originalItemsMinusIncluded);
  }
  /**
   * Adds a column result item for the filter column to the data selection.
   * 
   * @param qualifiedColumn
   * @param filterDataItem
   * @param dataSelection
   */
  private void generateNewDataItem(final QualifiedColumn qualifiedColumn, 
                           final DataItem filterDataItem, 
                           final DataSelection dataSelection)
  {
    /* Now create a new data item that points to an expression. */
    try
    {
      /* First, create a new item in the data selection object. */
      final RootDataItem item = dataSelection.newDataItem();

      // The alias is the column's SAS name, not the original item's result set ID.
      item.setExpression(qualifiedColumn);
      item.setUsage(filterDataItem.getUsage());

      dataSelection.addBusinessItem(item);
      
      /*
       * Now, in the business model, create a dataItemReference and make a 
       * reference to the base data item.
       */
      final DataItem dir = dataSelection.newDataItemReference(item);
      
      /* The column's SAS name becomes the "alias" in the select list. */
      dir.setResultSetID(qualifiedColumn.getSasName());
      
      /* Push the new item onto the data model. */
      dataSelection.addBusinessItem(dir);
      
      /* Now add the item to the result set and the selected items. */
      dataSelection.addResultItem(dir, Role.COLUMN);
      new SelectedItem(dir, Role.COLUMN);
    }
    catch(MetadataException me)
    {
      // A metadata failure is only logged at debug level, so the column is silently missing and
      // the column to item mapping shifts.
      _logger.debug(me.getMessage(), me);
    }
  }

  /*
   * ************************************************************************
   * Public Methods to implement. 
   * ************************************************************************
   */
  
  public String getCurrentLevelLabel(FilterItem filter)
  {
    // Returns null.
    return null;
  }
  
  public List<String> getLevels(FilterItem filter)
  {
    return null;
  }
  
  public Map<String, String> getExcludedValues(FilterItem filter)
  {
    final ElasticItem elasticItem = _filterMap.get(filter);
    
    // Returns the live map, so callers see later refreshes and can modify it.
    return elasticItem.getExcludedItems();
  }

  public String getFilterLabel(FilterItem filter)
  {
    final ElasticItem elasticItem = _filterMap.get(filter);
    
    return elasticItem.getFilterLabel();
  }

  public List<FilterItem> getGroupedFilters(BusinessGroup group)
  {
    return null;
  }
  
  public BusinessGroup getGroups(Level level)
  {
    return null;
  }

  public Map<String, String> getIncludedValues(FilterItem filter)
  {
    final ElasticItem elasticItem = _filterMap.get(filter);
    
    // Returns the live map, so callers see later refreshes and can modify it.
    return elasticItem.getIncludedItems();
  }

  public List<Level> getLevelsInGroup(BusinessGroup group)
  {
    return null;
  }

  public List<String> getLevelLabels(FilterItem filter)
  {
    return null;
  }

  public void setCurrentLevel(FilterItem filterItem, String level)
  {
  }

  public void refresh(final List<FilterItem> filterList)
         throws MetadataException, ExecutionException, IntelligentQueryException,
                SQLException, GenerationException
  {
    
  }

  /**
   * This method accepts a filter and fetches the values for the result 
   * set. In a grouped filter paradigm, the filter prompt should only change 
   * when the value of another prompt (at a higher level) is changed
   * (ex: state name is set in the aforementioned example).
   * 
   * @param filter
   */
  public void refresh(final FilterItem filter)
         throws MetadataException, ExecutionException, IntelligentQueryException,
                SQLException, GenerationException
  {
    /*
     * Basically the algorithm is to:
     * 
     * 1. Take the included values of the changed filter from its prompt 
     *    selections.
     * 2. Re-query the values of all the other filters and recalculate their
     *    excluded values.
     */
    
    /* Take the values of the active filter from its prompt. */
    ElasticItem selectedElasticItem = _filterMap.get(filter);
    
    // Must run first, so the active flag is set before buildQueryAll skips this filter's column.
    processValuesFromActiveFilter(filter, selectedElasticItem);

    /* 
     * Add the filter to an ArrayList to remove so that this filter's value will
     * not be reset.
     */
    final List<ElasticItem> passiveElasticItems = new ArrayList<ElasticItem>();
    passiveElasticItems.addAll(_elasticItems);
    // Removes by equality. A filter missing from the map gives null here, and the earlier call has
    // already thrown.
    passiveElasticItems.remove(selectedElasticItem);

    int i = 0;
    /* 
     * Step through the list, clear the internal value collections and reset
     * the filterActive flag.
     */
    for(ElasticItem thisElasticItem : passiveElasticItems)
    {
      i++;

      /* Remove all of the excluded/included items and reset the query list. */
      thisElasticItem.getIncludedItems().clear();
      thisElasticItem.getExcludedItems().clear();
      thisElasticItem.getQueryList().clear();
      
      // Every other filter becomes inactive, so only one filter is active at a time.
      thisElasticItem.setFilterActive(false);
    }

    /*
     * Build the query for all the items except for the 
     * activated/selected/enabled filter.
     */
    buildQueryAll();
    
    for(ElasticItem thisElasticItem : passiveElasticItems)
    {
      // processExcludedItems compares against the originals kept by the constructor or reset, so
      // those must still be present.
      makeIncludedItemsDistinct(thisElasticItem);
      processExcludedItems(thisElasticItem);
    }
  }
  
  /**
   * Since we are always building a select list with different numbers of 
   * columns within a group (and hence we could have duplicate values), we need
   * to remove the duplicates.
   * 
   * @param thisElasticItem
   */
  private void makeIncludedItemsDistinct(ElasticItem thisElasticItem)
  {
    // LinkedHashSet keeps the first-seen order and drops repeated values. The values are taken out
    // before the map is cleared.
    Set<String> distinctIncludedItems = 
      new LinkedHashSet<String>(thisElasticItem.getIncludedItems().values());

    thisElasticItem.getIncludedItems().clear();

    for(String distinctIncludedItem : distinctIncludedItems)
      thisElasticItem.getIncludedItems().put(distinctIncludedItem, distinctIncludedItem);
  }

  /**
   * Sets the included and excluded items of the active filter from the 
   * values selected in its prompts.
   * 
   * @param filter
   * @param selectedElasticItem
   * @throws GenerationException 
   * @throws MetadataException 
   */
  private void processValuesFromActiveFilter(final FilterItem filter, final ElasticItem selectedElasticItem)
               throws GenerationException, MetadataException
  {
    /* Remove all of the included and excluded items from this object. */
    selectedElasticItem.getIncludedItems().clear();
    selectedElasticItem.getExcludedItems().clear();
    selectedElasticItem.getQueryList().clear();
    // Marks this filter as active, so buildQueryAll leaves its column out.
    selectedElasticItem.setFilterActive(true);
    
    /* Relational SQL expression used to extract the selected prompt values. */
    final SQLExpressionAbstract sqlExpression = 
      new RelationalSASFactory().createSQLExpression();

    sqlExpression.setDataSelection(_dataSelection);
    
    sqlExpression.setDataSelectionProcessor(new RelationalDataSelectionProcessor(_dataSelection));
    
    sqlExpression.setExecuteMacroExpressions(false);
    
    sqlExpression.setUseAltSyntaxForRelDate(false);
    
    /* Add an item to the array of included items. */
    final List<Prompt> promptList = filter.getResources(Prompt.class, 0);
    for(Prompt prompt : promptList)
    {
      // Each prompt adds its own values. A prompt meaning ALL adds the full original set.
      if(ExpressionUtil.returnsSpecialValuesALL(prompt, _dataSelection)==false)
      {
        // Each value is expected to be single quoted, for example 'Ohio'.
        final List<String> pSelectedValues = sqlExpression.extractString(prompt, false);

        /*
         * Now go through the set of returned values and remove the single 
         * quotes around each value. 
         */
        final List<String> singleQuotedIncludedValues = new ArrayList<String>();
        singleQuotedIncludedValues.addAll(pSelectedValues);
        
        final Iterator<String> itemIterator = singleQuotedIncludedValues.iterator();
        while(itemIterator.hasNext())
        {
          /* retrieve the 'XXXXXXX' string value. */
          final String singleQuotedValue = itemIterator.next();
          
          /* Remove the single quote marks from the string value. */
          final String includedItemWithoutQuotes = 
            singleQuotedValue.substring(1, (singleQuotedValue.length()-1));
          
          // substring(1, length-1) turns 'Ohio' into Ohio. A value shorter than two characters
          // throws StringIndexOutOfBoundsException.
          selectedElasticItem.getIncludedItems().put(
              includedItemWithoutQuotes, 
              includedItemWithoutQuotes);
        }
      }
      else  // All values are selected. These are equal to the original values.
      {
        selectedElasticItem.getIncludedItems().putAll(selectedElasticItem.getOriginalIncludedItems());
      }
    }

    /* Now that the included items are set, calculate the excluded items. */ 
    processExcludedItems(selectedElasticItem);
  }

  public void dispose()
  {
  }

  /**
   * Resets all of the values and re-queries the original value sets.
   */
  public void reset()
         throws MetadataException, ExecutionException, IntelligentQueryException,
                SQLException, GenerationException
  {
    // The counter i is never read.
    int i = 0;
    
    /* Step through the list and clear the values of every filter. */
    for(ElasticItem thisElasticItem : _elasticItems)
    {
      i++;

      /* Remove all of the excluded/included items and reset the query list. */
      thisElasticItem.getIncludedItems().clear();
      thisElasticItem.getExcludedItems().clear();
      thisElasticItem.getQueryList().clear();
      
      thisElasticItem.setFilterActive(false);

      /* Now clear the array of original included items. */
      thisElasticItem.getOriginalIncludedItems().clear();
    }
    
    // The originals were cleared above, so this baseline is queried without the group filters.
    _fullValueSet = true;
    try
    {
      buildQueryAll();
    }
    finally
    {
      _fullValueSet = false;
    }
    
    for(ElasticItem elasticItem : _elasticItems)
    {
      makeIncludedItemsDistinct(elasticItem);

      //Preserve the original included items with a separate Map object.
      elasticItem.getOriginalIncludedItems().putAll(elasticItem.getIncludedItems());
    }
  }
}
