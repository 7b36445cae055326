/*
 * Turns an OLAP data set's result tuples into MemberTuple entries that record which filter members
 * are parents, children, continuations or orphans, and resolves hierarchy levels, level unique
 * names and level members against an OLAP metadata interface. The level lookups read the metadata
 * interface held in the instance, which must first be supplied through setMetadataInterace,
 * setOLAPConnection or one of the setOlapMetadata methods; without it they throw
 * MetadataException. getFilterTupleList also leaves per-instance state behind: the highest
 * ancestor level, the orphan flag and the parent count map, which callers read through the getters
 * after the call. getHierarchyExpression registers the instance on any all level it meets, so that
 * level can call back into these utilities. Server and connection failures are turned into
 * MetadataException, with messages built from resource bundle keys.
 */
package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.ChainedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * This class is a utility class for general OLAPServer validations.
 * 
 */
public class OLAPServerUtilities
{
	
	/**
	 * Source of every server-side level and hierarchy lookup. It stays null until a setter
	 * supplies it. The setOlapMetadata variants and the cube-based connection method only fill it
	 * while it is still null, while the two plain setters overwrite it.
	 */
	private MetadataInterface _olapMetadata = null;
	/**
	 * Unique level name of the shallowest tuple from the latest getFilterTupleList call; null
	 * until that method has seen a tuple.
	 */
	private String _highestAncestor = null;
	/**
	 * Set to true when getFilterTupleList finds an orphaned ancestor. Nothing in this class sets
	 * it back to false, so it stays true for the rest of the instance's life.
	 */
	private boolean _isMemberNamesOrphaned = false;
	/**
	 * Maps a parent member name to how many times it was counted, with the count stored as a
	 * decimal string such as "3". Entries accumulate across getFilterTupleList calls on the same
	 * instance because nothing clears the map.
	 */
	private Map _parentList = new HashMap();
	
	private static final Logger _logger =
	Logger.getLogger(OLAPServerUtilities.class);
	/**
	 * Logs under the category of MDXGenerationUtil, so query errors reported by
	 * getArrayMessageFormatter appear together with that class's output.
	 */
	private static final Logger _mdxLogger =
	Logger
	.getLogger(com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil.class);
	
	/**
	 * Each call builds a separate instance, so callers that obtain their own instance never share
	 * the state filled by getFilterTupleList.
	 */
	public static synchronized OLAPServerUtilities getInstance(){
		
		return new OLAPServerUtilities();
		
	}
	
	
	
	
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private OLAPServerUtilities(){
		
		
	}
	/**
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		// no cloning of this object.
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Replaces the stored metadata interface unconditionally, unlike the setOlapMetadata variants.
	 */
	public synchronized void setMetadataInterace(MetadataInterface olapMetadata){
				
		_olapMetadata = olapMetadata;
		
	}

	/**
	 * Returns the level recorded by the most recent getFilterTupleList call, or null before any
	 * call has processed a tuple.
	 */
	public synchronized String getFilterTupleAncestor(){
		
		return _highestAncestor;
		
	}
	
	public synchronized boolean isFilterMemberNamesOrphaned(){
		
		return _isMemberNamesOrphaned;
	}
	
	/**
	 * Returns the live map rather than a copy, so the caller sees counts added by later
	 * getFilterTupleList calls. The values are counts stored as strings.
	 */
	public synchronized Map getFilterTupleParentList(){
		
		return _parentList;
		
	}
	
