package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/*
 * This class takes as input a join map and list of join groups. Its job is to
 * visit all the elements in the join groups and connect them together using
 * the joins in the join map by finding "paths". This happens in
 * findPathsForAllGroups().
 * The output of this class is a list of lists, a so called Join Path, that
 * each includes a set of elements that have been connected through joins.
 * It performs searches on an undirected weighted graph.
 * In the undirected graph sense, the join map forms the edges of the graph
 * and the elements are the vertices. A path is a list of elements (vertices)
 * that are connected, and a set of edges, that are in the map. If there is
 * more than one element in a join group, all the elements will be included
 * in to a path and joined together, either directly or indirectly.
 *  
 */
public class JoinAutoJoiner
{

	/**
	 * The search starts at level 0. Its first depth limit is two levels beyond that, and the limit
	 * grows by one on each pass.
	 */
	public	final	static int JOIN_STARTLEVEL = 0;
	public	final	static int JOIN_STARTCOST  = 0;
	/**
	 * -1 marks that no path has been found yet, so the first match is always taken.
	 */
	public	final	static int JOIN_INITIAL_COST_FOUND = -1;
	/**
	 * A join whose cost is 0 is scored as this cost, so it competes with other joins instead of
	 * always winning.
	 */
	public	final	static int JOIN_DEFAULT_COST = 30;

	protected	List	toLookForJoinNodes = new ArrayList();

	protected JoinFeeder joinFeeder = null;

	/**
	 * Default Constructor
	 *
	 */
	public JoinAutoJoiner()
	{
		joinFeeder = new JoinFeeder();
	}

	/*
	 * lookforDataSources:
	 * The list representing the DataSource group you
	 * are trying to locate.
	 */
	protected void assignToBeLookedForJoinNodes(List lookforDataSources)
	{
		JoinNodeTree joinNode = null;
		ListIterator lookforIterator =
			lookforDataSources.listIterator();
		while(lookforIterator.hasNext()) 
		{
			DataSource dataSource =
				(DataSource)lookforIterator.next();
			joinNode = new JoinNodeTree(dataSource, joinFeeder);
			toLookForJoinNodes.add(joinNode);
		}
	}

	/**
	 * joinGroups must not be empty, because index 0 is read without a check. The first group seeds
	 * the scout list and is itself the caller's list, so this method adds entries to it. If any
	 * later group cannot be reached, the whole result is emptied and returned.
	 */
	public List findPathsForAllGroups(Map joinTableMap, List joinGroups)
	{
		List listOfFoundPaths = new ArrayList();
		List tempPath = null;
		boolean alReadyfound = false;
		//set join map
		joinFeeder.setJoinMap(joinTableMap);
		
		int numberOfJoinGroups = joinGroups.size();
		//start to search for the path for each join group
		//take the first joinGroup as the initial scout nodes
		List initialScoutDataSources =
									(List)joinGroups.get(0);
		for(int index = 1; index < numberOfJoinGroups; index++)
		{
			List tempToBeLookFor = (List)joinGroups.get(index);
			//by default set alReadyfound to false
			alReadyfound = false;
			//try to find if this group of datasources
			//has been found already in a previous path
			//search all elements in list for a match
			Iterator iteratorToBeLookfor =
				tempToBeLookFor.iterator();
			while(iteratorToBeLookfor.hasNext())
			{
				DataSource dataSource =
					(DataSource)iteratorToBeLookfor.next();
				// A group that shares any data source with the scouts counts as already connected.
				// Its members are merged into the scouts without searching.
				if(initialScoutDataSources.contains(dataSource))
				{
					//we found a match in initialScoutDataSources, then tempToBeLookFor has
					//already been found as a part of a previous path
					//set the flag, skip this one
					alReadyfound = true;
					break;
				}
			}
			if(alReadyfound)
			{
				//take the elements from this unique
				//table list and add them to the initialScoutDataSources
				//this will add only unique elements.
				Iterator iteratorToBrLookfor =
					tempToBeLookFor.iterator();
				while(iteratorToBrLookfor.hasNext())
				{
					DataSource dataSource =
						(DataSource)iteratorToBrLookfor.next();
					if(!initialScoutDataSources.contains
							(dataSource))
						initialScoutDataSources.add(dataSource);
				}
			}
			else
			{
				joinFeeder.
					setStartLookforDataSources(tempToBeLookFor);
				// The look-for nodes are rebuilt for each group, so nodes left over from an
				// earlier group never take part in the next search.
				toLookForJoinNodes.clear();
				assignToBeLookedForJoinNodes(tempToBeLookFor);
				tempPath = search(initialScoutDataSources);
				// An empty path means no join connects this group to what has been found so far,
				// so no complete answer exists.
				if(tempPath.size() == 0 )
				{
					//clear the list
					listOfFoundPaths.clear();
					//we were not able to find a path, lets quit
					return (listOfFoundPaths);
				}
				listOfFoundPaths.add(tempPath);
				//to save on computing time, add the tempToBeLookFor
				//list we just searched for automatically into the
				//initialScoutDataSources list, this will insure we
				//don't have to search in the for loop for a match
				//on the next state of the loop check
				initialScoutDataSources.addAll(tempToBeLookFor);
				//now add the connecting joined items of the found path
				//that are not already in initialScoutDataSources
				Iterator iteratorTempPath = tempPath.iterator();
				while(iteratorTempPath.hasNext())
				{
					DataSource dataSource =
						(DataSource)iteratorTempPath.next();
					if(!initialScoutDataSources.contains(dataSource))
						initialScoutDataSources.add(dataSource);
				}
			}
		}
		return(listOfFoundPaths);
	}

