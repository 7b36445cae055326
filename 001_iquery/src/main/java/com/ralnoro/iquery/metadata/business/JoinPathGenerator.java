package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * @package
	Defines what methods this class provides to outside
	classes.
*/
@SASScope
public interface JoinPathGenerator {
	/**
		Generate the list of joins that interconnect this subgraph
		in terms of the lowest overall weight over Category II joins.
		@return The join path that connects all unique dataObjects with the
		lowest sum of join weights over all possible combinations of 
        Category II-and-up joins.
		@exception MetadataException A metadata error has occured.
	*/
	public List generateJoinPath() throws MetadataException;
    /**
     * Retrieve the fully processed list of unique data sources
     * for this cursor.
     * 
     * @return a list of unique data sources which contain values 
     * to map as a part of this subgraph.
     */
    public List getUniqueDataSources() throws MetadataException;
    /**
     * Retrieve the list of join groupings that represent
     * the partitioned graph.
     * 
     *  @return the completely processed list of join group
     *   elements that connect currently active, reachable
     *   datasources.
     * 
     */
    public List getJoinGroups() throws MetadataException;
    /**
     * Retrieve the list of data sources that were added automatically.
	 **/
	public List getAutoAddedDataSources();
}
