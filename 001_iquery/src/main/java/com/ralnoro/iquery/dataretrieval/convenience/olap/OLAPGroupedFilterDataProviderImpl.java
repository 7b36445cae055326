/*
 * Builds and keeps the member lists behind a group of linked OLAP filters, one per hierarchy,
 * where the members chosen in one filter narrow the members offered by the others. The constructor
 * finds the cube and MDX server and then calls build. Build opens an ISession, sends
 * FILTERED_TOTAL clauses for member filters or drill steps already on the same hierarchy, and
 * creates one ElasticItem per level from the starting level down, each with its included members.
 * Callers read included, excluded and level lists through the filter's current level, and call
 * refresh after a selection changes. Refresh swaps the active filter's clause in the session and
 * queries again the current-level items of every other hierarchy. State is held in fields keyed by
 * level unique name or by dimension name plus hierarchy name; dispose closes the session, and
 * reset clears the state and builds again on a new session.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.SpecialValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.convenience.ElasticItem;
import com.ralnoro.iquery.dataretrieval.convenience.GroupedFilterDataProvider;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQISession;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance holds one ISession from build until dispose; reset disposes and then builds a new
 * session, so the instance can be used again afterwards.
 */
@SASScope
public class OLAPGroupedFilterDataProviderImpl implements GroupedFilterDataProvider {
	private static final Logger _logger = Logger.getLogger(OLAPGroupedFilterDataProviderImpl.class);
	
    /**
     * Gets the resource message based on the key.
     * @param key The key within the resource bundle of messages.
     *  
     * @return the value based upon the key.
     */
    protected static String getMessage(String key) {
        return IQDataServicesResourceBundle.getStringResource(key);
    }
    
    protected static String getMessage(String key, Object[] args) {
    	return IQDataServicesResourceBundle.getMessageString(key, args);    	
    }

    /**
     * The formatter variants build the messages for logged errors and for GenerationException
     * further down.
     */
    protected static MessageFormatter getMessageFormatter(String key) {
    	return IQDataServicesResourceBundle.getMessageFormatter(key);
    }

    protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
    	return IQDataServicesResourceBundle.getMessageFormatter(key, args);
    }

    /**
     * Cube name taken from the data selection's cube; it is set once in the constructor and placed
     * in every Filter and FILTERED_TOTAL clause.
     */
    String _cubeName = null;
	/**
	 * Current level unique name per elastic data item, written by setCurrentLevel and
	 * buildElasticItemForEachLevel and read through getCurrentLevelLabel; this map decides which
	 * ElasticItem the public getters return.
	 */
	Map<DataItem, String> _dataItemsByLevel = new LinkedHashMap<DataItem, String>();
	DataSelection _dataSelection = null;
	/**
	 * Maps a level unique name to the ElasticItem for that level; the key is only the level name,
	 * so a later item on the same level replaces the earlier one.
	 */
	Map<String, ElasticItem> _elasticItemCurrentLevelMap = new LinkedHashMap<String, ElasticItem>();
	/**
	 * Every ElasticItem created by build: the starting item of each filter, then one child per
	 * lower level; refresh scans this list for items of other hierarchies.
	 */
	List<ElasticItem> _elasticItems = new ArrayList<ElasticItem>();
	Map<FilterItem, List> _filterCurrentLevelMap = new LinkedHashMap<FilterItem, List>();
	/**
	 * Maps a filter to the ordered labels of the levels it spans, beginning at its first shown
	 * level; getLevelLabels returns it.
	 */
	Map<FilterItem, List> _filterLevelsMap = new LinkedHashMap<FilterItem, List>();
	ISession _isession = null;
	/**
	 * FILTERED_TOTAL ADD clause per dimension name plus hierarchy name;
	 * restrictQueryForActiveFilter writes it and refresh sends it.
	 */
	Map<String, String> _isessionFilterAdds = new LinkedHashMap<String, String>();
	/**
	 * Matching FILTERED_TOTAL REMOVE clause per key; it is sent before a new clause is built, so
	 * one hierarchy never carries two clauses from refresh.
	 */
	Map<String, String> _isessionFilterRemoves = new LinkedHashMap<String, String>();
	/**
	 * Maps each visited level's unique name to its label.
	 */
	Map<String, String> _levelMap = new LinkedHashMap<String, String>();
	IMDXServer _mdxServer = null;
	/**
	 * Metadata access bound to _isession; each hierarchy item in build replaces it with a fresh
	 * one.
	 */
	MetadataInterface _metadataInterface = null;
	LookThroughDataSelection _newLookThroughDataSelection = null;
	/**
	 * Drilled member unique name per elastic item, taken from a drill navigation step; when it is
	 * set, the child levels list only that member's descendants instead of the whole level.
	 */
	Map<ElasticItem, String> _preDrilledItems = new LinkedHashMap<ElasticItem, String>();
	/**
	 * FILTERED_TOTAL clauses that come from filters and steps already on the data selection, keyed
	 * by dimension name plus hierarchy name; the REMOVE clause is sent again at every refresh of
	 * that hierarchy.
	 */
	Map<String, String> _preFilterItemsAdds = new LinkedHashMap<String, String>();
	Map<String, String> _preFilterRemoves = new LinkedHashMap<String, String>();
	/**
	 * Selected member list per key made of dimension name, hierarchy name and level unique name
	 * joined with no separator.
	 */
	Map<String, List> _selectedItems = new LinkedHashMap<String, List>();
	RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();
	BusinessGroup _thisGroup = null;
	
	/**
	 * Public Constructor
	 * @param ds Datselection
	 * @param group Elastic Item Filters
	 */
	public OLAPGroupedFilterDataProviderImpl(DataSelection ds,
			BusinessGroup group) throws DataRetrievalException {
		
		// Only ELASTIC_FILTER groups are accepted; any other type fails before a connection is
		// opened.
		if(group.getType() != BusinessGroup.Type.ELASTIC_FILTER){
			throw new DataRetrievalException("This group is not for an Elastic filter application");
		}
		
		this._thisGroup = group;
		this._dataSelection = ds;
		this._retrievalPolicy.setPolicyValue(0);
		DataSourceCube cube = null;
		try {
			// The cube comes from the data selection; a null cube is turned into the no-data-set
			// error.
			cube = OLAPConnectionInfoUtil.getCube(ds);
		} catch (GenerationException e) {
			throw new DataRetrievalException(e, e
					.getLocalizedMessage());
		}
		if (cube == null) {
			throw new DataRetrievalException(
					getMessage("MDXGenerationUtilNoOLAPDataSet.txt"));
		}
		OLAPConnectionResource olapConnection;

		try {
			this._cubeName = cube.getCubeName();
			olapConnection = null;
		} catch (MetadataException e) {
			throw new DataRetrievalException(e, e
					.getLocalizedMessage());
		}
		try {
			// The connection is requested with the policy value of 0 set above and with the
			// selection's computational locale.
			olapConnection = OLAPConnectionInfoUtil
					.getConnection(this._dataSelection,
							this._retrievalPolicy, ds
									.getComputationalLocale());
		} catch (GenerationException e) {
			throw new DataRetrievalException(e, e
					.getLocalizedMessage());
		} catch (IQueryServicesException e) {
			throw new DataRetrievalException(e, e
					.getLocalizedMessage());
		}
		// The connection's CORBA object is narrowed to the MDX server that build uses to create
		// the ISession.
		org.omg.CORBA.Object obj = olapConnection.getObject();
		this._mdxServer = IMDXServerHelper.narrow(obj);
		// build must run last, because it needs the cube name and the server set above.
		this.build();
	}

	/**
	 * Runs one MDX command against the ISession while holding a lock on that session; an empty
	 * command is skipped, and a server GenericError is logged with the command and rethrown as
	 * GenerationException.
	 */
	private void applyFilterToISession(String command)
			throws GenerationException {
		if (command.length() > 0) {
			synchronized (this._isession) {
                try {
                    this._isession.MDXCommand(command, CommandFlag.CommandFlagExecute);
                                            if (_logger.isDebugEnabled()) _logger.debug("MDX pass to ISession: "+command);
                    MDXGenerationUtil.applyDebugStatement("Added parent filter:"+command, this.getClass());
                }
                catch (GenericError e) {
                	_logger.error(command);
                    throw new GenerationException(e, e.getLocalizedMessage());
                }
            }
		}
	}

	/**
	 * Opens a new ISession, creates a starting ElasticItem for each group filter whose data item
	 * is a hierarchy, applies any starting point taken from the selection's other filters and from
	 * the item's steps, then expands each item into one item per level. The final loop pairs keys
	 * and values by index; both come from one LinkedHashMap, so they stay in group order.
	 */
	private void build() throws DataRetrievalException {
		try {
			this._isession = ConnectionResources.newISession(
					this._mdxServer, this._dataSelection
							.getComputationalLocale());
			List<BusinessModelObject> groupItems = this._thisGroup.getItems();
			Map<FilterItem, ElasticItem> initialLevelElasticItems = new LinkedHashMap<>();
			// Each hierarchy item is added to a look-through selection as a column result item;
			// dispose releases that selection.
			this._newLookThroughDataSelection = DataSelectionFactory
					.newLookThroughDataSelection(this._dataSelection);
			List<FilterItem> filters = new ArrayList<FilterItem>();
			// Works on a copy of the effective filters so that a filter can be removed once it is
			// used, which lets one filter seed at most one elastic item.
			filters.addAll(this._dataSelection.getEffectiveFilters());
			for (BusinessModelObject groupItem : groupItems) {
				// Every group item is cast to FilterItem; any other kind of item fails here with
				// ClassCastException.
				FilterItem filterItem = (FilterItem) groupItem;
				ElasticItem elasticItem = new ElasticItem(filterItem);
				DataItem elasticDataItem = elasticItem.getFilterDataItem();
				ExpressionInterface expression = elasticDataItem.getExpression();
				// Items whose expression is not a Hierarchy only log an error and get no levels,
				// so getLevelLabels returns null for them.
				if (expression instanceof Hierarchy) {
					this._newLookThroughDataSelection
							.setLabel("ElasticItem"
									+ elasticDataItem.getLabel());
					DataItem dataItemReference = this._newLookThroughDataSelection
							.newDataItemReference(elasticDataItem);
					this._newLookThroughDataSelection
							.addBusinessItem(dataItemReference);
					this._newLookThroughDataSelection
							.addResultItem(dataItemReference, Role.COLUMN);
					String hierarchyName = ((Hierarchy) expression)
							.getHierarchyName();
					String dimensionName = ((Hierarchy) expression)
							.getDimensionName();
					if ((hierarchyName != null)
							&& (dimensionName != null)) {
						elasticItem.setDimensionName(dimensionName);
						elasticItem.setHierarchyName(hierarchyName);

						for (FilterItem filter : filters) {
							ExpressionInterface filterExpression = filter
									.getExpression();
							DataItem filterDataItem = null;
							// Only plain member filters and slicer filters count as a starting
							// point; business-group member filters are skipped.
							if (((filterExpression instanceof MemberFilterExpression) && (!(filterExpression instanceof BusinessGroupMemberFilterExpression)))
									|| (filterExpression instanceof SlicerFilterExpression)) {
								BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;

								ExpressionInterface whatToCompare = baseFilter
										.getWhatToCompare();

								// Follows a chain of data item references down to the base data
								// item, so a filter on a reference to the hierarchy item still
								// matches it.
								while (true) {
									if (!(whatToCompare instanceof DataItemReference))
										break;
									filterDataItem = ((DataItemReference) whatToCompare)
											.getBaseDataItem();
									whatToCompare = filterDataItem;
								}

								if ((whatToCompare instanceof DataItem)) {
									filterDataItem = (DataItem) whatToCompare;
									if (filterDataItem
											.equals(elasticDataItem)) {
										this.defineAnInitialMemberLevelStartingPoint(
												filterExpression, elasticItem);
										// The break comes right after the removal, so the loop
										// ends before its iterator advances over the changed list.
										filters.remove(filter);
										break;
									}
								}
							}
						}

						// Steps on the item itself can also set a starting point; they run after
						// the matching filter, so a step's clause replaces the stored clause under
						// the same key.
						List<StepInterface> steps = elasticDataItem
								.getSteps();
						for (StepInterface step : steps) {
							this.defineAnInitialMemberLevelStartingPoint(step,
									elasticItem);
						}

						// A new metadata interface is taken after any starting-point clauses have
						// been sent to this session.
						this._metadataInterface = ConnectionResources
								.newIQMetadata(this._isession);
						initialLevelElasticItems.put(filterItem, elasticItem);
					} else {
						throw new DataRetrievalException(
								"Hierarchy name or dimension name is null.");
					}

				} else {
					_logger.error(getMessageFormatter("OLAPDataProviderImplNotHier.txt"));
				}
			}
			// Makes sure metadata access exists even when no group item is a hierarchy.
			if (this._metadataInterface == null) {
				this._metadataInterface = ConnectionResources
						.newIQMetadata(this._isession);
			}
			List<ElasticItem> elasticItems = new ArrayList<ElasticItem>(
					initialLevelElasticItems.values());
			List<FilterItem> filterItems = new ArrayList<FilterItem>(
					initialLevelElasticItems.keySet());
			// elasticCt indexes the key list in step with the value list, pairing each item with
			// its own filter.
			int elasticCt = 0;
			for (ElasticItem elasticItem : elasticItems) {
				FilterItem filterItem = filterItems.get(elasticCt);
				elasticCt++;
				List<String> levelsForFilter = this
						.buildElasticItemForEachLevel(elasticItem, filterItem);
				this._filterLevelsMap.put(filterItem, levelsForFilter);
			}
		} catch (OLAPException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} catch (GenerationException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} catch (MetadataException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} catch (IQueryServicesException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} catch (GenericError e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the labels of the levels the filter spans and adds one ElasticItem per level to
	 * _elasticItems. With no preset level, the first level after All becomes current: for levels
	 * [All, Year, Quarter, Month] the starting item is Year, the children are Quarter and Month,
	 * and the labels are those of Year, Quarter and Month.
	 */
	private List<String> buildElasticItemForEachLevel(ElasticItem elasticItem,
			FilterItem filterItem) throws DataRetrievalException {
		Filter filter = new Filter();
		List<String> levelsForFilter = new ArrayList<String>();
		filter.setCubeName(this._cubeName);
		filter.setHierarchyName(elasticItem.getHierarchyName());
		filter.setDimensionName(elasticItem.getDimensionName());
		LevelInterface[] levels;
		try {
			levels = this._metadataInterface.getLevels(filter);
		} catch (OLAPException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		}
		try {
			int end = levels.length;
			int ct = 1;
			LevelInterface level;
			// A level is preset here only when build found a starting point for the item.
			if (elasticItem.getLevel() != null) {
				// The filter's recorded current level is matched against the hierarchy's level
				// unique names, ignoring case.
				String adjustedLevelName = this.getCurrentLevelLabel(filterItem);
				int check = 1;
				for (LevelInterface levelInterface : levels) {
					if (levelInterface.getUniqueName()
							.equalsIgnoreCase(adjustedLevelName)) {
						levelsForFilter.add(levelInterface.getLabel());
						// check is a 1-based position, so ct indexes the level just below the
						// match: a match on Year at position 2 starts the children at index 2,
						// which is Quarter. With no match ct stays 1, and the children start just
						// after the first level.
						ct = check;
						break;
					}
					check++;
				}

				if (_logger.isDebugEnabled())
					_logger.debug("Level: " + adjustedLevelName);
				// The preset item heads the list but is not put in _elasticItemCurrentLevelMap;
				// only its children are.
				List<ElasticItem> elastics = new ArrayList<ElasticItem>();
				elastics.add(elasticItem);

				String drillName = this._preDrilledItems.get(elasticItem);

				int ctt = 0;
				for (int i = ct; i < end; i++) {
					ElasticItem childItem = new ElasticItem(filterItem);
					childItem.setDimensionName(elasticItem.getDimensionName());
					childItem.setHierarchyName(elasticItem.getHierarchyName());

					String levelUniqueName = levels[i].getUniqueName();
					String levelLabel = levels[i].getLabel();

					childItem.setLevel(levelUniqueName);
					// The first child level becomes the filter's current level, so the public
					// getters read that child.
					if (ctt == 0) {
						this.setCurrentLevel(filterItem, levelUniqueName);
						childItem.setLevel(levelUniqueName);
					}
					if (_logger.isDebugEnabled())
						_logger.debug("Level: " + levelUniqueName);

					elastics.add(childItem);
					this._levelMap.put(levelUniqueName, levelLabel);
					this._elasticItemCurrentLevelMap.put(levelUniqueName, childItem);
					levelsForFilter.add(levelLabel);

					Filter memberFilter = new Filter();
					memberFilter.setCubeName(this._cubeName);
					memberFilter.setLevelName(levelUniqueName);

					MemberInterface[] membersOfChildren = null;

					// After a drill, each lower level lists only the descendants of the drilled
					// member, read straight into the original and included maps; _selectedItems is
					// not filled for these levels.
					if (drillName != null) {
						memberFilter.setUniqueMemberName(drillName);
						memberFilter
								.setTreeOperator(Filter.DESCENDENTS_TREE_OPERATOR);
						membersOfChildren = this._metadataInterface.getMembers(memberFilter, 0, -1);

						Map<String, String> original = childItem.getOriginalIncludedItems();
						Map<String, String> included = childItem.getIncludedItems();
						if (membersOfChildren != null) {
							for (MemberInterface member : membersOfChildren) {
								original.put(member.getUniqueName(),member.getName());
								included.put(member.getUniqueName(),member.getName());
							}
						}
					} else {
						this.buildIncludeExclude(childItem,
								this._metadataInterface);
					}
					ctt++;
				}
				this._elasticItems.addAll(elastics);
			} else {
				// The starting item sits on levels[0], or on levels[1] when more levels exist; in
				// that case ct becomes 2 so the children begin below it. A hierarchy with only the
				// All level logs an error and yields one item with no children.
				level = levels[0];
				// the All level is skipped when there are others
				if (levels.length > 1) {
					ct++;
					level = levels[1];
				} else {
					// just one level = All level
					_logger.error(getMessageFormatter("OLAPDataProviderImplOnlyAll.txt"
									+ level.getHierarchy()));
				}

				String unalteredLevelName = level.getUniqueName();
				String unalteredLevelLabel = level.getLabel();

				this._levelMap.put(unalteredLevelName, unalteredLevelLabel);
				levelsForFilter.add(unalteredLevelLabel);

				// Records the starting level as the filter's current level, stored directly under
				// its data item.
				this._dataItemsByLevel.put(elasticItem.getFilterDataItem(),unalteredLevelName);

				this._elasticItemCurrentLevelMap.put(unalteredLevelName, elasticItem);

				elasticItem.setLevel(unalteredLevelName);

				if (_logger.isDebugEnabled())
					_logger.debug("Level: " + unalteredLevelName);

				List<ElasticItem> elastics = new ArrayList<ElasticItem>();
				elastics.add(elasticItem);
				this.buildIncludeExclude(elasticItem, this._metadataInterface);
				for (int i = ct; i < end; i++) {

					ElasticItem childItem = new ElasticItem(filterItem);
					childItem.setDimensionName(elasticItem.getDimensionName());
					childItem.setHierarchyName(elasticItem.getHierarchyName());

					String levelUniqueName = levels[i].getUniqueName();
					String levelLabel = levels[i].getLabel();

					childItem.setLevel(levelUniqueName);

					if (_logger.isDebugEnabled())
						_logger.debug("Level: " + levelUniqueName);

					elastics.add(childItem);
					this._elasticItemCurrentLevelMap.put(levelUniqueName, childItem);
					this._levelMap.put(levelUniqueName, levelLabel);
					levelsForFilter.add(levelLabel);
					this.buildIncludeExclude(childItem, this._metadataInterface);
				}
				this._elasticItems.addAll(elastics);
			}
		} catch (OLAPException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} catch (MetadataException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		}
		return levelsForFilter;
	}

	/**
	 * Loads every member of the item's level into its original and included maps, from unique name
	 * to name, but only while the original map is empty, so a second call keeps the earlier list.
	 * It then stores the included unique names as the selection under the key made of dimension,
	 * hierarchy and level.
	 */
	private void buildIncludeExclude(ElasticItem elasticItem, MetadataInterface metadataInterface)
			throws DataRetrievalException {
		try {
			String levelName = elasticItem.getLevel();
			if (_logger.isDebugEnabled())
				_logger.debug("Level: " + levelName);

			Filter filter = new Filter();
			filter.setCubeName(this._cubeName);
			filter.setHierarchyName(elasticItem.getHierarchyName());
			filter.setDimensionName(elasticItem.getDimensionName());
			filter.setUniqueLevelName(levelName);
			MemberInterface[] members = metadataInterface.getMembers(filter, 0, -1);

			Map orginalIncludedItems = elasticItem.getOriginalIncludedItems();
			Map includedItems = elasticItem.getIncludedItems();

			if (orginalIncludedItems.size() == 0) {
				for (MemberInterface member : members) {
					orginalIncludedItems.put(member.getUniqueName(),
							member.getName());
					includedItems.put(member.getUniqueName(), member.getName());
					if (_logger.isDebugEnabled())
						_logger.debug(member.getUniqueName() + ":" + member.getName());
				}
			}
			List<String> selectUNames = new ArrayList<String>(
					elasticItem.getIncludedItems().keySet());
			String keySelected = elasticItem.getDimensionName()
					+ elasticItem.getHierarchyName() + levelName;
			this._selectedItems.put(keySelected, selectUNames);

		} catch (OLAPException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Turns a filter or step that already restricts the elastic item's hierarchy into a
	 * FILTERED_TOTAL ADD clause, stores the ADD and matching REMOVE under dimension plus
	 * hierarchy, sends the ADD to the session, and moves the item to the level where it should
	 * start. Two cases count: a navigation filter with the type and action values tested below,
	 * which drills into a named member, and a member filter that selects some but not all members.
	 */
	private void defineAnInitialMemberLevelStartingPoint(Object nonElasticPreviousFilter, ElasticItem elasticItem) throws GenerationException, DataRetrievalException {

		String dimensionName = elasticItem.getDimensionName();
		String hierarchyName = elasticItem.getHierarchyName();
		String keyToDLL = dimensionName + hierarchyName;

		// see if this has a starting point
		boolean hasRevisedStartingPoint = false;
		boolean parentFilter = false;
		boolean isDrilled = false;
		String startingPointName = null;

		MetadataInterface metadataInterface = null;
		try {
			// This call uses its own metadata interface on the same session.
			metadataInterface = ConnectionResources
					.newIQMetadata(this._isession);
		} catch (OLAPException e) {
			throw new GenerationException(e, e.getLocalizedMessage());
		}
		if (metadataInterface != null) {
			try {

				// get the hierarchy filter for later and any adds to the
				// return object
				Filter firstFilter = new Filter();
				firstFilter.setCubeName(this._cubeName);
				firstFilter.setDimensionName(dimensionName);
				firstFilter.setHierarchyName(hierarchyName);
				HierarchyInterface hierarchy = metadataInterface
						.getHierarchy(firstFilter);

				String hierUName = hierarchy.getUniqueName();
				List<String> filteredMembers = null;
				// Determine if the starting point contains data item
				// navigation or member filter
				// These criteria could determine where the elastic filter
				// creation
				// needs to begin
				if (nonElasticPreviousFilter instanceof DataItemNavigationFilter) {
					DataItemNavigationFilter dnf = (DataItemNavigationFilter) nonElasticPreviousFilter;
					// Only this type and action pair sets a starting point; a missing navigation
					// name still sends a clause, but with an empty set, and records no drill.
					if (dnf.getNavigationFilterType() == 4
							&& dnf.getActionType() == 0) {
						hasRevisedStartingPoint = true;

						DataItemNavigationFilter navFilter = (DataItemNavigationFilter) nonElasticPreviousFilter;
						startingPointName = navFilter.getNavigationName();
						if (startingPointName != null) {
							isDrilled = true;
						}

					}
				} else if (nonElasticPreviousFilter instanceof MemberFilterExpression) {
					MemberFilterExpression mfe = (MemberFilterExpression) nonElasticPreviousFilter;
					// make sure the filter is not equal to ALL and not
					// empty
					boolean hasMembers = this.hasMembersInExpression(mfe,
							elasticItem);
					if (hasMembers) {
						parentFilter = true;
						hasRevisedStartingPoint = true;

						String exprText = hierarchy.getUniqueName()
								+ ".members";
						String memberName = hierarchy.getUniqueName();

						LevelInterface[] levels = metadataInterface.getLevels(firstFilter);
						// Without a preset level, the members of the first level below All feed
						// the member query and that level becomes the starting point name;
						// otherwise the query runs over all members of the hierarchy.
						if (elasticItem.getLevel() == null) {
							LevelInterface level = levels[0];
							// the All level is skipped when there are others
							if (levels.length > 1) {
								level = levels[1];
								memberName = level.getUniqueName();
								startingPointName = memberName;
								exprText = memberName + ".members";
							} else {
								// just one level = All level
								_logger.error(getMessageFormatter("OLAPDataProviderImplOnlyAll.txt" + level.getHierarchy()));

							}
						}

						String coreExpression = MDXGenerationUtil
								.buildMemberQuery(exprText
										+ "", _cubeName, memberName,
										false);

						filteredMembers = this.getFilterMemberMDX(mfe,
								coreExpression);

					}
				}

				if (hasRevisedStartingPoint) {
					// Clause shape: FILTERED_TOTAL ADD, a newline, the cube, the hierarchy unique
					// name, then a quoted set; a drill on member m gives the set '{m,
					// Descendants(m)}'.
					StringBuilder filterClause = new StringBuilder();
					filterClause.delete(0, filterClause.length());
					filterClause.append("FILTERED_TOTAL ADD ")
							.append(MDXGenerationUtil.NEWLINE)
							.append(this._cubeName).append(" ")
							.append(hierUName).append(" '{");

					// Writes ", " only between entries: with two entries ct is 1 and then 2, so
					// exactly one separator is written.
					if (parentFilter && filteredMembers != null) {
						int ct = 1;
						for (String memberFiltered : filteredMembers) {
							filterClause.append(memberFiltered);
							if (ct < filteredMembers.size()) {
								filterClause.append(", ");
							}
							ct++;
						}

					} else if (isDrilled) {
						filterClause.append(startingPointName)
								.append(", Descendants(")
								.append(startingPointName).append(")");
						this._preDrilledItems.put(elasticItem,
								startingPointName);
					}
					filterClause.append("}'");

					StringBuilder removeClause = new StringBuilder();
					removeClause.delete(0, removeClause.length());
					removeClause.append("FILTERED_TOTAL REMOVE ")
							.append(MDXGenerationUtil.NEWLINE)
							.append(this._cubeName).append(" ")
							.append(hierUName);
					// The REMOVE is stored so that restrictQueryForActiveFilter can lift this
					// pre-filter before it adds its own clause.
					this._preFilterRemoves.put(keyToDLL,
							removeClause.toString());
					this._preFilterItemsAdds.put(keyToDLL,
							filterClause.toString());
					this.applyFilterToISession(filterClause.toString());

					// After the ADD is sent, the item moves to the first level after index 0 whose
					// member count is above zero, and its member lists are loaded there.
					if (parentFilter) {
						LevelInterface[] levels = metadataInterface.getLevels(firstFilter);
						int ct = 0;
						for (LevelInterface level : levels) {
							if (level.getMemberCount() > 0 && ct > 0) {
								String levelUniqueName = level.getUniqueName();
								elasticItem.setLevel(levelUniqueName);
								this._levelMap.put(levelUniqueName, level.getLabel());
								this.buildIncludeExclude(elasticItem,metadataInterface);
								break;
							}
							ct++;
						}
					} else if (isDrilled) {
						// For a drill, the level of the drilled member's first child becomes both
						// the item's level and its filter's current level.
						Filter drillFilter = new Filter();
						drillFilter.setCubeName(this._cubeName);
						String levelUniqueName = null;
						drillFilter.setUniqueMemberName(startingPointName);
						drillFilter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
						MemberInterface[] membersOfChildren = metadataInterface.getMembers(drillFilter,0,-1);
						if (membersOfChildren.length > 0) {
							MemberInterface memberFirst = membersOfChildren[0];
							if (_logger.isDebugEnabled())
								_logger.debug("Elastic Item is started on the level: "+ memberFirst.getUniqueName());

							LevelInterface level = memberFirst.getLevel();
							levelUniqueName = level.getUniqueName();
							this._levelMap.put(levelUniqueName,level.getLabel());

							elasticItem.setLevel(levelUniqueName);
							this.setCurrentLevel(elasticItem.getThisFilter(), levelUniqueName);
						} else {
							_logger.error(getMessageFormatter("OLAPDataProviderImplNoMember.txt")
											+ elasticItem.getHierarchyName());
						}

						// The included map may still be empty here, in which case an empty
						// selection is stored.
						if (levelUniqueName != null) {
							List<String> selectUNames = new ArrayList<String>(elasticItem.getIncludedItems().keySet());
							String keySelected = elasticItem.getDimensionName()+ elasticItem.getHierarchyName()+levelUniqueName;
							this._selectedItems.put(keySelected, selectUNames);
						}
					} else {
						if (_logger.isDebugEnabled())
							_logger.debug("No drill navigation step");
					}
				}
			} catch (OLAPException e) {
				throw new GenerationException(e, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Releases the look-through selection, the ISession's resources and its metadata cache, then
	 * closes the session; cache and close failures are logged, not thrown. After this, the
	 * instance needs reset, which builds a new session.
	 */
	public void dispose() {
		this._newLookThroughDataSelection.dispose();
		if (this._isession instanceof IQISession) {
			((IQISession) this._isession).releaseISessionResources();
		}
		try {
			Metadata.clearCache(this._isession, 2);
		} catch (OLAPException e) {
			_logger.error(e.getLocalizedMessage());
		}
		try {
			this._isession.Close();
		} catch (GenericError e) {
			_logger.error(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the level unique name, not a label, stored for the filter's data item. It returns
	 * null when no level was recorded, or when the filter has no business-group member expression
	 * over a data item, in which case the error is logged.
	 */
	public String getCurrentLevelLabel(FilterItem filterItem) {
		
		String returnValue = null;
		try {
			DataItem dataItem = this.getFilterDataItem(filterItem);
			returnValue = this._dataItemsByLevel.get(dataItem);
		}
		catch (DataRetrievalException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
		return returnValue;
	}

	/**
	 * Returns the excluded map of the ElasticItem registered for the filter's current level; an
	 * item must exist for that level.
	 */
	public Map<String, String> getExcludedValues(FilterItem filterItem) {
		String levelUniqueName = this.getCurrentLevelLabel(filterItem);
		ElasticItem elasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);
		return elasticItem.getExcludedItems();
	}

	/**
	 * Accepts only a business-group member expression whose compared value is a DataItem itself;
	 * unlike build, it does not follow references.
	 */
	private DataItem getFilterDataItem(FilterItem filterItem) throws DataRetrievalException
	{
		DataItem dataItem = null;
		Object expression = filterItem.getExpression();
		if (expression instanceof BusinessGroupMemberFilterExpression) {
			BusinessGroupMemberFilterExpression mfe = (BusinessGroupMemberFilterExpression) expression;
			Object obj = mfe.getWhatToCompare();
			if (obj instanceof DataItem) {
				dataItem = (DataItem) obj;
			}
		}
		if (dataItem == null) {
			throw new DataRetrievalException("Filter does not contain a member filter expression");
		}
		return dataItem;
	}
	
	public String getFilterLabel(FilterItem filter) {
		return filter.getLabel();
	}

	/**
	 * Returns the member filter MDX for mfe over coreExpression, followed by a newline and
	 * Descendants of that same MDX, so the pair covers the matched members and everything under
	 * them. An expression that holds prompts goes through the overload that also takes a prompt
	 * list.
	 */
	private List<String> getFilterMemberMDX(MemberFilterExpression mfe,
			String coreExpression) throws GenerationException {
		// get the member filter, using dlls if needed

		List<String> filterStrings = new ArrayList<String>();
		if (mfe.getResources(Prompt.class, 65535).size() > 0) {
			List promptList2 = new ArrayList();
			String memberFilterString = MemberFilter.getMDXExpression(
					this._dataSelection, coreExpression, mfe, promptList2);
			if (!filterStrings.contains(memberFilterString)) {
				filterStrings.add(memberFilterString);
				StringBuilder valueWithAttributes = new StringBuilder();
				valueWithAttributes.append(MDXGenerationUtil.NEWLINE)
						.append("Descendants(")
						.append(memberFilterString)
						.append(")");
				filterStrings.add(valueWithAttributes.toString());
			}
		} else {
			String memberFilterString = MemberFilter.getMDXExpression(
					this._dataSelection, coreExpression, mfe);
			if (!filterStrings.contains(memberFilterString)) {
				filterStrings.add(memberFilterString);
				StringBuilder valueWithAttributes = new StringBuilder();
				valueWithAttributes.append(MDXGenerationUtil.NEWLINE)
						.append("Descendants(")
						.append(memberFilterString)
						.append(")");
				filterStrings.add(valueWithAttributes.toString());
			}
		}
		return filterStrings;
	}

	/**
	 * Returns the group's items as filters in group order; any item that is not a filter throws
	 * ClassCastException.
	 */
	public List<FilterItem> getGroupedFilters(BusinessGroup group) {
		List<FilterItem> returnValue = new ArrayList<FilterItem>();
		List<BusinessModelObject> groupItems = group.getItems();
		for (BusinessModelObject groupItem : groupItems) {
			FilterItem filterItem = (FilterItem) groupItem;
			returnValue.add(filterItem);
		}
		return returnValue;
	}

	/**
	 * Returns the included map of the ElasticItem registered for the filter's current level; an
	 * item must exist for that level.
	 */
	public Map<String, String> getIncludedValues(FilterItem filterItem) {
		Map<String, String> returnValue = null;
		String levelUniqueName = this.getCurrentLevelLabel(filterItem);
		ElasticItem elasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);
		returnValue = elasticItem.getIncludedItems();
		return returnValue;
	}

	/**
	 * Null for a filter that build did not expand, such as one whose data item is not a hierarchy.
	 */
	public List<String> getLevelLabels(FilterItem filter) {
		return this._filterLevelsMap.get(filter);
	}

	/**
	 * Replaces the item's included map with the first element of each result tuple, from unique
	 * name to label, then rebuilds the excluded map against the original list. An empty tuple
	 * array leaves both maps unchanged.
	 */
	private void getOLAPResultsPopulateValueList(TupleInterface[] element,
			String mdx, ElasticItem elasticItem, Map<String, String> originalIncludedItems) throws DataRetrievalException {

		if (element.length > 0) {
			MDXGenerationUtil.applyDebugStatement(
					"MDX generated for get members: " + mdx,
					IQDataServices.class);
			Map<String, String> includedItems = elasticItem.getIncludedItems();
			includedItems.clear();

			try {
				for (int i = 0; i < element.length; i++) {
					TupleElementInterface[] tupleElement = element[i].getElements(0, 1);
					String uniqueName = tupleElement[0].getName();
					String labelName = tupleElement[0].getLabel();
					includedItems.put(uniqueName, labelName);
					if (_logger.isDebugEnabled())
						_logger.debug("Tuple: " + uniqueName + " " + labelName);

				}
			} catch (OLAPException e) {
				_logger.error(mdx);
				throw new DataRetrievalException(e, e.getLocalizedMessage());
			}
			this.processExcludedItems(elasticItem, originalIncludedItems, includedItems);
		}
	}

	/**
	 * Decides whether a member filter really restricts the item: true when it names members, false
	 * when it names none or the whole level. Only the first member expression is checked for a
	 * prompt. With a prompt, a single ALL value or a value count equal to the original member
	 * count gives false; without one, a member count equal to the original count gives false. With
	 * 4 original members, listing 2 gives true and listing 4 gives false.
	 */
	private boolean hasMembersInExpression(MemberFilterExpression mfe,
			ElasticItem elastic) throws GenerationException {
		boolean memberFilterHasValues = false;
		try {
			List<ExpressionInterface> membersExpressions = mfe.getMemberNames();
			if (membersExpressions.size() > 0) {
				ExpressionInterface expression = membersExpressions.get(0);
				memberFilterHasValues = true;

				if (expression instanceof Prompt) {
					PromptValuesInterface promptValues = this._dataSelection.getPromptValues();
					PromptDefinitionInterface promptDefinition = ((Prompt) expression).getPromptDefinition();

					// A missing prompt value is rethrown as GenerationException.
					List pvalue = promptValues.getPromptValueAsList(promptDefinition);
					if (pvalue.size() == 1) {
						Prompt p = (Prompt) expression;
						if (ExpressionUtil.returnsSpecialValuesALL(p,
								_dataSelection)) {
							memberFilterHasValues = false;
						}
					} else if (pvalue.size() == elastic
							.getOriginalIncludedItems().size()) {
						memberFilterHasValues = false;
					}
				} else if (membersExpressions.size() == elastic
						.getOriginalIncludedItems().size()) {
					memberFilterHasValues = false;
				}
			}
		} catch (PromptValueNotFoundException e) {
			throw new GenerationException(e, e.getLocalizedMessage());
		}
		return memberFilterHasValues;
	}

	/**
	 * Rebuilds the excluded map as every original entry whose key is missing from the included
	 * map: originals {a, b, c} with included {b} give excluded {a, c}.
	 */
	private void processExcludedItems(ElasticItem elasticItem,
			Map<String, String> originalElasticItems, Map<String, String> elasticsOriginalItems) {
		Map<String, String> excluded = elasticItem.getExcludedItems();
		excluded.clear();
		List<String> originalItems = new ArrayList<String>(
				originalElasticItems.keySet());
		for (String item : originalItems) {
			if (!elasticsOriginalItems.containsKey(item)) {
				excluded.put(item, originalElasticItems.get(item));
			}
		}
	}

	/**
	 * Refreshes each filter of the group in group order; each pass queries the other hierarchies
	 * again under the clauses set so far.
	 */
	public void refresh(BusinessGroup group) throws DataRetrievalException {
		List<BusinessModelObject> groupItems = group.getItems();
		for (BusinessModelObject groupItem : groupItems) {
			FilterItem filterItem = (FilterItem) groupItem;
			this.refresh(filterItem);
		}
	}

	/**
	 * Brings the session in line with the active filter's selection, then queries again the
	 * current-level members of every other hierarchy's item. The active item is found through its
	 * filter's current level; if there is none, the call throws.
	 */
	public void refresh(FilterItem activeFilter) throws DataRetrievalException {
		try {
			String levelUniqueName = this.getCurrentLevelLabel(activeFilter);
			ElasticItem activeElasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);
			if(activeElasticItem == null){
				throw new DataRetrievalException("No elastic item found for this level name"+levelUniqueName);
			}
			this.restrictQueryForActiveFilter(activeElasticItem, activeFilter);
			String keyForDLL = activeElasticItem.getDimensionName() + activeElasticItem.getHierarchyName();
			String definitionOfDLL = this._isessionFilterAdds.get(keyForDLL);
			
			// No stored ADD means the filter selected nothing or everything, so its hierarchy is
			// left with no refresh clause after the removes above.
			if(definitionOfDLL!=null){
				this.applyFilterToISession(definitionOfDLL);
			}
						
			List<ElasticItem> effectedElasticItems = new ArrayList<ElasticItem>();
			// Picks the items of other hierarchies that sit on their filter's current level, which
			// are the items those filters show now.
			for (ElasticItem effectedElasticItem : this._elasticItems) {
				String levelUname = this.getCurrentLevelLabel(effectedElasticItem.getThisFilter());
				if (!effectedElasticItem.getHierarchyName().equals(activeElasticItem.getHierarchyName())){
					if(effectedElasticItem.getLevel().equals(levelUname)){
						effectedElasticItems.add(effectedElasticItem);
					}
				}
			}
			for (ElasticItem effectedElasticItem : effectedElasticItems) {
				DataItem elasticDataItem = effectedElasticItem.getFilterDataItem();
				Map<String, String> originalItemsMinusIncludedKey = effectedElasticItem.getOriginalIncludedItems();
				ExpressionInterface expression = elasticDataItem.getExpression();
				if (expression instanceof Hierarchy) {

					String memberName = this.getCurrentLevelLabel(effectedElasticItem.getThisFilter());
					String coreExpression = memberName + ".members";
					FilterItem effectedFilterItem = effectedElasticItem.getThisFilter();
					// The affected filter's expression must be a member filter; otherwise this
					// cast fails.
					MemberFilterExpression mfe = (MemberFilterExpression) effectedFilterItem.getExpression();
					boolean hasMembers = this.hasMembersInExpression(mfe, effectedElasticItem);

					String keySelected = effectedElasticItem.getDimensionName()
							+ effectedElasticItem.getHierarchyName()
							+ effectedElasticItem.getLevel();
					List<String> selectedItems = this._selectedItems
							.get(keySelected);
					// When the filter restricts its members, its selection list is rebuilt from
					// the member expressions: a plain value adds its MDX value, and a prompt with
					// one value adds that value or, for ALL, every original member name; a prompt
					// with several values adds nothing.
					if (hasMembers) {

						if (selectedItems != null) {
							selectedItems.clear();
						} else {
							selectedItems = new ArrayList<String>();
						}
						List<ExpressionInterface> expressionValues = mfe
								.getMemberNames();
						for (Object expressionValue : expressionValues) {
							if (expressionValue instanceof ExpressionInterface) {
								String valueString = MDXGenerationUtil
										.getExpressionValue(
												(ExpressionInterface) expressionValue,
												this._dataSelection);
								if (expressionValue instanceof Prompt) {
									PromptValuesInterface promptValues = this._dataSelection
											.getPromptValues();
									PromptDefinitionInterface promptDefinition = ((Prompt) expressionValue)
											.getPromptDefinition();
									List<Prompt> pvalue;
									try {
										pvalue = promptValues
												.getPromptValueAsList(promptDefinition);
									} catch (PromptValueNotFoundException e) {
										throw new GenerationException(e, e.getLocalizedMessage());
									}
									if (pvalue.size() == 1) {
										Object object = pvalue.get(0);
										if (object.equals(SpecialValues.ALL)) {
											selectedItems.addAll(effectedElasticItem.getOriginalIncludedItems().values());
										} else {
											selectedItems.add((String) object);
										}
									}
								} else {
									selectedItems.add(valueString);
								}
							}
						}
						this._selectedItems.put(keySelected, selectedItems);
					}

					// A restricting filter wraps the level's members in its member filter;
					// otherwise the query asks for the whole current level.
					String memberFilterString = hasMembers ? MemberFilter.getMDXExpression(
							this._dataSelection, coreExpression, mfe) : coreExpression;
					String mdx = MDXGenerationUtil.buildMemberQuery(
							memberFilterString, this._cubeName, memberName, false);
					this.runQueryGetMembers(mdx, effectedElasticItem, originalItemsMinusIncludedKey, hasMembers);
					if (_logger.isDebugEnabled())
						_logger.debug(mdx);
				}
			}

		} catch (GenerationException e) {
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Show the filter definitions currently added to the ISession.
	 * */
	public String getActiveFilterString() {
		// One line per stored ADD clause, in insertion order.
		StringBuilder builder = new StringBuilder();
		List values = new ArrayList(_isessionFilterAdds.values());
		for (Object value : values) {
			builder.append("ISession: " + value.toString() + MDXGenerationUtil.NEWLINE); 
		}
		return builder.toString();
	}
	
	/**
	 * Show the active OLAP filter selection for the current level of the filter.
	 * @param filter The filter item whose selection is shown
	 * */
	public String getActiveFilterSelection(FilterItem filter) {
		StringBuilder builder = new StringBuilder();
		// An elastic item and a selection list must exist for the filter's current level.
		String levelUniqueName = this.getCurrentLevelLabel(filter);
		ElasticItem elasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);

	    String selKey = elasticItem.getDimensionName()+elasticItem.getHierarchyName()+levelUniqueName;
		List<String> values = this._selectedItems.get(selKey); 
		for (String value : values) {
			builder.append("Elastic: " + levelUniqueName + ":" + value.toString() + MDXGenerationUtil.NEWLINE); 
		}
		return builder.toString();
	}
	

	/**
	 * Clears the level, item and clause maps, then disposes and builds again; the pre-filter
	 * clause maps are not cleared here, and build overwrites the keys it computes again.
	 */
	public void reset() throws DataRetrievalException {
		this._dataItemsByLevel.clear();
		this._elasticItemCurrentLevelMap.clear();
		this._elasticItems.clear();
		this._filterCurrentLevelMap.clear();
		this._filterLevelsMap.clear();
		this._isessionFilterAdds.clear();
		this._isessionFilterRemoves.clear();
		this._levelMap.clear();
		this._preDrilledItems.clear();
		this._selectedItems.clear();
		this.dispose();
		this.build(); // dispose closed the isession, so build creates a new one
	}

	/**
	 * Lifts the hierarchy's previous clauses from the session, then builds and stores, without
	 * sending, a new ADD and REMOVE pair from the active filter's members. The previous refresh
	 * clause is sent as a REMOVE and dropped, while the pre-filter REMOVE is sent every time and
	 * kept. Only business-group member filters are accepted; any other kind throws.
	 */
	private void restrictQueryForActiveFilter(ElasticItem elastic, FilterItem filterItem) throws GenerationException {
		List<String> filterStrings = null;
		StringBuilder filterClause = new StringBuilder();
		String keyForDDL = elastic.getDimensionName() + elastic.getHierarchyName();
		
		if(this._isessionFilterRemoves.containsKey(keyForDDL)){
			String previousRemoveString = this._isessionFilterRemoves.get(keyForDDL);
			this.applyFilterToISession(previousRemoveString);
			this._isessionFilterRemoves.remove(keyForDDL);
			this._isessionFilterAdds.remove(keyForDDL);
		}
		
		if(this._preFilterRemoves.containsKey(keyForDDL)){
			String previousRemoveString = this._preFilterRemoves.get(keyForDDL);
			this.applyFilterToISession(previousRemoveString);
		}
		
		ExpressionInterface filterExpression = elastic.getThisFilter().getExpression();
		if(filterExpression instanceof BusinessGroupMemberFilterExpression){
			boolean memberFilterHasValues = false;
			BusinessGroupMemberFilterExpression mfe = (BusinessGroupMemberFilterExpression) filterExpression;
			memberFilterHasValues = this.hasMembersInExpression(mfe, elastic);
			// A filter that names nothing or the whole level stores no clause, so refresh sends
			// nothing for this hierarchy.
			if (memberFilterHasValues) {

				String memberName = this
						.getCurrentLevelLabel(elastic.getThisFilter());
				// The core query covers the members of the filter's current level, named by its
				// unique name.
				String exprText = memberName + ".members";
				String coreExpression = MDXGenerationUtil
						.buildMemberQuery(exprText, _cubeName, memberName, false);
				filterStrings = this.getFilterMemberMDX(mfe,
						coreExpression);
			}
			if (filterStrings != null) {
				Filter hierarchyFilter = new Filter();
				hierarchyFilter.setCubeName(_cubeName);
				hierarchyFilter.setDimensionName(elastic.getDimensionName());
				hierarchyFilter.setHierarchyName(elastic.getHierarchyName());
				HierarchyInterface hierarchy = null;
				String hierarachyUniqueName = null;
				try {
					hierarchy = this._metadataInterface
							.getHierarchy(hierarchyFilter);
					hierarachyUniqueName = hierarchy.getUniqueName();
				} catch (OLAPException e) {
					throw new GenerationException(e,
							e.getLocalizedMessage());

				}
				// The clause needs the hierarchy's unique name, so a missing name fails here.
				if (hierarachyUniqueName == null) {
					throw new GenerationException(getMessageFormatter("OLAPDataProviderImplNoHierName.txt"));
				}
				if (filterStrings.size() > 0) {
					filterClause.delete(0, filterClause.length());
					filterClause.append("FILTERED_TOTAL ADD ")
							.append(MDXGenerationUtil.NEWLINE)
							.append(this._cubeName).append(" ")
							.append(hierarachyUniqueName).append(" '{");

					// Same joining rule as the starting-point clause: the entries m and
					// Descendants(m) give a set holding m, a comma, a newline and Descendants(m).
					int ct = 1;
					for (String filterStr : filterStrings) {
						filterClause.append(filterStr);
						if (ct < filterStrings.size()) {
							filterClause.append(", ");
						}
						ct++;
					}
					filterClause.append("}'");
					this._isessionFilterAdds.put(keyForDDL,
							filterClause.toString());
					StringBuilder removeClause = new StringBuilder();
					removeClause.delete(0, removeClause.length());
					removeClause.append("FILTERED_TOTAL REMOVE ")
							.append(MDXGenerationUtil.NEWLINE)
							.append(this._cubeName).append(" ")
							.append(hierarachyUniqueName);
					this._isessionFilterRemoves.put(keyForDDL,
							removeClause.toString());

				}
			}
		}
		else{
			throw new GenerationException(getMessageFormatter("OLAPDataProviderImplOnlyBusinessGroupGroup.txt"));
		}
	}

	/**
	 * Runs mdx on the session and updates the item's included and excluded maps from the result;
	 * the data set is closed in the finally block, where close failures are only logged.
	 */
	private void runQueryGetMembers(String mdx, ElasticItem elasticItem,
			Map<String, String> originalElasticItemList, boolean hasMembers) throws DataRetrievalException {
		
		OLAPDataSet olapDataSet = null;
		ResultSetMetadataInterface resultSetMeta = null;
		TupleInterface[] element = null;
		String[] cells = null;
		try {
			olapDataSet = new OLAPDataSet(this._isession, mdx, 1);
			cells = olapDataSet.getFormattedCells(0L, -1L);
			
			// When there are cells, the included members come from the result tuples, and a
			// missing result metadata object is an error.
			if (cells.length > 0) {
				resultSetMeta = olapDataSet.getResultSetMetadata();

				if(resultSetMeta == null){
				    _logger.error(mdx);
				    throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt"));						
				}
				element = resultSetMeta.getTuples(0, 0, -1);
				this.getOLAPResultsPopulateValueList(element, mdx, elasticItem,	originalElasticItemList);
			} else {
				// Empty result: included keeps only the selected unique names found in the
				// original map, and excluded becomes every other original member. Originals {a, b,
				// c} with selection [b] give included {b} and excluded {a, c}; without a
				// restricting filter, included is empty and all originals are excluded.
				elasticItem.getIncludedItems().clear();

				Map<String, String> originalItems = elasticItem.getOriginalIncludedItems();

				// Same key of dimension, hierarchy and current level that refresh used when it
				// rebuilt this item's selection.
				String selKey = elasticItem.getDimensionName()
						+ elasticItem.getHierarchyName()
						+ this.getCurrentLevelLabel(elasticItem.getThisFilter());
				
				List<String> selectedItems = this._selectedItems.get(selKey); 
				
				if (hasMembers) {
					for (String selectedItem : selectedItems) {
						if (originalItems.containsKey(selectedItem)) {
							elasticItem.getIncludedItems().put(selectedItem, originalItems.get(selectedItem));
						}
					}
				}
				
				Map<String, String> excluded = elasticItem.getExcludedItems();
				// excluded is not cleared first; putAll adds every original entry, and the
				// selected ones are taken out below.
				excluded.putAll(originalItems);
				
				if (hasMembers) {
					for (String selectedItem : selectedItems) {
						if (originalItems.containsKey(selectedItem)) {
							excluded.remove(selectedItem);
						}
					}
				}
			}
			
		} catch (OLAPException e) {
			_logger.error(mdx);
			throw new DataRetrievalException(e, e.getLocalizedMessage());
		} finally {
			if (olapDataSet != null) {
				try {
					olapDataSet.close();
				} catch (OLAPException e) {
					_logger.error(e.getLocalizedMessage());
					if(_logger.isDebugEnabled())
						_logger.debug("Error while closing the OlapDataSet, just continue: "+e.getLocalizedMessage());
				}
			}
			if(resultSetMeta != null){
				resultSetMeta = null;
			}
		}
	}

	/**
	 * Stores level as the current level under the filter's data item, replacing any earlier value;
	 * a filter without a business-group member expression over a data item is logged and ignored.
	 */
	public void setCurrentLevel(FilterItem filterItem, String level) {
		try {
			DataItem dataItem = this.getFilterDataItem(filterItem);
			this._dataItemsByLevel.put(dataItem, level);
		}
		catch (DataRetrievalException e) {
			_logger.error(e.getLocalizedMessage(), e);
		}
	}
}