	/**
	 * Widens the depth limit one level at a time until no look-for node can be set up any further.
	 * The cheapest match keeps its path with the scout appended at the end. Ties keep the path
	 * found first.
	 */
	protected List search(List initialScoutDataSources)
	{
		int lowestCostFound = JOIN_INITIAL_COST_FOUND;
		int defaultCost = JOIN_DEFAULT_COST;
		boolean anyNewSetup = false;
		List allToLookForDataSources = new ArrayList();
		List foundPath = new ArrayList();
		int maxlevel = JOIN_STARTLEVEL + 2;
		//1. populate all the entries in toLookForNodes
		anyNewSetup = setUpStartingLookForNodes(maxlevel, lowestCostFound);
		if(!anyNewSetup)
			return(foundPath);
		do
		{
			//2. clear all to look for datasources and then populate them
			allToLookForDataSources.clear();
			extractAllToLookForDataSources(maxlevel, allToLookForDataSources);

			//3.scout
		
			Iterator iteratorScout = initialScoutDataSources.iterator();
			while(iteratorScout.hasNext())
			{
				DataSource scoutDataSource = (DataSource)iteratorScout.next();
				DataSource lookforDataSource = null;
				Iterator iteratorLookfor = allToLookForDataSources.iterator();
				while(iteratorLookfor.hasNext())
				{
					JoinInfo joinInfo = (JoinInfo)iteratorLookfor.next();
					lookforDataSource = joinInfo.getDataSource();
					if(scoutDataSource.equals(lookforDataSource))
					{
						int thisCost = joinInfo.getCost();
						//change this cost to a default just to get a value
						if(thisCost == 0)
							thisCost = defaultCost;
						if((thisCost < lowestCostFound) 
							||
							(lowestCostFound== JOIN_INITIAL_COST_FOUND))
						{
							foundPath.clear();
							foundPath.addAll(joinInfo.getJoinPath());
							foundPath.add(scoutDataSource);
							lowestCostFound = thisCost;
						}	
					}
				}
			
			}
			maxlevel++;
			//check every time for new potential node
			anyNewSetup = setUpStartingLookForNodes(maxlevel, lowestCostFound);
		} while(anyNewSetup);

		return(foundPath);
	}

	/**
	 * Resets every node to the starting cost and level before setup. Returns true if any node
	 * reports a new setup.
	 */
	protected boolean setUpStartingLookForNodes(int maxlevel,
													int lowestCostFound)
	{
		int startCost = JOIN_STARTCOST;
		int startLevel = JOIN_STARTLEVEL;
		boolean returnvalue = false;
		boolean returnFromMethod = false;
		
		ListIterator lookforIterator =
									toLookForJoinNodes.listIterator();
		
		while(lookforIterator.hasNext())
		{
			JoinNodeTree lookforJoinNode =
							(JoinNodeTree) lookforIterator.next();
			lookforJoinNode.setMyCost(startCost);
			lookforJoinNode.setMyLevel(startLevel);
			
			returnFromMethod =
				lookforJoinNode.setup(maxlevel, lowestCostFound);
			if(returnFromMethod)
				returnvalue = true;
		}
	
		return(returnvalue);
	}

	protected void extractAllToLookForDataSources(int maxlevel,
													List allToLookForDataSources)
	{

		Iterator iteratorJoinNodes =
			toLookForJoinNodes.iterator();
		while(iteratorJoinNodes.hasNext())
		{
			JoinNodeTree joinNode =
				(JoinNodeTree)iteratorJoinNodes.next();
			joinNode.returnAllDataSources(maxlevel, allToLookForDataSources);
		}
	}
}
