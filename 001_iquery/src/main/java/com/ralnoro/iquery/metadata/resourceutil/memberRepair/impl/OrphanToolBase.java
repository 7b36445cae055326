package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.FilterType;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.NavigationFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Super Class to Repair OLAP Member Orphans
 */
public abstract class OrphanToolBase implements OrphanToolGenericInterface {

	/**
	 * Returns a Resource Bundle String
	 * 
	 * @param messResource
	 *            resource key
	 * @return the string resource
	 */
	protected static String getMessage(String messResource) {
		return IQDataServicesResourceBundle.getStringResource(messResource);
	}

	/**
	 * @see #setBatchModeOn(boolean)
	 */
	private boolean _batchOn = false;

	/**
	 * Data source cube
	 */
	private DataSourceCube _cube = null;

	/**
	 * Folder where some of those new files would live
	 */
	private FolderInterface _folderInterface = null;

	/**
	 * If the analyze has been run or not run make sure by the facade
	 */
	private boolean _hasBeenAnzlyzed = false;

	/**
	 * Whether the repair is for a map or not
	 */
	private boolean _isRepairForMap = false;

	/**
	 * The hashtable of the ones that are orphans Where stored. Each of them has
	 * information of both of them...
	 */
	protected IdentityHashMap _orphanedElementKeys = new IdentityHashMap();

	/**
	 * Keeps the information map
	 */
	protected BusinessModel _toRepairObject = null;

	/**
	 * Logger of OrphanToolBase
	 */
	private static final Logger _logger = Logger.getLogger(OrphanToolBase.class);

	/**
	 * Default constructor
	 */
	OrphanToolBase() {
		super();
	}

	/**
	 * Adds a new instance of an Orphan
	 * 
	 * @param activeObject
	 *            Hash Key from ExpressionInterface to FilterItem
	 * @param bizObject
	 *            Business object that contains the wrong component expression
	 *            string, BusinessItem or BusinessModel
	 * @param value
	 *            MDX value where the error happens
	 * @param bizItemId
	 *            Business Item Id
	 * @param filterType
	 *            Where the culprit lives, if member filter from parent or if
	 *            member filter from child
	 * @throws IQueryServicesException
	 */
	protected void addRepairElement(Object activeObject, Object bizObject, String value, String bizItemId,
			FilterType filterType) throws IQueryServicesException {

		// If not included before
		if (!_orphanedElementKeys.containsKey(activeObject)) {
			// The first sighting of a key builds one repair element that captures the current
			// folder and model. Later sightings of the same key only append member values, so one
			// step or filter maps to one element however many of its members fail.
			OLAPMemberRepairElement securityRepair = new OLAPMemberRepairElement(filterType, bizItemId, value,
					bizObject, this, _folderInterface, _toRepairObject);
			// Keys are compared by identity, not equals(). Two equal but distinct step objects
			// therefore get separate repair elements.
			_orphanedElementKeys.put(activeObject, securityRepair);
		}
		// Add another instance to the repair for those members that are in the
		// step...
		else {
			// Double Checking
			if (!_orphanedElementKeys.containsKey(activeObject)) {
				throw new IQueryServicesException(IQDataServicesResourceBundle.getMessageFormatter(
						"MemberRepairAnalyzerCorruptKey.fmt.txt", new Object[]{bizItemId}));
			}
			OLAPMemberRepairElement securityRepair = (OLAPMemberRepairElement) _orphanedElementKeys.get(activeObject);
			securityRepair.addMemberInfo(value);
		}
		return;
	}

	/**
	 * anylyze the Steps: members
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws IQueryServicesException
	 * @throws MetadataException
	 */
	private void analyzeMemberStep(DataItem dataItem, DataItemMemberFilter activeObject)
			throws IQueryServicesException, MetadataException {
		// Get MDX String per Member
		Iterator iterMem = activeObject.getMemberNames().iterator();
		OLAPDataSet olapDataSet;
		while (iterMem.hasNext()) {
			Object object = iterMem.next();
			// Each member name is queried on its own. Every failing name is appended to the single
			// repair element keyed by this step.
			String memberValue = this.getMemberValue(dataItem, object);
			String query = this.buildMDXSetPhrase(memberValue);
			olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					// The step itself is the map key, so all failures within the step go into one
					// element.
					this.addRepairElement(activeObject, dataItem, memberValue, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}

		} // While MemberNames
	}