	/**
	 * Builds one MemberTuple per non-empty result tuple in three passes. The first finds the
	 * shallowest tuple and records its last level as the highest ancestor. The second collects the
	 * levels that take part in the filter. The third classifies each tuple against the previous
	 * one and against memberStrings. memberStrings holds the chosen member names; when isPrompt is
	 * true, ancestor names are searched for in its first entry. A final pass clears the
	 * include-all-descendants flag for childless elements and for filter parents counted more than
	 * once.
	 */
	public synchronized List<com.ralnoro.iquery.metadata.expr.olap.MemberTuple> getFilterTupleList (OLAPDataSetInterface olapDataSet, List memberStrings, boolean isPrompt) throws MetadataException{
	
		ArrayList<com.ralnoro.iquery.metadata.expr.olap.MemberTuple> returnList = new ArrayList<com.ralnoro.iquery.metadata.expr.olap.MemberTuple>();
		String mdxInstruction = null;
		try {
			// The statement text is read first because it is also passed into the later error
			// messages.
			mdxInstruction = olapDataSet.getQueryStatement(); 
		} catch (OLAPException e) {
			
		
			throw new MetadataException(
					getArrayMessageFormatter("DataServices.OLAPExceptionm.Message.txt",
							null, e), e);
			
		}
		
		// With no statement there is nothing to analyse: the empty list is returned without
		// touching the result set metadata or the instance state.
		if (mdxInstruction == null)
		{
			return returnList;
		}
		
		ResultSetMetadataInterface resultSetMeta = null;
		
		try {
			// Both failure types become a MetadataException with the query text in the message.
			resultSetMeta = olapDataSet.getResultSetMetadata();
		} catch (IllegalStateException e) {
			throw new MetadataException(
					getArrayMessageFormatter("DataServices.MetadataException.Message.txt",
							mdxInstruction, e), e);
		} catch (OLAPException e) {
			throw new MetadataException(
					getArrayMessageFormatter("DataServices.MetadataException.Message.txt",
							mdxInstruction, e), e);
		}
		
				try {
					// All result tuples are read at once, and each of the passes below walks this
					// same array.
					TupleInterface[] tuples = resultSetMeta.getTuples(0, 0, -1);
					List<String> levelNamesInResultSet = new ArrayList<String>();
					// Tracks the smallest tuple depth seen so far. The starting value is replaced
					// by the first tuple whose depth is below it.
					int highLevelOfAncestor = 999999;
					
					for (int ii=0; ii < tuples.length; ii++)
					{
						// Only the last element of the tuple is fetched, so the level compared is
						// the tuple's deepest level.
						int depthi = tuples[ii].getTupleDepth();
						TupleElementInterface[] tupleElementi = tuples[ii].getElements(depthi-1, 1);
						String uniqueLevelName = tupleElementi[0].getUniqueLevelName().trim();
						// The strict comparison keeps the first tuple among equal depths. For
						// example, depths 3, 2, 2 make the second tuple's last level the highest
						// ancestor and set the minimum to 2.
						if (depthi < highLevelOfAncestor) 
						{
							_highestAncestor = uniqueLevelName;
							highLevelOfAncestor =  depthi;
						}
					}
					
					for (int i = 0; i < tuples.length; i++)
					{
						int depthOfThisTuple = tuples[i].getTupleDepth();
						TupleElementInterface[] tupleElement = tuples[i].getElements(depthOfThisTuple-1, 1);
						String uniqueLevelName = tupleElement[0].getUniqueLevelName().trim();
						// Each distinct deepest level is expanded once; later tuples ending at the
						// same level add nothing new.
						if (!levelNamesInResultSet.contains(uniqueLevelName))
						{
							levelNamesInResultSet.add(uniqueLevelName);
							// Each fetched element's owning tuple is walked so that the ancestor
							// levels of the same tuple join the set.
							for (int x=0; x < tupleElement.length; x++)
							{
								TupleInterface tup = tupleElement[x].getTuple();
								int tupdep = tup.getTupleDepth();
								for (int elementIndex = 0; elementIndex < tupdep; elementIndex++)
								{
									TupleElementInterface tupe = tup.getElement(elementIndex);
									String parentLevelOfThisTuple = tupe.getUniqueLevelName().trim();
									int depthPar = tupe.getLevelDepth();
									// An ancestor level is added only if its level depth is at
									// least the minimum tuple depth from the first pass. For
									// example, with a minimum of 2, an element at level depth 1 is
									// skipped.
									if (!levelNamesInResultSet.contains(parentLevelOfThisTuple) && (depthPar >= highLevelOfAncestor))
									{
										levelNamesInResultSet.add(parentLevelOfThisTuple);
									}
								}
							}
						}
					}
					
						
						// These carry the previous tuple's parent name, member name and level
						// between iterations, so each tuple can be compared with the one before
						// it.
						String parentTestNamePrevious = "";
			            String parentName = "";
			            String previousName = "";
			            String parentLevelName = "";
			            String previousLevelName = "";
					
					for (int i = 0; i < tuples.length; i++)
					{
						// Here the full tuple is fetched, not just its last element, so every
						// ancestor member can be checked.
						TupleElementInterface[] tupleElement = tuples[i].getElements(0, -1);
						// Collects the names of this tuple's ancestors that count as orphaned
						// under the rules below.
						List lostAncestors = new ArrayList();
			            if (tupleElement.length > 0)
			            {
			                MemberTuple emTupleElement = new MemberTuple();
			                MemberTuple emTupleElementPrevious = null;
					            
			                // The previous element is kept so that this tuple can promote it to a
			                // parent with children.
			                if (returnList.size() > 0)
			                {
			                 	emTupleElementPrevious = returnList.get(returnList.size()-1);
			                }
			                else
			                {
			                	emTupleElementPrevious = null;
			                }
			                
			                
			                // The last element is the member the tuple stands for; the earlier
			                // elements are its ancestors.
			                int locationOfTuple = tupleElement.length -1;
			                String tupleName = tupleElement[locationOfTuple].getName().trim();
			                String uniqueLevelName = tupleElement[locationOfTuple].getUniqueLevelName().trim();
			                
			                // Defaults to the member's own name and is replaced by an orphaned
			                // ancestor whose name differs.
			                String lastOrphanedParentString = tupleName;
							// childCount decides this element's own children flag at the end of
							// the iteration.
							int childCount = tupleElement[locationOfTuple].getChildCount();
			                // A tuple ending at the highest ancestor level is marked as a filter
			                // parent of itself and is counted in the parent map.
			                if (uniqueLevelName.equalsIgnoreCase(_highestAncestor)) 
			                {
			                    emTupleElement.setFilterParent(true);
			                    updateParentList(tupleName.trim());
			                    emTupleElement.setParentName(tupleName.trim());
			                }
			                else
			                {
			                    //check to see if any of the levels in this tuple are orphaned.
			                    for (int x=0; x < locationOfTuple; x++) 
			                    {                        
			                        // Walks the ancestors from the top down, stopping before the
			                        // member itself.
			                        String uLN = tupleElement[x].getUniqueLevelName().trim();
			                        String name = tupleElement[x].getName().trim();
			                        boolean isOrphan = false;
									// Without a prompt, an ancestor is orphaned when its level
									// takes part in the filter but its name is not one of the
									// selected members. For example, with selected members {B}, an
									// ancestor A on a filter level is orphaned.
									if ((levelNamesInResultSet.contains(uLN)) && !(memberStrings.contains(name)) && !(isPrompt)) //if the level is used in the where clause and the value is not in the filter value list then it is orphaned in this case
									{
			                            //this parent is orphaned.
										isOrphan = true;
			                        }
									else
									{
								        // With a prompt, only the first member string is tested.
								        // The ancestor is orphaned when
								        // MDXGenerationUtil.containsValue does not find its name
								        // in that string, so an empty member list never marks an
								        // orphan here.
								        if (isPrompt)
								        {
											if (memberStrings.size() > 0)
											{
												String valueInMemberString = memberStrings.get(0).toString();
												if (levelNamesInResultSet.contains(uLN))
												{
													if (!com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil.containsValue(valueInMemberString, name)) 
													{
														isOrphan = true;
													}
												}
											}
								        }
									}
									// Each orphan is recorded in lostAncestors and raises the
									// instance-wide orphan flag. Because the walk goes top down,
									// the deepest orphan with a different name ends up as the
									// orphaned parent string.
									if (isOrphan)
									{
										if (!name.equalsIgnoreCase(tupleName))
			                            {
			                                lastOrphanedParentString = name;
			                            }
			                            lostAncestors.add(name);
										_isMemberNamesOrphaned = true;
									}
			                        else if (levelNamesInResultSet.contains(uLN)) //if the level is used in the where clause and the value is not orphaned then it is the parent name in this case
			                        {
			                            //this is the parent.
			                            updateParentList(name);
			                        }                        
			                    }
			                    
			                    // From here on, parentName starts as the member's own name and
			                    // becomes the immediate ancestor when the tuple has more than one
			                    // element.
			                    emTupleElement.setLostAncestors(lostAncestors);
			                    parentName = tupleName;
			                    parentLevelName = uniqueLevelName;
			                    if (locationOfTuple > 0)
			                    {
				                    parentName = tupleElement[locationOfTuple-1].getName().trim();
			                    }
			                    // The parent is chosen in this order: the immediate ancestor if it
			                    // was selected, otherwise the orphaned parent string if the
			                    // element reports itself orphaned, otherwise the member itself.
			                    if (memberStrings.contains(parentName))
			                    {
			                        //this is the direct parent.
			                        emTupleElement.setParentName(parentName);
			                    }
			                    else if (emTupleElement.isOrphaned())
			                    {
			                        //set the parent to the last orphaned ancester.
			                        emTupleElement.setParentName(lastOrphanedParentString);
			                    }
			                    else
			                    {
			                        //all parents for the current tuple are also in the tuple.
			                        emTupleElement.setParentName(tupleName);
			                    }
			                    
			                    // Having the same parent as the previous tuple on a filter level
			                    // marks a continuation. The element is a filter parent only when
			                    // that parent is the member itself, and the parent is counted once
			                    // more.
			                    if (parentName.equalsIgnoreCase(parentTestNamePrevious) && levelNamesInResultSet.contains(parentLevelName)) 
			                    {
			                        //this is a continuation of the tuple...
			                        emTupleElement.setContinued(true);
			                        
			                        
			                        if (parentName.equalsIgnoreCase(tupleName))
			                        {
			                            //this is a parent for all future tuples for this name.
			                            emTupleElement.setFilterParent(true);
			                        }
			                        else
			                        {
			                            //this is a standard element for a previous parent.
			                            emTupleElement.setFilterParent(false);
			                        }
									
									
			                        
			                        //the parent may already be counted for earlier tuples,
			                        //so we need to update the parent list.
			                        updateParentList(parentName);
			                        
			                        //set the parent name for this 
			                        emTupleElement.setParentName(parentName);
			                    }
			                    else if (parentName.equalsIgnoreCase(previousName) && levelNamesInResultSet.contains(previousLevelName))
			                    {
			                        //this is another child for the previous parent.
			                        emTupleElement.setContinued(true);
			                        // The parent equals the previous tuple's member, so that
			                        // previous element is counted again and promoted to a filter
			                        // parent with children.
			                        updateParentList(previousName);
			                        if (emTupleElementPrevious != null)
									{
									    emTupleElementPrevious.setFilterParent(true);
										emTupleElementPrevious.setChildren(true);
			                            emTupleElementPrevious.setParentName(previousName);
									}
			                        emTupleElement.setParentName(parentName);
			                        
			                    }
			                    else if (childCount > 0)
			                    {
			                        //ok, this could be either Quarter 1(1,2003).Month (1,2003).day( 2, 2003) or it could be Year(2006).Quater(2006).Month(2006)
			                        //the element has children, so count it as a parent itself.
			                        updateParentList(tupleName);
			                    }
			                    else if (!tupleName.equalsIgnoreCase(parentName) && levelNamesInResultSet.contains(parentLevelName)) 
			                    {
			                        // A different parent on a filter level that matched none of
			                        // the branches above is still counted.
			                        updateParentList(parentName);
			                    }                    
			                }
			                // Final adjustments use the flags set above. The parent count check
			                // only applies to elements that are neither filter parents nor
			                // orphaned.
			                if (emTupleElement.isFilterParent())
			                {
								if (childCount > 0)
			                    {
			                        //we found a filter parent that has children. set the children flag to true.
			                        emTupleElement.setChildren(true);
			                    }
			                    
			                }
			                else if (emTupleElement.isOrphaned())
			                {
			                    //now set the parent name to the child of the last orphaned parent
			                    emTupleElement.setContinued(false);
			                    // An orphaned element is never a continuation, and its parent
			                    // becomes the orphaned parent string.
			                    emTupleElement.setParentName(lastOrphanedParentString);
								if (childCount > 0)
			                    {
			                        //we found an orphaned element that has children. set the children flag to true.
			                        emTupleElement.setChildren(true);
			                    }
			                    
			                }
			                else if ((this.getParentCount(tupleName) > 1) && !emTupleElement.isFilterParent())
			                {
			                    //a standard element could have multiple children and a tuple based element can have multiple children...(example: Product=Camping Equipment, Gender=Male, and Twig Pro was purchased as a woman on a different occation.
			                    if (childCount > 0)
								{
								    //we found a child that has children. set the children flag to true.
									emTupleElement.setChildren(true);
									//since we found an element where the count is > 1 and the filter parent is not set on this element lets set the filter parent on this element. 
			                        emTupleElement.setFilterParent(true);
								}
			                }
			                
							// Whatever the branches above set, this element's children flag ends
							// up decided by childCount alone.
							if (childCount == 0)
			                {
								emTupleElement.setChildren(false);
							}
			                else
			                {
			                    emTupleElement.setChildren(true);
			                }
			                
			                // Saved for the comparison with the next tuple.
			                previousName = tupleName;
			                parentTestNamePrevious = parentName;
			                previousLevelName = uniqueLevelName;
			                emTupleElement.setName(tupleName);
			                returnList.add(emTupleElement);
			            }
			            else
			            {
			                // A tuple with no elements adds nothing to the result and is only
			                // logged.
			                if (_logger.isEnabledFor(Level.ERROR)) 
			                {
			                    _logger.error(IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionNoTuples.txt"));
			                }
			            }
			        }                    

		} catch (OLAPException oe) {
			
			throw new MetadataException(
					getArrayMessageFormatter("DataServices.MetadataException.Message.txt",
							mdxInstruction, oe), oe);
			
		}
		
		// This pass runs over the finished list, after all parent counts are known.
		for (int i=0; i < returnList.size(); i++)
		{
			
			Object objectT =returnList.get(i);
		    com.ralnoro.iquery.metadata.expr.olap.MemberTuple element = (com.ralnoro.iquery.metadata.expr.olap.MemberTuple) objectT;
		    String name = element.getParentName().trim();
		    
		    // For example, a filter parent whose parent name was counted 2 times has
		    // include-all-descendants switched off, while with a count of 1 the flag is left as it
		    // was.
		    if (_parentList.containsKey(name))
		    {
		        String parentCount = _parentList.get(name).toString();
		        int counter = Integer.parseInt(parentCount);
		        if (counter > 1)
		        {
		            //We found a parent that has multiple parents. if the element is a parent, then all its children will be at the same level. If the element is not a parent, but has a parent, then the all descendents flag remains the same.
		            if (element.isFilterParent())
		            {
		                element.setIncludeAllDescendents(false);
		            }
		        }
		    }
		    // A childless element never includes all descendants, whatever the parent count step
		    // did.
		    if (!element.hasChildren())
		    {
		        //switch the include all children to false.
		        element.setIncludeAllDescendents(false);
		    }
		    
		}
		
		return returnList;
	}
	
	/**
	 * Builds a message formatter from a resource key. The arguments are the base message, then the
	 * query text when given, then the root cause of e when it differs from e, or else e itself.
	 * For example, a query with an exception that wraps a cause gives {msg, query, cause}. With
	 * both query and exception null, the plain formatter is returned and nothing is logged.
	 */
	private static MessageFormatter getArrayMessageFormatter(String resourceKey, String queryString, Exception e) {
		MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(resourceKey);
		if (queryString == null && e == null) {
			return msg;
		}
		Object[] msgArgs = null;
		if (e == null) {
			msgArgs = new Object[] { msg, queryString };
		} else {
			// report the root cause rather than the wrapping exception
			Throwable t = ChainedException.getRootException(e);
			if (queryString == null) {
				msgArgs = (e != t && t != null) ? new Object[] { msg, t } : new Object[] { msg, e };
			} else {
				msgArgs = (e != t && t != null) ? new Object[] { msg, queryString, t } : new Object[] { msg, queryString, e };
			}
		}
		final ArrayMessageFormatter msF =
			new ArrayMessageFormatter(2, msgArgs);
		// The query text is concatenated into the log line and reads as "null" when no query was
		// given.
		if (_mdxLogger.isEnabledFor(Level.ERROR)) {
			_mdxLogger.error(msg + ":" + queryString, e);
		}
		return msF;
	}
	
	/**
	 * Increments the count for a name, creating it at one. For example, an absent name gives "1",
	 * and a second call turns "1" into "2".
	 */
	private synchronized void updateParentList(String parentName)
	{
		
		if (!_parentList.containsKey(parentName))
	    {
	        _parentList.put(parentName, Integer.toString(1));
	    }
	    else
	    {
	        String countera = _parentList.get(parentName).toString();
	        _parentList.remove(parentName);
	        int counter = Integer.parseInt(countera);
	        counter++;
	        String value = Integer.toString(counter);
	        _parentList.put(parentName, value);
	    }
	    
	}
	
	/**
	 * Returns the stored count as an int, or 0 for a name that was never counted.
	 */
	private synchronized int getParentCount(String parentName)
	{
	    if (!(_parentList.containsKey(parentName))) return 0;
	    
	    String countera = _parentList.get(parentName).toString();
	    int counter = Integer.parseInt(countera);
	    return counter;
	}
	
	/**
	 * Retrieves the unique level name used to represent a hierarchy in an MDX
	 * query.
	 * 
	 * @param hierarchy
	 *        is the hierarchy object to obtain the level name for
	 * @param startingLevelName
	 *        the level to start from, or null for the top level
	 * @return the unique level name for the hierarchy.
	 * @throws MetadataException
	 *         if there is no connection or no level could be found.
	 */
	public synchronized String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName) throws MetadataException {
		
		  // Fails before anything else when no metadata interface has been supplied.
		  if (null == _olapMetadata) {
          final Object[] msgArgs =
          {IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt")};
          if (_logger.isEnabledFor(Level.ERROR)) {
              _logger.error(hierarchy.toString());
          }
          final ArrayMessageFormatter msF =
          new ArrayMessageFormatter(2, msgArgs);
          throw new MetadataException(msF);
      }
	  
		String uniqueLevelName = null;

		List levels = null;
		levels = hierarchy.getLevels();

		// A hierarchy without levels cannot yield a level name, so both null and empty lists are
		// rejected.
		if ((null == levels) || (0 == levels.size())) {
			final Object[] msgArgs =
				{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt")};
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(hierarchy.toString());
			}
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF);
		}

		// getting information needed to access OLAPServer
		com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
		// The cube name comes from the first level's dimension and its cube. It stays null if
		// either is missing, and it is passed on to the server filter.
		String cubeName = null;
		Cube owningCube = null;
		Dimension dim = null;
		dim = topLevel.getOwningDimension();
		if (dim != null) {
			owningCube = dim.getOwningCube();
			if (owningCube != null) {
				cubeName = owningCube.getCubeName();
			}
		}

		// The level chosen is the first level itself, or the second one when the first is an all
		// level. With only an all level, the name stays null.
		String levelNameToUse = null;
		com.ralnoro.iquery.metadata.physical.Level levelToUse = topLevel;
		// caches the utilities class for the level
		setOLAPServerUtil(topLevel);
		if (topLevel instanceof AllLevel) {
			if (levels.size() > 1) {
				levelToUse = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
				levelNameToUse = levelToUse.getLevelName();
			}
		}else {
			levelNameToUse = levelToUse.getLevelName();
		}

		// A starting level name overrides that choice, except for the sentinel value. The sentinel
		// builds the unique name directly from the hierarchy's unique name plus
		// ".DefaultMember.Level" and skips the server lookup.
		if(null!= startingLevelName) {
			if (startingLevelName.equals("SAS_BIQ_DefaultMemberLevelName"))
			{
			uniqueLevelName = hierarchy.getUniqueName()+".DefaultMember.Level";
			} else {
				levelNameToUse = startingLevelName;
			}

		}
		if (null == uniqueLevelName) {
		try {
				// Asks the server for the chosen level's unique name.
				uniqueLevelName = getLevelNameFromOlapServer(hierarchy,cubeName,levelNameToUse);
		} catch (OLAPException oe) {
				// Server failures are logged with the hierarchy, cube and level, then rethrown as
				// a MetadataException carrying the server's message.
				if (_logger.isEnabledFor(Level.ERROR)) {
					final Object[] msgArgs =
						{
							IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt"),
							hierarchy.toString(),
							cubeName,
							levelNameToUse };
					final ArrayMessageFormatter msF =
						new ArrayMessageFormatter(2, msgArgs);
					_logger.error(msF.toString(), oe);
				}
				throw new MetadataException(oe.getLocalizedMessage());
			}
		}
		if (null == uniqueLevelName) {
			// fall back to the levels from the OMR
			uniqueLevelName = getLevelNameFromOMR(levels, levelNameToUse);
		}

		if (uniqueLevelName == null) {
			final Object[] msgArgs =
				{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevels.txt")};
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(hierarchy.toString());
			}
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF);
		}
		return uniqueLevelName;

	}

	
	/**
	 * Retrieves the OlapServer level object based on the cube name, dimension
	 * name, hierarchy name and level name.
	 * 
	 * @return the OLAPServer level object.
	 * @throws MetadataException
	 *             if a parameter is missing, there is no connection or the
	 *             level was not found.
	 */
	public synchronized LevelInterface getLevelFromOlapServer(
		String cubeName,
		String dimensionName,
		String uniqueHierarchyName,
		String levelName)
		throws MetadataException {

		// The checks run in order: missing cube or dimension, then a missing metadata interface,
		// then both hierarchy and level absent. Each raises MetadataException before any server
		// call.
		if ((null == cubeName) || (null == dimensionName)) {

			throw new MetadataException(IQMetadataResourceBundle.getMessageString("OLAPServerUtilitiesNullParams.fmt.txt", new Object[]{_olapMetadata, cubeName, dimensionName}));

		} else if (null == _olapMetadata) {
			final Object[] msgArgs =
				{
					cubeName,
					IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt")};
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF);
		} else if ((null == uniqueHierarchyName) && (null == levelName)) {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(dimensionName);
			}
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNullHierLevel.txt"));
		}

		LevelInterface level = null;
		// The filter carries the cube and dimension, plus the hierarchy only when its unique name
		// is given.
		Filter filter = new Filter();
		filter.setCubeName(cubeName);
		filter.setDimensionName(dimensionName);
		if (null != uniqueHierarchyName) {
			filter.setUniqueHierarchyName(uniqueHierarchyName);
		}

		HierarchyInterface[] hierarchies = null;

		try {

			hierarchies = _olapMetadata.getHierarchies(filter);
			// Both null and empty hierarchy arrays are treated as lookup failures.
			if (null == hierarchies) {
				final Object[] msgArgs =
					{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt")};
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(filter.toString());
				}
				final ArrayMessageFormatter msF =
					new ArrayMessageFormatter(2, msgArgs);
				throw new MetadataException(msF);
			} else if (hierarchies.length == 0) {
				final Object[] msgArgs =
					{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoHierarchies.txt")};
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(filter.toString());
				}
				final ArrayMessageFormatter msF =
					new ArrayMessageFormatter(2, msgArgs);
				throw new MetadataException(msF);
			}

			// The search starts from no level, so getLevel picks the first match across the
			// returned hierarchies.
			level = getLevel(hierarchies, levelName, level);

		} catch (OLAPException oE) {

			// Server errors are logged with the filter text and rethrown wrapping the original
			// exception.
			if (_logger.isEnabledFor(Level.ERROR)) {

				final Object[] args =
					new Object[] { filter.toString(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesServerError.txt")};

				final MessageFormatter msF =
					new ArrayMessageFormatter(2, args);

				_logger.error(msF, oE);
			}
			throw new MetadataException(oE, oE.getLocalizedMessage());
		}

		// check for null and thrown Exception
		if (level == null) {
			// The message lists cube, dimension, hierarchy and level so the failed lookup can be
			// identified.
			String msg =
				IQMetadataResourceBundle.getMessageString(
					"OLAPServerUtilitiesNoLevel.fmt.txt",
					new Object[] { cubeName, dimensionName, uniqueHierarchyName, levelName });
			throw new MetadataException(msg);

		}

		return level;

	}

	/**
	 * @param hierarchy
	 * @param cubeName
	 * @param levelNameToUse
	 * @throws MetadataException
	 * @throws OLAPException
	 * @return the unique name of the level on the OLAP server
	 */
	private synchronized String getLevelNameFromOlapServer(
		Hierarchy hierarchy,
		String cubeName,
		String levelNameToUse)
		throws MetadataException, OLAPException {
		// Starts at "All" and keeps that value when the server returns no levels, so an empty
		// result does not fail here.
		String uniqueLevelName = "All";
		if (null == _olapMetadata) {
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt"));
		}
		Filter filter = new Filter();
		filter.setCubeName(cubeName);
		// The filter combines the cube, the hierarchy's getHierarchyUniqueName and the chosen
		// level name.
		filter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
		filter.setLevelName(levelNameToUse);
		LevelInterface[] levelI = null;
		levelI = _olapMetadata.getLevels(filter);

		// Only the first returned level is used. If it is present but has a null unique name, the
		// check below throws.
		if ((levelI != null) && (levelI.length > 0)) {
			if (null != levelI[0]) {
				uniqueLevelName = levelI[0].getUniqueName();
			}
		}

		if (uniqueLevelName == null) {
			final Object[] msgArgs =
				{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUniqueNull.txt")};
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(filter.toString());
			}
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF);
		}
		return uniqueLevelName;
	}

	/**
	 * @param levels
	 * @param levelNameToUse
	 * @return the unique name of the matching level, null if none matches
	 * @throws MetadataException
	 */
	private String getLevelNameFromOMR(List levels, String levelNameToUse) throws MetadataException {
		// Linear search for the first level whose name equals levelNameToUse exactly, case
		// included; returns null when none matches.
		String uniqueName = null;
		com.ralnoro.iquery.metadata.physical.Level levelToUse = null;

		// attempting to link the generated name to an object in the OMR
		com.ralnoro.iquery.metadata.physical.Level level;
		Iterator it = levels.iterator();
		while (it.hasNext()) {
			level = (com.ralnoro.iquery.metadata.physical.Level) it.next();
			// Every level visited up to and including the match is registered with this instance
			// if it is an all level.
			setOLAPServerUtil(level);
			if (level.getLevelName().equals(levelNameToUse)) {
				levelToUse = level;
				break;
			}
		}

		if (levelToUse != null) {
			uniqueName = levelToUse.getUniqueName();
		}

		return uniqueName;

	}

	/**
	 * @param olapMetadata
	 * @param cubeName
	 * @param dimension
	 * @param hierarchy
	 * @param levelName
	 * @return a List of {@link OlapServerMember}s. An empty list if none found
	 * @throws MetadataException
	 */
	public List getMembers(
		final MetadataInterface olapMetadata,
		final String cubeName,
		final Dimension dimension,
		final OMAHierarchy hierarchy,
		final String levelName)
		throws MetadataException {



		// The same argument rules as in getLevelFromOlapServer are checked here before the level
		// is fetched.
		if ((null == cubeName) || (null == dimension)) {

			throw new MetadataException(IQMetadataResourceBundle.getMessageString("OLAPServerUtilitiesNullParams.fmt.txt", new Object[]{_olapMetadata, cubeName, dimension}));

		} 
		if ((null == hierarchy) && (null == levelName)) {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(dimension.toString());
			}
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNullHierLevel.txt"));
		}

		// Without a hierarchy, the lookup filter carries only the cube and dimension, and the
		// level is matched by name or type.
		String hierarchyUniqueName = (null != hierarchy) ? hierarchy.getUniqueName() : null;
		List members = ListUtils.newList();

		com.ralnoro.storage.olap.LevelInterface level =
			getLevelFromOlapServer(cubeName, dimension.getDimensionName(), hierarchyUniqueName, levelName);

		if (null == level) {
			final Object[] msgArgs =
				{
					dimension.toString(),
					cubeName,
					hierarchyUniqueName,
					levelName};
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(msF);
			}
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoLevel.txt"));
		}

		MemberInterface[] olapMembers = null;
		try {
			// Member fetch failures are logged with the level and rethrown with the server's
			// message.
			olapMembers = level.getMembers();
		} catch (OLAPException e) {
			if (_logger.isEnabledFor(Level.ERROR)) {
				final Object[] msgArgs =
					{level.toString(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesOELevel.txt")};
				final ArrayMessageFormatter msF =
					new ArrayMessageFormatter(2, msgArgs);
				_logger.error(msF, e);
			}
			throw new MetadataException(e.getLocalizedMessage());
		}

		// A null member array is an error, while an empty array gives an empty list.
		if (null == olapMembers) {
			final Object[] msgArgs =
				{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesHierarchyImplNoMembers.txt")};
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(level.toString());
			}
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF);
		}

		// Each server member is wrapped and tied to the given hierarchy and to the owning
		// dimension of the given dimension.
		for (int i = 0; i < olapMembers.length; i++) {
			OlapServerMember member = new OlapServerMember(olapMembers[i]);
			member.setOwningDimension(dimension.getOwningDimension());
			member.setOwningHierarchy(hierarchy);
			members.add(member);
		}

		return members;

	}

	public synchronized MetadataInterface getOlapMetadata() {
		return _olapMetadata;
	}

	/**
	 * @param hierarchies
	 * @param levelName
	 * @param levelIn
	 * @return the first matching level, or levelIn if it is not null
	 * @throws OLAPException
	 */
	private LevelInterface getLevel(
		HierarchyInterface[] hierarchies,
		String levelName,
		LevelInterface levelIn)
		throws OLAPException {

	    // Both loops stop once level is non-null. A non-null levelIn is therefore returned
	    // unchanged; otherwise the first match wins, scanning hierarchies in order and the levels
	    // within each.
	    LevelInterface level = levelIn;
		// With no level name, the first level whose type code is 2 is taken; otherwise names are
		// compared ignoring case.
		if (levelName == null) {
			for (int i = 0; i < hierarchies.length && level == null; i++) {
				LevelInterface[] levels = hierarchies[i].getLevels();
				for (int j = 0; j < levels.length && level == null; j++) {
					if (levels[j].getType() == 2) {
						level = levels[j];
					}
				}
			}
		} else {
			for (int i = 0; i < hierarchies.length && level == null; i++) {
				LevelInterface[] levels = hierarchies[i].getLevels();
				for (int j = 0; j < levels.length && level == null; j++) {
					if (levelName.equalsIgnoreCase(levels[j].getName())) {
						level = levels[j];
					}
				}
			}

		}
		return level;
	}

	/**
	 * Lets an all level call back into this instance; other level types are left untouched.
	 */
	private void setOLAPServerUtil(com.ralnoro.iquery.metadata.physical.Level level) {
		// caches the utilities class for the level if it is an all level
		if (level instanceof AllLevel) {
			AllLevel allLevel = (AllLevel) level;
			allLevel.setOLAPServerUtilities(this);
		}
	}

	/**
	 * Replaces the stored metadata interface unconditionally, the same as setMetadataInterace.
	 */
	public synchronized void setOLAPConnection(MetadataInterface metaI) {
		_olapMetadata = metaI;
	}

	/**
	 * Fills the metadata interface from the cube's owning schema when none is set yet, and a
	 * schema without a connection raises MetadataException. When the cube has no schema, that step
	 * is skipped and the final check throws unless an interface was already set.
	 */
	private void setOLAPConnection(Cube cube, Dimension dimension)
		throws MetadataException {
		try {
			final OlapSchema olapSchema = cube.getOwningOlapSchema();
			if (olapSchema != null) {
				Connection conn = ((OMAOlapSchema) olapSchema).getConnection();
				if (conn == null) {
					final Object[] msgArgs =
						{cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")};
					final ArrayMessageFormatter msF =
						new ArrayMessageFormatter(2, msgArgs);
					throw new MetadataException(msF.toString());

				}
				if (olapSchema instanceof OMAOlapSchema) {
					// The stored interface is only filled while it is empty, so an interface set
					// earlier is kept.
					synchronized(this) {
				if (null == _olapMetadata) {
					_olapMetadata = ((OMAOlapSchema) olapSchema).getMetadata();
				}
					}
				} else {
					final Object[] msgArgs =
						{cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")};
					final ArrayMessageFormatter msF =
						new ArrayMessageFormatter(2, msgArgs);
					throw new MetadataException(msF.toString());
				}
			}
		} catch (IQueryServicesException se) {
			// Service failures are logged with the cube name and rethrown as a MetadataException
			// carrying their message.
			if (_logger.isEnabledFor(Level.ERROR)) {
				final Object[] msgArgs =
					{cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
				final ArrayMessageFormatter msF =
					new ArrayMessageFormatter(2, msgArgs);
				_logger.error(msF, se);
			}
			throw new MetadataException(se.getLocalizedMessage());
		}
		if (null == _olapMetadata) {
			final Object[] msgArgs =
				{cube.getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.txt")};
			final ArrayMessageFormatter msF =
				new ArrayMessageFormatter(2, msgArgs);
			throw new MetadataException(msF.toString());
		}

	}

	/**
	 * @param key
	 * @return the data services string resource for the key
	 */
	protected static String getMessage(String key) {
		return IQDataServicesResourceBundle.getStringResource(key);
	}

	/**
	 * Opens a connection for the data selection and creates the metadata interface from it, but
	 * only when none is set yet. Otherwise it returns at once without checking its arguments.
	 */
	public synchronized void setOlapMetadata(DataSelection dataSelection, String cubeName) throws MetadataException {
		_logger.debug(">> getOlapMetadataStatement");
		if (null == _olapMetadata) {
			if (null == dataSelection) {
				throw new IllegalArgumentException(getMessage("OLAPConnectionInfoUtilNoModel.txt"));
			}
			Locale computationalLocale = dataSelection.getComputationalLocale();
			RetrievalPolicy policy = new RetrievalPolicy();
			// The connection configuration is given a lifetime value of 1 before the connection is
			// requested.
			policy.getConnectionConfiguration().setConnectionLifetime(1);
			OLAPConnectionResource olapConnectionResource = null;
			try {
				olapConnectionResource = OLAPConnectionInfoUtil.getConnection(dataSelection, policy, computationalLocale);
			} catch (IQueryServicesException e) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					final Object[] msgArgs =
						{cubeName, IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
					final ArrayMessageFormatter msF =
						new ArrayMessageFormatter(2, msgArgs);
					_logger.error(msF, e);
				}
				throw new MetadataException(e.getLocalizedMessage());
			}
			if (null == olapConnectionResource) {
				String message = IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt");
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(cubeName + ": " + message);
				}
				throw new MetadataException(message);
			}
			// If creating the interface fails or yields null, the connection resource is closed
			// before the exception is thrown.
			try {
				_olapMetadata = olapConnectionResource.createMetadataInterface(dataSelection, "IGNOREISESSION");
			} catch (IQueryServicesException e) {
				olapConnectionResource.close();
				if (_logger.isEnabledFor(Level.ERROR)) {
					final Object[] msgArgs =
						{cubeName, IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
					final ArrayMessageFormatter msF =
						new ArrayMessageFormatter(2, msgArgs);
					_logger.error(msF, e);
				}
				throw new MetadataException(e.getLocalizedMessage());
			}
			if (null == _olapMetadata) {
				olapConnectionResource.close();
				final Object[] msgArgs =
					{IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt")};
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(cubeName);
				}
				final ArrayMessageFormatter msF =
					new ArrayMessageFormatter(2, msgArgs);
				throw new MetadataException(msF);
			}
		}
	}

	/**
	 * A null dimension skips the connection step, so the call only succeeds if an interface is
	 * already set.
	 */
	public synchronized void setOlapMetadata(Dimension dimension) throws MetadataException {
		_logger.debug(">> getOlapMetadataStatement");
		if (null != dimension) {
			setOLAPConnection(dimension.getOwningCube(), dimension);
		}
		if (null == _olapMetadata) {
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnect.txt"));
		}
	}

}
