/*
 * Holds the join graph as a map from each DataSource to an inner map of its Join objects, plus the
 * group of DataSources currently being searched for. findJoinObjectsLookfor turns a data source's
 * joins into JoinInfo entries for the neighbours, carrying each join's cost; joinMatch tests the
 * inner map's keys. setJoinMap, and for findJoinObjectsLookfor also setStartLookforDataSources,
 * must be called first, since both methods read these fields without null checks.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Join;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * This class facilitates searching and stores
 * the DataSources that are about to be searched for
 * also stores a map of Joins that contain DataSources
 *  
 */
public class JoinFeeder
{

	protected Map joinMap = null;
	protected List startLookforDataSources = null;
	
	public JoinFeeder()
	{
	}

	public void setJoinMap(Map joinMap)
	{
		this.joinMap = joinMap;
	}
	
	protected List findJoinObjectsLookfor(DataSource dataSource) 
	{
		List returnJoins = new ArrayList();
		DataSource tempDataSource = null; 
		// An unknown data source yields an empty list, not null.
		if(this.joinMap.containsKey(dataSource))
		{
			Map temp1 =
				(HashMap)this.joinMap.get(dataSource);
			Collection joinObj = temp1.values();
			Iterator iteratorJoinObj = joinObj.iterator();
			while(iteratorJoinObj.hasNext())
			{
				// The neighbour is the other side of the join; a join with dataSource on both
				// sides yields dataSource itself.
				Join join = (Join)iteratorJoinObj.next();
				//now all the joins have 2 objects on each side
				if(join.getLeftDataSource().equals(dataSource))
					tempDataSource = join.getRightDataSource();
				else
					tempDataSource = join.getLeftDataSource();
				// Neighbours in the searched-for group are dropped, but two joins to the same
				// neighbour produce two entries.
				if(!startLookforDataSources.contains(tempDataSource))
				{
					JoinInfo joinInfo =
						new JoinInfo(tempDataSource, join.getCost());
					returnJoins.add(joinInfo);
				}
			}
		}
		return(returnJoins);
	}
	
	protected boolean joinMatch(
		DataSource scoutDataSource,
		DataSource lookforDataSource)
	{
		boolean returnValue = false;
		
		if(this.joinMap.containsKey(scoutDataSource))
		{
			Map temp1 =
				(HashMap)this.joinMap.get(scoutDataSource);
			// Only the inner map's keys are checked, so this relies on that map being keyed by the
			// joined data source.
			if(temp1.containsKey(lookforDataSource))
				returnValue = true;
		}
		return(returnValue);
	}
	
	public List getStartLookforDataSources()
	{
		return(this.startLookforDataSources);
	}

	public void setStartLookforDataSources(List startLookforDataSources)
	{
		this.startLookforDataSources = startLookforDataSources;
	}

}