	/**
	 * Analyse the Steps: Navigation
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseNavigationStep(DataItem dataItem, DataItemNavigationFilter activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {

		String navName = activeObject.getNavigationName();
		// A null or empty navigation name means there is nothing to validate, so no query is run.
		if (null != navName && navName.length() > 0) {
			// Get Expression
			String memberValue = this.getMemberValueInNavigationStep(dataItem, activeObject);
			String query = this.buildMDXSetPhrase(memberValue);
			OLAPDataSet olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					this.addRepairElement(activeObject, dataItem, navName, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}// Finally
		}// If NavName
		return;
	}

	/**
	 * DataItemTimeFirstLastPeriodsFilter
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseFirstLastTimeStep(DataItem dataItem, DataItemTimeFirstLastPeriodsFilter activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Get the values
		ExpressionInterface level = activeObject.getLevel();
		// Prompt levels are resolved only at run time, so they cannot be checked here and are
		// skipped.
		if (!(level instanceof Prompt)) {
			String expression = TimeFirstLastPeriodsFilter.getMDXExpression(activeObject, null);
			String query = this.buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					String expressionValue = this.getMemberValueInStep(activeObject, level);
					this.addRepairElement(activeObject, dataItem, expressionValue, dataItem.getID(),
							FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}
		}// instance of Prompt
	}

	/**
	 * DataItemTimeNParallelPeriodsFilter
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseParellelTimeStep(DataItem dataItem, DataItemTimeNParallelPeriodsFilter activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Get the values
		ExpressionInterface member = activeObject.getMember();
		ExpressionInterface level = activeObject.getLevel();

		// The step is skipped only when both parts are prompts. When one is a prompt, only the
		// other part is recorded on failure.
		boolean ignore = (member instanceof Prompt && level instanceof Prompt);
		if (!ignore) {

			String expression = TimeNParallelPeriodsFilter.getMDXExpression(activeObject, null);
			String query = this.buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					if (!(member instanceof Prompt)) {
						String memberValue = this.getMemberValueInStep(activeObject, member);
						this.addRepairElement(activeObject, dataItem, memberValue, dataItem.getID(),
								FilterType.CHILD_FILTER);
					}
					if (!(level instanceof Prompt)) {
						String expressionValue = this.getMemberValueInStep(activeObject, level);
						this.addRepairElement(activeObject, dataItem, expressionValue, dataItem.getID(),
								FilterType.CHILD_FILTER);
					}
				}// Olap DataSet null
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}// Finally

		}// If not a prompt
	}

	/**
	 * DataItemTimeNPeriodsFilter
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analysePeriodTimeStep(DataItem dataItem, DataItemTimeNPeriodsFilter activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {

		ExpressionInterface member = activeObject.getMember();
		if (!(member instanceof Prompt)) {

			String expression = TimeNPeriodsFilter.getMDXExpression(activeObject, null);
			String query = this.buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					String memberValue = this.getMemberValueInStep(activeObject, member);
					this.addRepairElement(activeObject, dataItem, memberValue, dataItem.getID(),
							FilterType.CHILD_FILTER);
				}

			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}// Finally

		}

	}

	/**
	 * DataItemTimeRangeFilter
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseTimeRangeStep(DataItem dataItem, DataItemTimeRangeFilter activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {

		// Get the values
		ExpressionInterface endMember = activeObject.getEndMember();
		ExpressionInterface startMember = activeObject.getStartMember();
		ExpressionInterface level = activeObject.getLevelName();

		// The step is skipped only when the end, start and level are all prompts. On failure,
		// every part that is not a prompt is recorded, because the query cannot tell which part
		// failed.
		boolean ignore = (endMember instanceof Prompt && startMember instanceof Prompt && level instanceof Prompt);

		if (!ignore) {
			// Execute
			String expression = TimeRangeFilter.getMDXExpression(activeObject, null);
			String query = this.buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				// Execute Set Phrase
				olapDataSet = this.executeQuery(query);
				if (olapDataSet == null) {
					String filterId = dataItem.getID();
					FilterType action = FilterType.CHILD_FILTER;

					if (!(endMember instanceof Prompt)) {
						String memberValue = this.getMemberValueInStep(activeObject, endMember);
						this.addRepairElement(activeObject, dataItem, memberValue, filterId, action);
					}
					if (!(startMember instanceof Prompt)) {
						String memberValue = this.getMemberValueInStep(activeObject, startMember);
						this.addRepairElement(activeObject, dataItem, memberValue, filterId, action);
					}
					if (!(level instanceof Prompt)) {
						String memberValue = this.getMemberValueInStep(activeObject, level);
						this.addRepairElement(activeObject, dataItem, memberValue, filterId, action);
					}
				}// Olap Data set Null
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}// Finally

		}// IF not a Prompt

		return;
	}

	/**
	 * Anylyze the Data Item: Customized Data Item or Expression TimeMeasure
	 * Though it belongs to the Steps object, there is a problem with a
	 * hierarchical link in the jardesigner
	 * 
	 * @param dataItem
	 * @param activeObject
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	protected void analyseCustomizedDataItem(DataItem dataItem, OLAPResourceAwareStringExpression activeObject)
			throws GenerationException, MetadataException, IQueryServicesException {
		OLAPDataSet olapDataSet = null;
		try {
			// Get Expression
			String memberValue = this.getMemberValueInCustomizedDataItem(dataItem, activeObject);
			// Get the structure
			StructureOfDataItem structure = dataItem.getStructure();
			// If it's a measure the set phrase has to be different
			// Select { {getMeasureNames()} } on columns
			String setValue = null;
			// Measure expressions cannot be selected as a set, so they are wrapped as a calculated
			// member instead. For example "[Gender].[1]" becomes "With Member
			// [Measures].[BIQTempMem] as '[Gender].[1]'  Select {[Measures].[BIQTempMem]} on columns
			// From [cube]".
			if (!structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				setValue = this.buildMDXSetPhrase(memberValue);
			} else {
				setValue = this.buildMDXMemberPhrase(memberValue);
			}

			olapDataSet = this.executeQuery(setValue);
			if (olapDataSet == null) {
				this.addRepairElement(activeObject, dataItem, memberValue, dataItem.getID(), FilterType.CUSTOMIZED_ITEM);
			}
		} finally {
			if (olapDataSet != null) {
				this.releaseOLAPResource(olapDataSet);
			}
		}
		return;
	}

	/**
	 * Anylyze the Data Item: Customized Data Item or Expression TimeMeasure
	 * Though it belongs to the Steps object, there is a problem with a
	 * hierarchical link in the jardesigner
	 * 
	 * @param dataItem
	 * @param timeExpressionMeasure
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	protected void analyseTimeMeasure(DataItem dataItem, TimeExpressionMeasure timeExpressionMeasure)
			throws MetadataException, IQueryServicesException {
		// A time measure with no period has nothing to validate.
		if (timeExpressionMeasure.getPeriod() != null) {
			// Get Expression
			String memberValue = this.getMemberValueInTimeMeasureExpression(dataItem, timeExpressionMeasure);
			OLAPDataSet olapDataSet = null;
			try {
				// If it's a measure the set phrase has to be different
				// Select { {getMeasureNames()} } on columns
				String setValue = this.buildMDXMemberPhrase(memberValue);
				olapDataSet = this.executeQuery(setValue);
				if (olapDataSet == null) {
					this.addRepairElement(timeExpressionMeasure, dataItem, memberValue, dataItem.getID(),
							FilterType.CUSTOMIZED_ITEM);
				}
			} finally {
				if (olapDataSet != null) {
					this.releaseOLAPResource(olapDataSet);
				}
			}
		}// If null

		return;
	}

	/**
	 * MemberFilterExpression
	 * 
	 * @param filterItem
	 * @param memFil
	 * @throws IQueryServicesException
	 * @throws MetadataException
	 */
	private void analyseMemberFilterExpression(FilterItem filterItem, MemberFilterExpression memFil)
			throws IQueryServicesException, MetadataException {
		Object whatToCompare = memFil.getWhatToCompare();
		// Only filters that compare against a data item are analysed; filters with other targets
		// are ignored.
		if (whatToCompare instanceof DataItem) {
			// The boolean argument to getMemberNames changes which names are returned. Its exact
			// effect is not shown here.
			List memberNames = memFil.getMemberNames(true);
			Iterator iter2 = memberNames.iterator();

			while (iter2.hasNext()) {
				Object object = iter2.next();
				String memberValue = this.getMemberValueInFilter(filterItem, object);
				String setValue = this.buildMDXSetPhrase(memberValue);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = this.executeQuery(setValue);
					if (olapDataSet == null) {
						this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
								FilterType.PARENT_FILTER);
					}
				} finally {
					if (olapDataSet != null) {
						this.releaseOLAPResource(olapDataSet);
					}
				}
			}// while names
		}// If identifies a data item
		return;
	}

	/**
	 * TimeFilterFirstLastPeriodsExpression
	 * 
	 * @param filterItem
	 * @param timFil
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseFirstLastTimeExpression(FilterItem filterItem, TimeFilterFirstLastPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			// Get the values
			ExpressionInterface level = timFil.getLevel();
			if (!(level instanceof Prompt)) {
				// Ready to execute query
				String expression = TimeFirstLastPeriodsFilter.getMDXExpression(timFil, null);
				String setValue = this.buildMDXSetPhrase(expression);
				// The member value is computed before the query runs. An empty value throws even
				// when the query would have succeeded.
				String memberValue = this.getMemberValueInFilterExpression(filterItem, level);
				OLAPDataSet olapDataSet = null;
				try {
					// Execute the query
					olapDataSet = this.executeQuery(setValue);
					if (olapDataSet == null) {
						this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
								FilterType.PARENT_FILTER);
					}// OLAPDataSet is null
				} finally {
					if (olapDataSet != null) {
						this.releaseOLAPResource(olapDataSet);
					}
				}// Finally
			}// Not a Prompt Obj

		}
		return;
	}

	/**
	 * DataItemTimeNParallelPeriodsFilter
	 * 
	 * @param filterItem
	 * @param timFil
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseParellelTimeExpression(FilterItem filterItem, TimeFilterNParallelPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			// Get the values
			ExpressionInterface date = timFil.getDate();
			ExpressionInterface level = timFil.getLevel();

			boolean ignore = (date instanceof Prompt && level instanceof Prompt);

			if (!ignore) {
				// Ready to execute query
				String expression = TimeNParallelPeriodsFilter.getMDXExpression(timFil, null);
				String setValue = this.buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					// Execute the query
					olapDataSet = this.executeQuery(setValue);
					if (olapDataSet == null) {
						if (!(date instanceof Prompt)) {
							String memberValue = this.getMemberValueInFilterExpression(filterItem, date);
							this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
									FilterType.PARENT_FILTER);
						}
						if (!(level instanceof Prompt)) {
							String memberValue = this.getMemberValueInFilterExpression(filterItem, level);
							this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
									FilterType.PARENT_FILTER);
						}
					}// OLAPDataSet is null
				} finally {
					if (olapDataSet != null) {
						this.releaseOLAPResource(olapDataSet);
					}
				}// Finally
			}// Not a Prompt Obj

		}// Data Item
		return;
	}

	/**
	 * DataItemTimeNPeriodsFilter
	 * 
	 * @param filterItem
	 * @param timFil
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analysePeriodTimeExpression(FilterItem filterItem, TimeFilterNPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			// Get the values
			ExpressionInterface date = timFil.getDate();
			if (!(date instanceof Prompt)) {
				// Ready to execute query
				String expression = TimeNPeriodsFilter.getMDXExpression(timFil, null);
				String setValue = this.buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					// Execute the query
					olapDataSet = this.executeQuery(setValue);
					if (olapDataSet == null) {
						String memberValue = this.getMemberValueInFilterExpression(filterItem, date);
						this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
								FilterType.PARENT_FILTER);
					}// OLAPDataSet is null
				} finally {
					if (olapDataSet != null) {
						this.releaseOLAPResource(olapDataSet);
					}
				}// Finally
			}// Not a Prompt Obj

		}// Data Item
		return;
	}

	/**
	 * DataItemTimeRangeFilter
	 * 
	 * @param filterItem
	 * @param timFil
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	private void analyseTimeRangeExpression(FilterItem filterItem, TimeRangeFilterExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			// Get the values
			ExpressionInterface endMember = timFil.getEndMember();
			ExpressionInterface startMember = timFil.getStartMember();
			ExpressionInterface level = timFil.getLevelName();

			boolean ignore = (endMember instanceof Prompt && startMember instanceof Prompt && level instanceof Prompt);

			if (!ignore) {
				// Ready to execute query
				String expression = TimeRangeFilter.getMDXExpression(timFil, null);
				String setValue = this.buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					// Execute the query
					olapDataSet = this.executeQuery(setValue);
					if (olapDataSet == null) {
						if (!(endMember instanceof Prompt)) {
							String memberValue = this.getMemberValueInFilterExpression(filterItem, endMember);
							this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
									FilterType.PARENT_FILTER);
						}
						if (!(startMember instanceof Prompt)) {
							String memberValue = this.getMemberValueInFilterExpression(filterItem, startMember);
							this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
									FilterType.PARENT_FILTER);
						}
						if (!(level instanceof Prompt)) {
							String memberValue = this.getMemberValueInFilterExpression(filterItem, level);
							this.addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(),
									FilterType.PARENT_FILTER);
						}
					}// OLAPDataSet is null
				} finally {
					if (olapDataSet != null) {
						this.releaseOLAPResource(olapDataSet);
					}
				}// Finally
			}// Not a Prompt Obj

		}// Data Item
		return;
	}

	/**
	 * Analyzes the olap businessModel
	 * 
	 * @param businessModel
	 * @throws IQueryServicesException
	 */
	public void analyze(BusinessModel businessModel) throws IQueryServicesException {
		// Only OLAP structures are accepted. The check runs before any state is set, so a rejected
		// model leaves the previous analysis intact.
		if (!businessModel.getStructure().isOLAP()) {
			throw new IQueryServicesException(getMessage("MemberRepairAnalyzerOnlyOLAPNow.txt"));
		}
		// The analysed flag and target model are set before the cube lookup and analysis run. A
		// failure partway through still leaves them set, along with any orphans recorded so far.
		_hasBeenAnzlyzed = true;
		_toRepairObject = businessModel;

		// The cube must be set before analyzeOLAP, because both MDX phrase builders read its name.
		_cube = OLAPConnectionInfoUtil.getCube(businessModel);
		try {
			analyzeOLAP(businessModel);
		} catch (RemoteException e) {
			throw new IQueryServicesException(e.getLocalizedMessage(), e);
		} catch (OLAPException e) {
			throw new IQueryServicesException(e.getLocalizedMessage(), e);
		}

		return;
	}

	/**
	 * Analize an OLAP businessModel
	 * 
	 * @param businessModel
	 * @throws IQueryServicesException
	 * @throws RemoteException
	 * @throws OLAPException
	 */
	private void analyzeOLAP(BusinessModel businessModel) throws IQueryServicesException, RemoteException,
			OLAPException {
		// The business items are checked first, then data item steps, then data item sorts, then
		// model sort criteria. All of them add to the same orphan map.
		List<BusinessItem> businessObjects = businessModel.getObjects(0, BusinessItem.class);

		Iterator<BusinessItem> iter = businessObjects.iterator();
		while (iter.hasNext()) {
			// Checking the whole business information map
			Object objInIter = iter.next();

			if (objInIter instanceof DataItem) {
				this.checkMemberDataItems((DataItem) objInIter);
			} else if (objInIter instanceof FilterItem) {
				this.checkMemberFilters((FilterItem) objInIter);
			}

		}// While Business Items

		// Extra Information on the Information Map
		// Analyze Step Objects
		analyzeSteps(businessModel);

		// Extra Information on the Information Map
		// Analyze Sort Criteria in Data Items
		analyzeDataItemSorts(businessModel);

		// Extra Details for DataSelection and Query Objects
		analyzeSort(businessModel);

		return;

	}

	/**
	 * 
	 * Analyze Sort Criteria
	 * 
	 * @param businessModel
	 * @throws IQueryServicesException
	 */
	private void analyzeSort(BusinessModel businessModel) throws IQueryServicesException {
		if (businessModel instanceof DataSelection) {
			DataSelection dataSelection = (DataSelection) businessModel;
			// Sort criteria may hold nested lists or String arrays. Only String entries in them
			// are validated.
			Role[] roles = new Role[]{Role.ROW, Role.COLUMN};
			for (int i = 0; i < roles.length; i++) {
				Role role = roles[i];
				List sortCriteria = dataSelection.getSortCriteria(role);
				for (int count = 0; count < sortCriteria.size(); count++) {
					Object obj = sortCriteria.get(count);
					if (obj instanceof List) {
						List listObj = (List) obj;
						for (int xx = 0; xx < listObj.size(); xx++) {
							Object objectInList = listObj.get(xx);
							if (objectInList instanceof String) {
								String memberValue = this.getMemberValue((String) objectInList);
								OLAPDataSet olapDataSet = null;
								try {
									// The sort entry is executed as the query text itself, without
									// a set phrase around it.
									olapDataSet = this.executeQuery(memberValue);
									if (olapDataSet == null) {
										// The model is both the key and the business object, so
										// all sort failures collect in one element.
										this.addRepairElement(businessModel, businessModel, memberValue,
												businessModel.getID(), FilterType.SORT_ITEM);
									}
								} finally {
									if (olapDataSet != null) {
										this.releaseOLAPResource(olapDataSet);
									}
								}
							}// Instance of a String
						}// Iterating
					}// List
					if (obj instanceof String[]) {
						for (int x = 0; x < ((String[]) obj).length; x++) {
							Object ob = ((String[]) obj)[x];
							if (ob instanceof String) {
								// This is going to do an OLAP Special validation
								String memberValue = this.getMemberValue((String) ob);
								OLAPDataSet olapDataSet = null;
								try {
									olapDataSet = this.executeQuery(memberValue);
									if (olapDataSet == null) {
										this.addRepairElement(businessModel, businessModel, memberValue,
												businessModel.getID(), FilterType.SORT_ITEM);
									}
								} finally {
									if (olapDataSet != null) {
										this.releaseOLAPResource(olapDataSet);
									}
								}
							}// Instance of a String
						}// Iterating
					}// String[]

				}// For the total size of roles
			}// For number of Roles
		}// Data Selection
		return;
	}

	/**
	 * Analize the steps in a Data structure
	 * 
	 * @param businessModel
	 * @throws IQueryServicesException
	 */
	protected void analyzeSteps(BusinessModel businessModel) throws IQueryServicesException {
		// Get Data Items Only
		List<DataItem> dataItems = businessModel.getObjects(65535, DataItem.class);

		Iterator<DataItem> dataItemsIterator = dataItems.iterator();
		while (dataItemsIterator.hasNext()) {
			DataItem dataItem = dataItemsIterator.next();
			// Get all the steps
			if (!dataItem.isUnresolved()) {
				Iterator steps = dataItem.getSteps().iterator();
				while (steps.hasNext()) {
					StepInterface step = (StepInterface) steps.next();
					// DataItemMemberFilter
					if (step instanceof DataItemMemberFilter) {
						DataItemMemberFilter activeObject = (DataItemMemberFilter) step;
						this.analyzeMemberStep(dataItem, activeObject);
					} else if (step instanceof DataItemNavigationFilter) {
						DataItemNavigationFilter activeObject = (DataItemNavigationFilter) step;
						this.analyseNavigationStep(dataItem, activeObject);
					} else if (step instanceof DataItemTimeRangeFilter) {
						DataItemTimeRangeFilter activeObject = (DataItemTimeRangeFilter) step;
						this.analyseTimeRangeStep(dataItem, activeObject);
					} else if (step instanceof DataItemTimeNPeriodsFilter) {
						DataItemTimeNPeriodsFilter activeObject = (DataItemTimeNPeriodsFilter) step;
						this.analysePeriodTimeStep(dataItem, activeObject);
					} else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
						DataItemTimeNParallelPeriodsFilter activeObject = (DataItemTimeNParallelPeriodsFilter) step;
						this.analyseParellelTimeStep(dataItem, activeObject);
					} else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
						DataItemTimeFirstLastPeriodsFilter activeObject = (DataItemTimeFirstLastPeriodsFilter) step;
						this.analyseFirstLastTimeStep(dataItem, activeObject);
					}
				}
			} // If it's not unresolved or inconsistent
		}

		return;
	}

	/**
	 * Analyze the Sort criteria in the information Map
	 * 
	 * @param businessModel
	 * @throws IQueryServicesException
	 */
	private void analyzeDataItemSorts(BusinessModel businessModel) throws IQueryServicesException {
		// Get Data Items Only
		List<DataItem> dataItems = businessModel.getObjects(65535, DataItem.class);
		Iterator<DataItem> dataItemsIterator = dataItems.iterator();
		while (dataItemsIterator.hasNext()) {
			DataItem dataItem = dataItemsIterator.next();
			if (!dataItem.isUnresolved()) {
				Iterator sorts = dataItem.getSortCriteria().iterator();
				while (sorts.hasNext()) {
					Object obj = sorts.next();
					/* If substitution elements are sorted */
					if (obj instanceof String[]) {
						String[] temp = (String[]) obj;
						int end = temp.length;

						for (int i = 0; i < end; i++) {
							String memberValue = this.getMemberValue(dataItem, temp[i]);
							OLAPDataSet olapDataSet = null;
							try {
								olapDataSet = this.executeQuery(memberValue);
								if (olapDataSet == null) {
									this.addRepairElement(dataItem, dataItem, memberValue, dataItem.getID(),
											FilterType.SORT_ITEM);
								}
							} finally {
								if (olapDataSet != null) {
									this.releaseOLAPResource(olapDataSet);
								}
							}
						}// For per temp size
					}// of obj instance of String []
					// Otherwise nothing to be done

				}// while sorts...
			}// If not unresolved or incorrect
		}// Iterator Items

		return;
	}

	/**
	 * Builds a straight SetQuery
	 * 
	 * @param exprText
	 * @param cubeName
	 * @param members
	 * @return setQuert
	 * @throws GenerationException
	 */
	protected String buildSetQuery(String exprText, String cubeName, boolean members) throws GenerationException {
		StringBuilder mdx = new StringBuilder();
		mdx.append(" Select ");
		if (members) {
			// With members set to true, the expression is treated as a level or hierarchy and
			// expanded with .MEMBERS. For example, "[Time].[Year]" gives " Select
			// {[Time].[Year].MEMBERS} on columns From [cube]".
			mdx.append("{" + exprText + ".MEMBERS}");
		} else {
			mdx.append("{" + exprText + "}");
		}
		mdx.append(" on columns From ").append("[" + cubeName + "]");
		return mdx.toString();
	}

	/**
	 * Check the member data items
	 * 
	 * @param dataItem
	 * @throws GenerationException
	 * @throws MetadataException
	 * @throws IQueryServicesException
	 */
	protected void checkMemberDataItems(DataItem dataItem) throws GenerationException, MetadataException,
			IQueryServicesException {
		if (!dataItem.isUnresolved()) {
			// Check the member
			ExpressionInterface expression = dataItem.getExpression();
			if (expression instanceof OLAPResourceAwareStringExpression) {
				// Analyze Customized Data Items
				OLAPResourceAwareStringExpression activeObject = (OLAPResourceAwareStringExpression) expression;
				analyseCustomizedDataItem(dataItem, activeObject);
			} else if (expression instanceof TimeExpressionMeasure) {
				TimeExpressionMeasure timeExpressionMeasure = (TimeExpressionMeasure) expression;
				analyseTimeMeasure(dataItem, timeExpressionMeasure);
			}
		}// If the data item has been created already
		return;
	}

	/**
	 * Check Member filters
	 * 
	 * @param filterItem
	 * @throws IQueryServicesException
	 */
	protected void checkMemberFilters(FilterItem filterItem) throws IQueryServicesException {
		if (!filterItem.isUnresolved()) {
			// Take that information out of the expression
			ExpressionInterface exp = filterItem.getExpression();
			// Depending where do we have the other member names
			if (exp instanceof MemberFilterExpression) {
				this.analyseMemberFilterExpression(filterItem, (MemberFilterExpression) exp);
			} else if (exp instanceof TimeRangeFilterExpression) {
				this.analyseTimeRangeExpression(filterItem, (TimeRangeFilterExpression) exp);
			} else if (exp instanceof TimeFilterNParallelPeriodsExpression) {
				this.analyseParellelTimeExpression(filterItem, (TimeFilterNParallelPeriodsExpression) exp);
			} else if (exp instanceof TimeFilterNPeriodsExpression) {
				this.analysePeriodTimeExpression(filterItem, (TimeFilterNPeriodsExpression) exp);
			} else if (exp instanceof TimeFilterFirstLastPeriodsExpression) {
				this.analyseFirstLastTimeExpression(filterItem, (TimeFilterFirstLastPeriodsExpression) exp);
			}

		}// If not unresolved...
		return;
	}

	/**
	 * Clears the resolved items in this hash.
	 */
	protected void clearResolvedItems() {
		// Take them out of the IdentityHashMap if the item has been resolved
		Iterator itKeys = _orphanedElementKeys.keySet().iterator();
		// Removal goes through the iterator so the map can be changed during traversal without a
		// ConcurrentModificationException. Each resolved element is disposed before it is removed.
		while (itKeys.hasNext()) {
			Object key = itKeys.next();
			Object value = _orphanedElementKeys.get(key);
			if (value instanceof OLAPMemberRepairElement) {
				OLAPMemberRepairElement repairElement = (OLAPMemberRepairElement) value;
				if (repairElement.isResolved()) {
					repairElement.dispose();
					itKeys.remove();
				}
			}
		}
		return;
	}

	/**
	 * Fills a list with TUpleElements
	 * 
	 * @param olapDS
	 * @return listTupleElements
	 * @throws IQueryServicesException
	 */
	protected List createTupleReturnList(OLAPDataSet olapDS) throws IQueryServicesException {
		List returnList = new ArrayList();

		if (olapDS != null) {
			try {

				ResultSetMetadataInterface rs = olapDS.getResultSetMetadata();

				// This reads every tuple on axis 0 and copies only the first element of each into
				// a detached TupleElement, so the list stays usable after the data set is
				// released.
				TupleInterface[] tuples = rs.getTuples(0, 0, -1);
				for (int i = 0; i < tuples.length; i++) {
					TupleElementInterface[] tupleElement = tuples[i].getElements(0, 1);
					TupleElement emTupleElement = new TupleElement();
					emTupleElement.setChildCount(tupleElement[0].getChildCount());
					emTupleElement.setContinued(tupleElement[0].isContinued());
					emTupleElement.setDrilledDown(tupleElement[0].isDrilledDown());
					emTupleElement.setLabel(tupleElement[0].getLabel());
					emTupleElement.setLevelDepth(tupleElement[0].getLevelDepth());
					emTupleElement.setMaximumCoordinate(tupleElement[0].getMaximumCoordinate());
					emTupleElement.setMinimumCoordinate(tupleElement[0].getMinimumCoordinate());
					emTupleElement.setName(tupleElement[0].getName());
					emTupleElement.setProperties(tupleElement[0].getProperties());
					emTupleElement.setUniqueLevelName(tupleElement[0].getUniqueLevelName());
					returnList.add(emTupleElement);
				}

			} catch (OLAPException oe) {
				throw new IQueryServicesException(oe.getLocalizedMessage(), oe);
			}
		}
		return returnList;
	}

	/**
	 * executes a query. null means an error has been found
	 * 
	 * @param query
	 * @return olapDataSet
	 * @throws IQueryServicesException
	 */
	protected OLAPDataSet executeQuery(String query) throws IQueryServicesException {
		// A null return is the only orphan signal every analyse method checks. An
		// IQueryServicesException from the connection utility is swallowed here and yields null;
		// it is logged only when its cause is an OLAPException and debug is on. Any other
		// exception type still propagates to the caller.
		OLAPDataSet olapDataSet = null;
		try {
			// Execute the phrase
			olapDataSet = OLAPConnectionInfoUtil.executeQuery(_toRepairObject, query);
		} catch (IQueryServicesException e) {
			Throwable t = e.getCause();
			if (t instanceof OLAPException) {
				// If it's an OLAP Query exception it means there is an orphan
				if (_logger.isDebugEnabled()) {
					_logger.debug("Query generated from the check of the member string " + query + " "
							+ t.getLocalizedMessage(), t);
				}
			}

		}
		return olapDataSet;
	}

	/**
	 * Fix the time filter expression
	 * 
	 * @param expressionDateLevel
	 *            Potential Orphan or correct Object
	 * @param repairElement
	 *            Where to look to see if what is in there to repair what we
	 *            could be inside
	 * @param timeFilter
	 *            Time filter in question
	 * @return Object whether it's a ConstantExpression of StringExpression
	 * @throws IQueryServicesException
	 */
	protected Object fixDateOrLevelExpression(ExpressionInterface expressionDateLevel,
			OLAPMemberRepairElement repairElement, Object timeFilter) throws IQueryServicesException {
		Object returnObject = null;
		// This returns null when the value is not resolved or is marked "##REMOVE#". The caller
		// then passes null to the setter; an IllegalArgumentException thrown by that setter is
		// what marks the filter for removal.
		if (expressionDateLevel instanceof ConstantExpression) {
			// The same value in the string will be the one found
			String date = ((ConstantExpression) expressionDateLevel).getValue();
			// It's an orphan for sure
			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					ConstantExpression dateExpression = new ConstantExpression();
					dateExpression.setValue((String) newValue);
					returnObject = dateExpression;
				}
			}

		} else if (expressionDateLevel instanceof StringExpression) {
			// The same value in the string will be the one found
			String date = ((StringExpression) expressionDateLevel).getText();
			// It's an orphan for sure
			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					StringExpression dateExpression = new StringExpression();
					dateExpression.setText((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else {
			// Error !!!
			throw new IQueryServicesException("Date expression is not a string or constant. "
					+ expressionDateLevel.getClass().getSimpleName());
		}
		return returnObject;
	}

	/**
	 * Fix Steps expression.
	 * 
	 * @param expressionDataLevel
	 * @param repairElement
	 * @return newObjectExpression to be set in date...
	 * @throws MetadataException
	 */
	private Object fixDateOrLevelPartOfStep(ExpressionInterface expressionDataLevel, OLAPMemberRepairElement repairElement) throws MetadataException {
		// We have to create the expression
		Object returnObject = null;
		// This is the step counterpart of fixDateOrLevelExpression. It returns null in the same
		// cases, and an unsupported type is logged instead of raising an exception.
		if (expressionDataLevel instanceof ConstantExpression) {
			// The same value in the string will be the one found
			String date = ((ConstantExpression) expressionDataLevel).getValue();
			// It's an orphan for sure
			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					ConstantExpression dateExpression = new ConstantExpression();
					dateExpression.setValue((String) newValue);
					returnObject = dateExpression;
				}
			}

		} else if (expressionDataLevel instanceof StringExpression) {
			// The same value in the string will be the one found
			String date = ((StringExpression) expressionDataLevel).getText();
			// It's an orphan for sure
			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					StringExpression dateExpression = new StringExpression();
					dateExpression.setText((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Expression can not be fixed: " + repairElement.getType().toString()
						+ expressionDataLevel.toString());
			}
		}
		return returnObject;
	}

	/**
	 * Fixes the filter expression
	 * 
	 * @return true if the filter is empty and has to be removed
	 * @param filterExpression
	 * @param repairElement
	 * @throws IQueryServicesException
	 */
	protected boolean fixFilterExpression(ExpressionInterface filterExpression, OLAPMemberRepairElement repairElement)
			throws IQueryServicesException {
		boolean returnValue = false;
		if (filterExpression instanceof MemberFilterExpression) {
			MemberFilterExpression memberFilter = (MemberFilterExpression) filterExpression;
			List memberList = memberFilter.getMemberNames();

			// So there is no problem with immutable lists or sub-lists
			List newMemberList = new ArrayList();

			// Members
			Iterator itMembers = memberList.iterator();

			while (itMembers.hasNext()) {
				Object oldValue = itMembers.next();
				// So we only have the textual values or whatever is there, not the content of the value
				String valueOld = null; 
				if (oldValue instanceof String) {
					valueOld = (String) oldValue;
				} else if (oldValue instanceof StringExpression) {
					valueOld = ((StringExpression) oldValue).getText();
				} else if (oldValue instanceof ConstantExpression) {
					valueOld = ((ConstantExpression) oldValue).getValue();
				} else {
					valueOld = oldValue.toString(); // we add the toString() as defaul method
				}
				
				if (oldValue != null) {
					// We have to check if it's orphaned or not
					if (!repairElement.isMemberOrphaned(valueOld)) {
						// The retained member is kept as the original object, as in
						// memberFilterRepair; setMemberNames takes expressions only.
						newMemberList.add(oldValue);
					} else {

						// Resolved Value
						if (repairElement.isMemberValueResolved(valueOld)) {
							// The orphan check and the resolved check use the extracted text, but
							// the lookup here passes the original object, which may be an
							// expression rather than that text.
							Object newValue = repairElement.getResolvedValue(oldValue);
							// Not to be removed 
							if (!newValue.equals("##REMOVE#")) {
								// Avoid Immutability error
								if (newValue instanceof String) {
									StringExpression memberExpression = new StringExpression();
									memberExpression.setText((String) newValue);
									memberExpression.setExpressionType(3); 
									newValue = memberExpression;
								}
								newMemberList.add(newValue);
							}// Can be removed
						}// If value resolved
					}// If it's in repair element
				}// For every single element in the hashtable
			}// Iterating orphans

			// We have a problem if this list is empty, because the filter has to be filled
			if (newMemberList.isEmpty()) {
				returnValue = true;
			} else {
				// set member names
				memberFilter.setMemberNames(newMemberList);
			}
		} else if (filterExpression instanceof TimeRangeFilterExpression) {
			TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) filterExpression;
			ExpressionInterface oldStartDate = timeFilter.getStartMember();
			ExpressionInterface oldEndDate = timeFilter.getEndMember();
			ExpressionInterface oldLevel = timeFilter.getLevelName();
			// SetLevelExcution
			try {
				// Start, end and level are replaced in that order. An IllegalArgumentException at
				// any of them marks the filter as empty so the caller removes it.
				timeFilter.setStartMember((ExpressionInterface) fixDateOrLevelExpression(oldStartDate, repairElement,
						timeFilter));
				timeFilter.setEndMember((ExpressionInterface) fixDateOrLevelExpression(oldEndDate, repairElement, timeFilter));
				timeFilter.setLevelName((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));
			} catch (IllegalArgumentException e) {
				returnValue = true;
			}
		} else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
			TimeFilterNParallelPeriodsExpression timeFilter = (TimeFilterNParallelPeriodsExpression) filterExpression;
			ExpressionInterface oldDate = timeFilter.getDate();
			ExpressionInterface oldLevel = timeFilter.getLevel();
			// SetLevelExcution
			try {
				timeFilter.setDate((ExpressionInterface) fixDateOrLevelExpression(oldDate, repairElement, timeFilter));
				timeFilter
						.setLevel((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));
			} catch (IllegalArgumentException e) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;
			}
		} else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
			TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) filterExpression;
			ExpressionInterface oldDate = timeFilter.getDate();
			// SetLevelExcution
			try {
				timeFilter.setDate((ExpressionInterface) fixDateOrLevelExpression(oldDate, repairElement, timeFilter));
			} catch (IllegalArgumentException e) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;
			}
		} else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
			TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) filterExpression;
			ExpressionInterface oldLevel = timeFilter.getLevel();
			// SetLevelExcution
			try {
				timeFilter
						.setLevel((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));
			} catch (IllegalArgumentException e) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;
			}
		} else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Filter expression does not match criteria " + filterExpression.toString());
			}
		}
		return returnValue;
	}

	/**
	 * Builds a Member MDX Phrase
	 * 
	 * @param memberNamesString
	 * @return mdxMember
	 * @throws MetadataException
	 */
	protected String buildMDXMemberPhrase(String memberNamesString) throws MetadataException {
		String mdxMember = "";
		// A null or empty input returns "" rather than null. executeQuery then runs that empty
		// string, and a failure there counts as an orphan.
		if (null != memberNamesString && memberNamesString.length() > 0) {
			String cubeName = _cube.getCubeName();

			StringBuilder mdxExpression = new StringBuilder(100000);
			String memberName = "[Measures].[BIQTempMem]";
			mdxExpression.append("Member ").append(memberName).append(" as '").append(memberNamesString).append("' ");

			// With Member [Measures].[t Gender Code] as ' [Gender].[1] '
			// Select [Gender].[Gender Code].Members on columns
			// From [GenderDim2]

			StringBuilder mdx = new StringBuilder(1000);
			mdx.append("With ").append(mdxExpression.toString()).append(" Select ").append("{" + memberName + "}")
					.append(" on columns From ").append("[" + cubeName + "]");
			mdxMember = mdx.toString();
			// Null means it couldn't be created
			if (null == mdxMember || mdxMember.length() == 0) {
				mdxMember = null;
			}
		}
		return mdxMember;
	}

	/**
	 * Builds a MDX Phrase
	 * 
	 * @param memberNamesString
	 * @return mdxSet
	 * @throws MetadataException
	 */
	protected String buildMDXSetPhrase(String memberNamesString) throws MetadataException {
		String mdxSet = "";
		// Same contract as buildMDXMemberPhrase: empty input gives "". Only the utility's own
		// result can turn into null.
		if (null != memberNamesString && memberNamesString.length() > 0) {
			String cubeName = _cube.getCubeName();
			mdxSet = MDXGenerationUtil.buildSetQuery("{" + memberNamesString + "}", cubeName);
			// Null means it couldn't be created
			if (null == mdxSet || mdxSet.length() == 0) {
				mdxSet = null;
			}
		}

		return mdxSet;
	}

	/**
	 * Built a String for OLAP from Different Objects
	 * 
	 * @param member
	 * @return memberString
	 * @throws IQueryServicesException
	 */
	protected String buildMDXStringFromMemberString(Object member) throws IQueryServicesException {
		String returnvalue = null;

		// ExpressionInterface is tested first, so expression objects use the MDX generator, not
		// toString(). A null member reaches the final branch and throws NullPointerException.
		if (member instanceof ExpressionInterface) { // Expression Objects
			returnvalue = MDXGenerationUtil.getExpressionValue((ExpressionInterface) member);
		} else if (member instanceof OlapServerMember) { // OLAPServer Objects
			OlapServerMember olapmember = (OlapServerMember) member;
			returnvalue = olapmember.getMemberUniqueName();
		} else if (member instanceof String) { // String Objects
			returnvalue = (String) member;
		} else { // Object accoring to the OLAP Member
			returnvalue = member.toString();
		}
		return returnvalue;
	}

	/**
	 * Get the Whole MDX String Per Navigation Step
	 * 
	 * @param dataItem
	 * @param navFil
	 * @return memberString
	 * @throws GenerationException
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInNavigationStep(DataItem dataItem, DataItemNavigationFilter navFil)
			throws GenerationException, IQueryServicesException {
		String current = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
		String memberValue = NavigationFilter.getMDXExpression(current, navFil);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			String navName = navFil.getNavigationName();
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getIdentityString() + ", Navigation " + navFil.getIdentityString() + ", navName=" + navName + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Get MDS String from a Sort Object
	 * 
	 * @param object
	 * @return memberString
	 * @throws IQueryServicesException
	 */
	private String getMemberValue(String object) throws IQueryServicesException {
		// This is going to be a little more complicated.... So since I
		// have analyzed it before I use the default method
		String memberValue = this.buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Object=" + (object == null ? "" : "(" + object.getClass().getSimpleName() + ")") 
						+ object + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Returns an Expresion MDX Value for a DataItem Object
	 * 
	 * @param dataItem
	 * @param object
	 * @return memberString
	 * @throws IQueryServicesException
	 */
	private String getMemberValue(DataItem dataItem, Object object) throws IQueryServicesException {
		// This is going to be a little more complicated.... So since I
		// have analyzed it before I use the default method
		String memberValue = this.buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getLabel() + ", object=" 
						+ (object == null ? "" : "(" + object.getClass().getSimpleName() + ")")
						+ object + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Get the Value of a customized DataItem
	 * 
	 * @param dataItem
	 * @param expr
	 * @return memberValue
	 * @throws GenerationException
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInCustomizedDataItem(DataItem dataItem, OLAPResourceAwareStringExpression expr)
			throws GenerationException, IQueryServicesException {

		String memberValue = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getLabel() + ", expr=" 
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")")
						+ expr + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Get the Value of a Time Expression Measure
	 * 
	 * @param dataItem
	 * @param expr
	 * @return memberValue
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInTimeMeasureExpression(DataItem dataItem, TimeExpressionMeasure expr)
			throws IQueryServicesException {
		String memberValue = expr.getPeriod();
		// The length is tested twice, which is redundant, and a null period throws
		// NullPointerException. analyseTimeMeasure screens out null before calling this.
		if (memberValue.length() != 0 && memberValue.length() != 0) {
			return memberValue;
		}


		String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
		
		 // Log Error
		if (_logger.isEnabledFor(Level.ERROR)) {
			_logger.error("DataItem " + dataItem.getIdentityString() + ", expr=" 
					+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")")
					+ expr + ": " + msg);
		}
		
		throw new IQueryServicesException(msg);
	}

	/**
	 * Get the Expression Value that is found in a filter
	 * 
	 * @param filterItem
	 * @param expr
	 * @return string expression
	 * @throws GenerationException
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInFilterExpression(FilterItem filterItem, ExpressionInterface expr)
			throws GenerationException, IQueryServicesException {
		// This is going to be a little more complicated.... So since I
		// have analyzed it before I use the default method
		String memberValue = MDXGenerationUtil.getExpressionValue(expr);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
	
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Filter " + filterItem.getLabel() + ", expr=" 
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")")
						+ expr + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Get the Member Value Inside a Filter or any object in general.
	 * 
	 * @param filterItem
	 * @param object
	 * @return The Set Phrase for this Object
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInFilter(FilterItem filterItem, Object object) throws IQueryServicesException {
		String memberValue = this.buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Filter " + filterItem.getLabel() + ", object=" 
						+ (object == null ? "" : "(" + object.getClass().getSimpleName() + ")")
						+ object + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return memberValue;
	}

	/**
	 * Get the MDX Value from Expressions found in Steps
	 * 
	 * @param step
	 * @param expr
	 * @return memberString
	 * @throws GenerationException
	 * @throws IQueryServicesException
	 */
	private String getMemberValueInStep(StepInterface step, ExpressionInterface expr) throws GenerationException,
			IQueryServicesException {
		String expressionValue = MDXGenerationUtil.getExpressionValue(expr);
		if (expressionValue == null || expressionValue.length() == 0) {
			String msg = IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			
			 // Log Error
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Step " + step.toString() + ", expr=" 
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")")
						+ expr + ": " + msg);
			}
			
			throw new IQueryServicesException(msg);
		}
		return expressionValue;
	}

	/**
	 * Return Orphans Found Here.. useful for information being saved in files
	 * and if we want
	 * 
	 * @return orphanList
	 */
	public List getOrphans() {
		// IdentityHashMap
		return ListUtils.newList(_orphanedElementKeys.values());
	}

	/**
	 * Determines the last valid member's Unique Name. returns array of last
	 * valid member as requested by checkByDrillingDown for further querying
	 * 
	 * @param olapDataSet
	 * @param mdx
	 * @return Member
	 * @throws IQueryServicesException
	 */
	protected TupleInterface[] getUniqueNameOfLastValidMember(OLAPDataSet olapDataSet, String mdx)
			throws IQueryServicesException {

		TupleInterface[] tuples = null;
		try {
			// A missing result-set metadata object is reported as an error rather than as an empty
			// tuple array.
			ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
			if (resultSetMeta == null) {
				throw new IQueryServicesException(
						IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt"));
			}
			tuples = resultSetMeta.getTuples(0, 0, -1);

		} catch (OLAPException oe) {
			_logger.error(mdx);
			throw new IQueryServicesException(oe.getLocalizedMessage(), oe);
		} catch (MetadataException oe) {
			_logger.error(mdx);
			throw new IQueryServicesException(oe.getLocalizedMessage(), oe);
		}

		return tuples;
	}

	/**
	 * Checks if it has orphans or not
	 * 
	 * @return hasOrphans
	 */
	public boolean hasOrphans() {
		boolean returnValue = false;
		// Resolved elements still count until clearResolvedItems removes them. Use isRepairNeeded
		// for unresolved work only.
		if (!_orphanedElementKeys.values().isEmpty()) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Batch mode on
	 * 
	 * @return batchOn
	 */
	public boolean isBatchModeOn() {
		return _batchOn;
	}

	/**
	 * if it's repair of a File Type... Only repair for maps for now...
	 * 
	 * @return isRepairForMap
	 */
	protected boolean isRepairFileTypeMap() {
		return _isRepairForMap;
	}

	/**
	 * Check if repair is needed or not. just checking resolved or unresolved
	 * items, meaning it has to be okay.
	 * 
	 * @return isRepairNeeded
	 */
	public boolean isRepairNeeded() {

		// We need to check if all of the elements have been resolved
		boolean returnValue = false;
		Iterator iter = _orphanedElementKeys.values().iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof OLAPMemberRepairElement) {
				OLAPMemberRepairElement filRepair = (OLAPMemberRepairElement) obj;
				// Values not Resolved yet...
				if (!filRepair.isResolved()) {
					returnValue = true;
				}
			} else {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error("The orphaned element key is the wrong type. " + obj.getClass().getSimpleName());
				}
			}
		}
		return returnValue;
	}

	/**
	 * Repair a filter with members
	 * 
	 * @param memberFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void memberFilterRepair(DataItemMemberFilter memberFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		List memberList = memberFilter.getMemberNames();

		// So there is no problem with immutable lists or sub-lists
		List newMemberList = new ArrayList();

		// Iterator
		Iterator itMembers = memberList.iterator();

		while (itMembers.hasNext()) {
			Object oldValue = itMembers.next();
			// So we only have the textual values or whatever is there, not the content of the value
			String valueOld = null; 
			if (oldValue instanceof String) {
				valueOld = (String) oldValue;
			} else if (oldValue instanceof StringExpression) {
				valueOld = ((StringExpression) oldValue).getText();
			} else if (oldValue instanceof ConstantExpression) {
				valueOld = ((ConstantExpression) oldValue).getValue();
			} else {
				valueOld = oldValue.toString(); // we add the toString() as defaul method
			}
	
			// We have to check if it's orphaned or not
			if (!repairElement.isMemberOrphaned(valueOld)) {
				// Members that are not orphaned are kept as the original objects, so their
				// expression type and other attributes survive.
				newMemberList.add(oldValue);
			} else {
				// Resolved Value
				if (repairElement.isMemberValueResolved(valueOld)) {
					Object newValue = repairElement.getResolvedValue(oldValue);
					// Not to be removed 
					if (!newValue.equals("##REMOVE#")) {
						// Avoid Immutability error
						if (newValue instanceof String) {
							StringExpression memberExpression = new StringExpression();
							memberExpression.setText((String) newValue);
							memberExpression.setExpressionType(3); 
							newValue = memberExpression;
						}
						newMemberList.add(newValue);
					}// Can be removed
				}// If value resolved
			} // If is a key
		}

		// set member names
		memberFilter.setMemberNames(newMemberList);

		// We have to check if the list is empty. In such a case, we can
		// have to remove the filter
		if (memberFilter.getMemberNames().isEmpty()) {
			// Get of the list of steps
			List dataItemSteps = dataItem.getSteps();
			// Contains the member filter ?
			if (dataItemSteps.contains(memberFilter)) {
				dataItemSteps.remove(memberFilter);
				// dataItem has now a new list of steps.. set them...
				dataItem.setSteps(dataItemSteps);
			}
		}
		return;
	}

	/**
	 * perform a navigation filter repair
	 * 
	 * @param navFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void navigationFilterRepair(DataItemNavigationFilter navFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		// Only navigation filter types 8 and 4 are repaired
		if (navFilter.getNavigationFilterType() == 8
				|| navFilter.getNavigationFilterType() == 4) {

			String oldNavName = navFilter.getNavigationName();
			// Resolved Value
			if (repairElement.isMemberValueResolved(oldNavName)) {
				Object newValue = repairElement.getResolvedValue(oldNavName);
				// Not to be removed
				if (!newValue.equals("##REMOVE#")) {
					navFilter.setNavigationMemberName(newValue.toString());
				} else {
					// The "##REMOVE#" marker clears the member name. The null check below then
					// removes the step.
					navFilter.setNavigationMemberName(null);
				}

			}

			// This means this item has to be removed since it's not a
			// problem anymore..?
			if (navFilter.getNavigationName() == null) {
				// Get of the list of steps
				List dataItemSteps = dataItem.getSteps();
				// Contains the member filter ?
				if (dataItemSteps.contains(navFilter)) {
					dataItemSteps.remove(navFilter);
					// dataItem has now a new list of steps.. set them...
					dataItem.setSteps(dataItemSteps);
				}
			}
		}
		return;
	}

	/**
	 * Release all of the resources possible
	 */
	public void release() {
		// The only resource is the hastable..
		List releaseList = new ArrayList();
		Collection col = _orphanedElementKeys.values();
		releaseList.addAll(col);

		Iterator iter = releaseList.iterator();
		while (iter.hasNext()) {
			// Values are copied into a list first, so disposing them cannot disturb the map's
			// value view. The cast assumes every value is an OLAPMemberRepairElement.
			OLAPMemberRepairElement memberElement = (OLAPMemberRepairElement) iter.next();
			memberElement.dispose();
		}
		_orphanedElementKeys.clear();
		return;
	}

	/**
	 * Closes olap data set and releases resources
	 * 
	 * @param olapDataSet
	 */
	protected void releaseOLAPResource(OLAPDataSet olapDataSet) throws IQueryServicesException {
		try {
			// The data set is closed before its connection is read. The cache for that connection
			// is then cleared with mode 2, so earlier results do not hide members that have since
			// changed.
			olapDataSet.close();
			Object connection = olapDataSet.getConnection();
			Metadata.clearCache(connection, 2);
		} catch (OLAPException e) {
			// A close failure is rethrown. Because the analyse methods call this from a finally
			// block, the close error replaces any exception already in flight.
			throw new IQueryServicesException(e.getLocalizedMessage(), e);
		}
		return;
	}

	/**
	 * Repair...
	 * 
	 * @throws IQueryServicesException
	 */
	public void repair() throws IQueryServicesException {

		// We have to go through this business model and see which information
		// map items we have to repair
		if (_toRepairObject instanceof InformationMap) {
			// Repair works only on an InformationMap. For any other model it logs an error and
			// changes nothing, even if orphans were recorded.
			BusinessModel model = _toRepairObject;
			// Get all of the orphans
			Iterator it = _orphanedElementKeys.values().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				// This cast assumes every map value is an OLAPMemberRepairElement.
				// addRepairElement is the only writer shown, and it stores only that type.
				OLAPMemberRepairElement repairElement = (OLAPMemberRepairElement) obj;
				// Get the business object (if it's not, it's the whole model
				Object busItem = repairElement.getBusinessItem();
				// Sort repairs keyed by the model may carry no business item. In that case the
				// model itself stands in, and repairSort handles both the DataSelection and the
				// null case.
				if (busItem == null) {
					busItem = repairElement.getBusinessModel();
				}
				// Child filter
				if (repairElement.getType().equals(FilterType.CHILD_FILTER)) {
					buildChildFilterRepairSteps(repairElement, busItem);
				} else if (repairElement.getType().equals(FilterType.PARENT_FILTER)) {
					repairParentFilter(model, repairElement, busItem);

				} else if (repairElement.getType().equals(FilterType.CUSTOMIZED_ITEM)) {
					repairCustomizedItem(model, repairElement, busItem);
				} else if (repairElement.getType().equals(FilterType.SORT_ITEM)) {
					repairSort(model, repairElement, busItem);
				} else {
					if (_logger.isEnabledFor(Level.ERROR)) {
						_logger.error("Repair is corrupted: " + repairElement.getType().toString()
								+ busItem.toString());
					}
				}
			}

		} else {
			_logger.error("Business Model is not a information map. ");
		}
		return;
	}

	/**
	 * If the repair tool has already analyzed something, then it can repair all
	 * it knows.
	 * 
	 * 
	 * @param model
	 * @throws IQueryServicesException
	 */
	public void repair(BusinessModel model) throws IQueryServicesException {
		// Three cases. With no analysis and nothing recorded, repair is refused. With no analysis
		// but elements left over, the flag is set to true. After an analysis, the flag is cleared,
		// so a second repair(model) call without a new analyze() still runs if elements remain.
		if (!_hasBeenAnzlyzed && _orphanedElementKeys.values().size() == 0) {
			throw new IQueryServicesException(
					IQDataServicesResourceBundle.getStringResource("MemberRepairAnalyzerCanRepair.txt"));
		} else if (!_hasBeenAnzlyzed && _orphanedElementKeys.values().size() > 0) {
			// Reset the has been analyzed flag
			MDXGenerationUtil.applyDebugStatement("We were still repairing what we have analyzed previously.. but now we reset the analysis flag", this.getClass());
			_hasBeenAnzlyzed = true;
		} else {
			// Defaulting to false so the analyze can be set into true
			_hasBeenAnzlyzed = false;
		}
		repair();
		return;
	}

	/**
	 * Build the steps or parts of the steps that need to be repaired.
	 * 
	 * 
	 * @param repairElement
	 * @param businessItem
	 * @throws MetadataException
	 */
	protected void buildChildFilterRepairSteps(OLAPMemberRepairElement repairElement, Object businessItem)
			throws MetadataException {

		if (businessItem instanceof DataItem) {
			DataItem dataItem = (DataItem) businessItem;

			// Every step of the data item is passed to the same repair element, not only the step
			// that was recorded. Each step repair changes only the values the element reports as
			// orphaned and resolved.
			Iterator itDataItem = dataItem.getSteps().iterator();
			while (itDataItem.hasNext()) {
				StepInterface step = (StepInterface) itDataItem.next();

				if (step instanceof DataItemMemberFilter) {
					DataItemMemberFilter memberFilter = (DataItemMemberFilter) step;
					memberFilterRepair(memberFilter, repairElement, dataItem);
				} else if (step instanceof DataItemTimeRangeFilter) {
					DataItemTimeRangeFilter timeFilter = (DataItemTimeRangeFilter) step;
					timeRangeFilterRepair(timeFilter, repairElement, dataItem);
				} else if (step instanceof DataItemTimeNPeriodsFilter) {
					DataItemTimeNPeriodsFilter timeFilter = (DataItemTimeNPeriodsFilter) step;
					timePeriodFilterRepair(timeFilter, repairElement, dataItem);
				} else if (step instanceof DataItemTimeNParallelPeriodsFilter) {

					DataItemTimeNParallelPeriodsFilter timeFilter = (DataItemTimeNParallelPeriodsFilter) step;
					timeParellelFilterRepair(timeFilter, repairElement, dataItem);
				} else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
					DataItemTimeFirstLastPeriodsFilter timeFilter = (DataItemTimeFirstLastPeriodsFilter) step;
					timeFirstLastFilterRepair(timeFilter, repairElement, dataItem);
				} else if (step instanceof DataItemNavigationFilter) {
					DataItemNavigationFilter navFilter = (DataItemNavigationFilter) step;
					navigationFilterRepair(navFilter, repairElement, dataItem);
				}
			}
		} else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Definition for this repair was not complete.. " + repairElement.getType().toString()
						+ businessItem.toString());
			}
		}
		return;
	}

	/**
	 * Repairs a customized data item
	 * 
	 * @param model
	 * @param repairElement
	 * @param busItem
	 * @throws MetadataException
	 */
	protected void repairCustomizedItem(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws MetadataException {

		// This is almost the same as repair parent filter... Could it be in one
		// function?
		if (busItem instanceof DataItem) {
			DataItem dataItem = (DataItem) busItem;
			ExpressionInterface expression = dataItem.getExpression();
			if (expression instanceof OLAPResourceAwareStringExpression) {
				OLAPResourceAwareStringExpression rase = (OLAPResourceAwareStringExpression) expression;
				String oldValue = rase.getText();

				// Value has been resolved
				if (repairElement.isMemberValueResolved(oldValue)) {
					Object newValue = repairElement.getResolvedValue(oldValue);
					// Not to be removed
					if (!newValue.equals("##REMOVE#")) {
						// A resolved replacement does not rewrite the text. It only marks the
						// expression unresolved so that its text is evaluated again later.
						rase.setUnresolved();
					} else {

						// If the data item is inside the business information
						// map it has to be removed from it anyway
						if (dataItem.getBusinessModel() == model) {
							model.removeBusinessItem(dataItem);
						}

						// If the query has that item in the select statement
						if (model instanceof BusinessQuery) {
							((BusinessQuery) model).removeResultItem(dataItem);
						}

					}
				}
			} else if (expression instanceof TimeExpressionMeasure) {
				TimeExpressionMeasure timeExp = (TimeExpressionMeasure) expression;
				String oldValue = timeExp.getPeriod();
				// Value has been resolved
				if (oldValue != null && repairElement.isMemberValueResolved(oldValue)) {
					Object newValue = repairElement.getResolvedValue(oldValue);
					// Not to be removed 
					if (!newValue.equals("##REMOVE#")) {
						timeExp.setUnresolved();
					} else {

						// If the data item is inside the business information
						// map it has to be removed from it anyway
						if (dataItem.getBusinessModel() == model) {
							model.removeBusinessItem(dataItem);
						}

						// If the query has that item in the select statement
						if (model instanceof BusinessQuery) {
							((BusinessQuery) model).removeResultItem(dataItem);
						}

					}
				}
			}
		}// Item is Data Item
		else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Repair is corrupted: " + repairElement.getType().toString() + busItem.toString());
			}
		}

		return;
	}

	/**
	 * Repair Sort elements where the client has found an error... He can not
	 * replace it... so we just have to remove them..
	 * 
	 * @param model
	 * @param repairElement
	 * @param busItem
	 * @throws MetadataException
	 */
	protected void repairSort(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws MetadataException {
		// It has to be empty for sure
		if (busItem == null) {
			// We have to see which the business model that has the sort
			// violated is
			if (model instanceof DataSelection) {
				DataSelection dataSelect = (DataSelection) model;
				Role[] roles = new Role[]{Role.ROW, Role.COLUMN};
				for (int i = 0; i < roles.length; i++) {
					Role role = roles[i];
					List sortCriteria = dataSelect.getSortCriteria(role);
					// sortCriteria are now empty.. No problem
					sortCriteria.clear();
					dataSelect.setSortCriteria(sortCriteria, role);
					dataSelect.setSortDirection(BusinessQueryActionType.SORT_NONE, role);
				}
			} // DataSelect
		}// If acceptable (should be null)
		else if (busItem instanceof DataSelection) {
			DataSelection dataSelect = (DataSelection) busItem;
			Role[] roles = new Role[]{Role.ROW, Role.COLUMN};
			for (int i = 0; i < roles.length; i++) {
				Role role = roles[i];
				List sortCriteria = dataSelect.getSortCriteria(role);
				sortCriteria.clear();
				dataSelect.setSortCriteria(sortCriteria, role);
				dataSelect.setSortDirection(BusinessQueryActionType.SORT_NONE, role);
			}
		} else if (busItem instanceof DataItem) {
			DataItem dataItem = (DataItem) busItem;
			// Get the list of sorts... ummm kind of weird, because the
			// name is kind of confusing, but I just wanna save characters
			dataItem.getSortCriteria().clear();
			// Initial List of sort criteria is empty
			dataItem.setSortCriteria(dataItem.getSortCriteria());
			dataItem.setSortDirection(DataItemActionType.SORT_NONE);
		}
		return;
	}

	/**
	 * Repairs a parent filter
	 * 
	 * @param model
	 * @param repairElement
	 * @param busItem
	 * @throws IQueryServicesException
	 * @throws MetadataException
	 */
	protected void repairParentFilter(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws IQueryServicesException, MetadataException {
		if (busItem instanceof FilterItem) {
			FilterItem filterItem = (FilterItem) busItem;
			ExpressionInterface filterExpression = filterItem.getExpression();
			// Change the filter expression
			boolean isFilterEmpty = this.fixFilterExpression(filterExpression, repairElement);
			if (isFilterEmpty) {
				// An emptied filter is removed from the model only if the model owns it. It is
				// also taken out of a query's effective filters, which are then set again.
				if (filterItem.getBusinessModel() == model) {
					model.removeBusinessItem(filterItem);
				}
				if (model instanceof BusinessQuery) {
					BusinessQuery query = (BusinessQuery) model;
					List effectiveFilters = query.getEffectiveFilters();
					if (effectiveFilters.contains(filterItem)) {
						effectiveFilters.remove(filterItem);
						query.setFilters(effectiveFilters);
					}
				}
			}
		}// Error
		else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error("Repair is corrupted: " + repairElement.getType().toString() + busItem.toString());
			}
		}
		return;
	}

	/**
	 * Set Batch Mode
	 * 
	 * @param batchOn
	 */
	public void setBatchModeOn(boolean batchOn) {
		_batchOn = batchOn;
	}

	/**
	 * Location of the Folder Interface for extra folders that the tool can
	 * create
	 * 
	 * @param folder
	 */
	public void setFolderLocation(FolderInterface folder) {
		_folderInterface = folder;
	}

	/**
	 * Repair time First Last Filter Step Object
	 * 
	 * @param timeFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void timeFirstLastFilterRepair(DataItemTimeFirstLastPeriodsFilter timeFilter,
			OLAPMemberRepairElement repairElement, DataItem dataItem) throws MetadataException {
		ExpressionInterface oldLevel = timeFilter.getLevel();
		try {
			// If the setter rejects a null or changed level with IllegalArgumentException, the
			// whole step is removed from the data item.
			timeFilter.setLevel((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldLevel, repairElement));
		} catch (IllegalArgumentException e) {
			List dataItemSteps = dataItem.getSteps();
			// Contains the member filter ?
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				// dataItem has now a new list of steps.. set them...
				dataItem.setSteps(dataItemSteps);
			}
		}
		return;
	}

	/**
	 * timeParellelFilterRepair
	 * 
	 * @param timeFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void timeParellelFilterRepair(DataItemTimeNParallelPeriodsFilter timeFilter,
			OLAPMemberRepairElement repairElement, DataItem dataItem) throws MetadataException {
		ExpressionInterface oldDate = timeFilter.getMember();
		ExpressionInterface oldLevel = timeFilter.getLevel();
		// SetLevelExcution
		try {
			// The member is set before the level. If the level setter throws, the member has
			// already been replaced by the time the step is removed.
			timeFilter.setMember((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldDate, repairElement));
			timeFilter.setLevel((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldLevel, repairElement));
		} catch (IllegalArgumentException e) {
			// Step has to be removed
			List dataItemSteps = dataItem.getSteps();
			// Contains the member filter ?
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				// dataItem has now a new list of steps.. set them...
				dataItem.setSteps(dataItemSteps);
			}
		}
		return;
	}

	/**
	 * timePeriodFilterRepair
	 * 
	 * @param timeFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void timePeriodFilterRepair(DataItemTimeNPeriodsFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldDate = timeFilter.getMember();
		// SetLevelExcution
		try {
			timeFilter.setMember((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldDate, repairElement));
		} catch (IllegalArgumentException e) {
			// Step has to be removed
			List dataItemSteps = dataItem.getSteps();
			// Contains the member filter ?
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				// dataItem has now a new list of steps.. set them...
				dataItem.setSteps(dataItemSteps);
			}
		}
		return;
	}

	/**
	 * timeRangeFilterRepair
	 * 
	 * @param timeFilter
	 * @param repairElement
	 * @param dataItem
	 * @throws MetadataException
	 */
	private void timeRangeFilterRepair(DataItemTimeRangeFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldStartDate = timeFilter.getStartMember();
		ExpressionInterface oldEndDate = timeFilter.getEndMember();
		ExpressionInterface oldLevel = timeFilter.getLevelName();
		// SetLevelExcution
		try {
			// Start, end and level are replaced in that order. A rejection at any point removes
			// the step, but fields set before the rejection stay changed on the removed object.
			timeFilter.setStartMember((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldStartDate, repairElement));
			timeFilter.setEndMember((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldEndDate, repairElement));
			timeFilter.setLevelName((ExpressionInterface) this.fixDateOrLevelPartOfStep(oldLevel, repairElement));
		} catch (IllegalArgumentException e) {
			// Step has to be removed
			List dataItemSteps = dataItem.getSteps();
			// Contains the member filter ?
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				// dataItem has now a new list of steps.. set them...
				dataItem.setSteps(dataItemSteps);
			}
		}
		return;
	}

}
