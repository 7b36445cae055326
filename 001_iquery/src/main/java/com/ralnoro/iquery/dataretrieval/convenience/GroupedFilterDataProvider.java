package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.FilterItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * This interface provides data retrieval for grouped filters. The 
 * basic concept of a grouped filter is one in where the first prompt is 
 * populated with all values, and once changed the other filter(s)/prompt(s)
 * should be populated based upon the effect of the first set of selected 
 * prompt values.
 * 
 * The concept of a filter/prompt group looks like:
 * 
 * Business Group: Elastic Filter
 * Level: State
 *   Filter1: State Name
 *   Filter2: County Name
 *   Filter3: City Name
 *
 * 
 * Explanation : Event System
 * 
 * A user changes a selection on PromptX and PromptY responds. 
 * 
 * The interface should support:
 *  a. Responding to the event of a change in PromptX selections.
 *  b. A repaint function that can push changes to prompt values.
 */
public interface GroupedFilterDataProvider
{
  /** 
   * Retrieves a list of filters that are returned in a particular group of 
   * filters.
   * 
   * @param group
   * @return the filters of the group
   */
  List<FilterItem> getGroupedFilters (BusinessGroup group);
  
  /**
   * This method is responsible for returning the name of the current level.
   * 
   * @param filter
   * @return the current level label
   */
  String getCurrentLevelLabel(final FilterItem filter);

  /**
   * @param filter
   * @return the level labels of the filter
   */
  List<String> getLevelLabels(final FilterItem filter);
  
  /**
   * This sets the current level in the data provider.
   */
  void setCurrentLevel(final FilterItem filterItem, final String selectedLevel);
  
  /**
   * This method accepts a filter and fetches the values for the result 
   * set. In a grouped filter paradigm, the filter prompt should only change 
   * when the value of another prompt (at a higher level) is changed
   * (ex: state name is set in the aforementioned example).
   * 
   * @param filterItem
   */
  void refresh(FilterItem filterItem) 
           throws DataRetrievalException, MetadataException, ExecutionException, 
                  IntelligentQueryException, SQLException, GenerationException;
  
  /**
   * This will allow the caller to access excluded values from running queries.
   * 
   * @param filter 
   * @return a map of the excluded values
   */
  Map<String, String> getExcludedValues(final FilterItem filter);
  
  /**
   * This will allow the caller to access included values from running queries.
   * 
   * @param filter 
   * @return a map of the included values
   */
  Map<String, String> getIncludedValues(final FilterItem filter);

  /**
   * This method returns a string suitable for display based on a particular
   * FilterItem object passed to it.
   * 
   * @param filter
   * @return the display label
   */
  String getFilterLabel(final FilterItem filter);

  /**
   * This operation causes any transient prompt values to revert back to 
   * their baseline state.
   * 
   * @throws DataRetrievalException
   * @throws GenerationException 
   * @throws IntelligentQueryException 
   */
  public void reset() 
         throws DataRetrievalException, MetadataException, ExecutionException, 
                IntelligentQueryException, SQLException, GenerationException;
  /**
   * Once this object is called upon, the prompts that are part of the 
   * group of filters under data retrieval should be disposed.
   */
  void dispose();
}
