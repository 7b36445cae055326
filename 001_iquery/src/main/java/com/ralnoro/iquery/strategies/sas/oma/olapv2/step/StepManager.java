/*
 * Turns an ordered list of OLAP filter steps into one MDX set expression by folding each step onto
 * the expression built so far. A manager is built over a compound step, a data item or one role of
 * a data selection, and generateMDX sends it to the matching processSteps overload, which calls
 * processStep once per step; processStep emits FILTER, INTERSECT, EXCEPT, UNION or member-set
 * text, mostly through completeStepMDX. Per-run state kept in fields (negation, the joining
 * condition, previous and next step, pending recursive drill members, collected business query
 * tuple and rank filters) is shared across those calls. For a role, the collected tuple filters
 * and then the last rank filter are applied after the step loop; setOLAPValue must be called
 * before generateMDX whenever a step reads OLAP values.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.BusinessQueryTotal;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generates the MDX expression for the steps of a data item, a compound step
 * or the business query filters of a data selection role.
 */
public class StepManager {

	/**
	 * Non-null only for the compound step constructors; generateMDX then takes the compound path,
	 * and the step branches use it to decide whether the previous step and _condition are combined
	 * with the current one.
	 */
	private CompoundStep _compoundStep;
	/**
	 * Condition joining the previous step to the current one in a compound step, such as AND or
	 * OR; processSteps sets it after each step to the condition between that step and the next, so
	 * it is null before the first step.
	 */
	private String _condition = null;
	private String _dataBasedFilterMDX = null;

	private DataItem _dataItem;
	/**
	 * Recursive drill member names gathered from navigation steps with action type 6, kept as keys
	 * in insertion order with null values; generateMDX recreates it per run and
	 * processRecursiveMDX turns it into a DRILLDOWNMEMBER ... RECURSIVE wrapper.
	 */
	private Map _drillMemberList = null;
	/**
	 * How many steps to process; the compound path decrements it once and uses it as the last
	 * index, while the data item and role paths loop up to it exclusively.
	 */
	private int _endOfSteps;
	/**
	 * Set by the first member filter step and never reset within this manager; read through
	 * isMemberFilterOn.
	 */
	private boolean _isMemberFilterOn = false;
	private boolean _isMultiSortWithQueryFilter = false;
	/**
	 * Copied from CompoundStep.isNegated(); when true, every later step in the compound step that
	 * checks it is joined by EXCEPT instead of by the condition.
	 */
	private boolean _isNegate = false;
	private String _memberFilterMDX = null;
	private String _memberPropertyFilterMDX = null;
	private String _navigationFilterMDX = null;
	/**
	 * The step after the one being processed, in original order; only the compound path sets it,
	 * so it stays null for data items and roles.
	 */
	private StepInterface _nextStepInCompoundStep = null;
	/**
	 * Shared OLAP lookup source; null until setOLAPValue is called, and nested compound managers
	 * receive the same reference.
	 */
	private OLAPValues _olapValues;
	/**
	 * The step processed just before the current one in a compound step; null for the first step
	 * and outside the compound path.
	 */
	private StepInterface _previousStepInCompoundStep = null;
	private String _rankFilterMDX = null;
	/**
	 * Role whose steps, sort direction and totals are used; the compound and data item
	 * constructors leave it at COLUMN.
	 */
	private Role _role = Role.COLUMN;
	/**
	 * Steps of the compound step, data item or role; the data item constructor that takes a step
	 * count leaves it null because that path reads steps from the data item directly.
	 */
	private List<StepInterface> _stepsBeingProcessed;

	/**
	 * Information about the measure being ranked, passed on to the
	 * business query rank filter.
	 */
	private Map _measureBeingRankedMDXVar = null;
	/**
	 * _listOfBQTupleFilters is a list of BusinessQuery tuple filters
	 * that will be used to create tuple expressions.
	 * This list is created in processStep() and
	 * used in the processTupleFilter() method.
	 */
	private List _listOfBQTupleFilters = new ArrayList();
	/**
	 * _listOfBQRankFilters is a list of BusinessQuery rank filters
	 * that will be used to create rank filters .
	 * This list is created in processStep() and
	 * used in the processRankFilter() method.
	 */
	private List _listOfBQRankFilters = new ArrayList();
	/**
	 * The data selection whose role steps are processed.
	 */
	private DataSelection _dataSelection = null;
	private Map _listOfTupleFiltersCombined = new LinkedHashMap();
	/**
	 * _measureInQuery holds the measure in this BusinessQuery
	 * and will be either only one or the list of more than one 
	 * measures this BusinessQuery is using.
	 */
	private String _measureInQuery = null;


	/**
	 * Indicate that the measure is placed on the bottom or the top of
	 * the query.
	 */
	private boolean _isMeasureOnBottom = false;
	/**
	 * Special condition passed on to the business query data based filter.
	 */
	private boolean _specialDataBaseFilterCondition = false;

	/**
	 * This indicates the axis where the TOP/BOTTOM is defined.
	 */
	private String _axisDefinition = "ROW_AXIS"; 


	private static final Logger _logger = Logger.getLogger(StepManager.class);

	/**
	 * Processes every step of the compound step; _endOfSteps starts at the step count and
	 * processSteps lowers it to the last index.
	 */
	public StepManager(CompoundStep compoundStep) {
		_dataItem=null;
		_compoundStep = compoundStep;
		_stepsBeingProcessed = compoundStep.getSteps();

		int stepNumber = _stepsBeingProcessed.size();
		_endOfSteps = stepNumber;

	}

	/**
	 * Processes only the first stepNumber steps of the compound step, because processSteps walks
	 * from index stepNumber - 1 down to 0.
	 */
	public StepManager(CompoundStep compoundStep, int stepNumber) {
		_dataItem=null;
		_compoundStep = compoundStep;
		_stepsBeingProcessed = compoundStep.getSteps();

		_endOfSteps = stepNumber;

	}

	/**
	 * Processes every step of the data item, in order, with no business query post-processing.
	 */
	public StepManager(DataItem dataItem) {
		_dataItem = dataItem;
		_compoundStep = null;
		_stepsBeingProcessed = dataItem.getSteps();

		int stepNumber = _stepsBeingProcessed.size();
		_endOfSteps = stepNumber;

	}

	/**
	 * Processes the first stepNumber steps; processSteps reads each one by index from the data
	 * item, so _stepsBeingProcessed is not filled.
	 */
	public StepManager(DataItem dataItem, int stepNumber) {
		_dataItem = dataItem;
		_compoundStep = null;

		_endOfSteps = stepNumber;
	}

	/**
	 * Processes the steps attached to one role of the data selection; with _dataItem and
	 * _compoundStep null, generateMDX takes the role path, which also applies the collected tuple
	 * and rank filters afterwards.
	 */
	public StepManager(DataSelection ds, Role role){
		_role = role;
		_stepsBeingProcessed = ds.getSteps(role);

		int stepNumber = _stepsBeingProcessed.size();
		_endOfSteps = stepNumber;
		_dataSelection = ds;
	}

	/**
	 * Combines one step's MDX with the expression built so far according to the action type: 5
	 * gives INTERSECT, 4 EXCEPT and 7 UNION, each written as OP(current, step); 3 and unknown
	 * types return the step text alone; 1 returns ", " plus the step text and 2 returns ", " plus
	 * the current expression. For example current {A}, step {B} and type 4 give EXCEPT({A}, {B}).
	 */
	private String completeStepMDX(String stepExpression, int actionType, StepFilterInterface step, String currentExpression) {
		StringBuilder MDXExpression = new StringBuilder();
		switch (actionType) {
		case 5:
			
			MDXExpression.append("INTERSECT(")
			.append(currentExpression).append(", ").append(stepExpression)
			.append(")");
			break;

		case 4:      
			MDXExpression. append("EXCEPT(")
			.append(currentExpression).append(", ").append(stepExpression)
			.append(")");
			break;

		case 7:
			
			MDXExpression.append("UNION(")
			.append(currentExpression).append(", ").append(stepExpression)
			.append(")");
			break;

		case 3:
			MDXExpression   = new StringBuilder(stepExpression);
			break;

		case 1:        
			MDXExpression.append(", ").append(stepExpression);       
			break;

		case 2:
			MDXExpression.append(", ").append(currentExpression);
			break;

		default:
			MDXExpression   = new StringBuilder(stepExpression);
			break;
		}

		return MDXExpression.toString();
	}

	/**
	 * Picks the step source in this order: compound step, then role (non-null unless a constructor
	 * was given null, since it defaults to COLUMN), then data item. The drill member map is
	 * recreated on each call.
	 */
	public String generateMDX(DataSelection dataSelection, String currentExpression) throws GenerationException {
		StringBuilder MDXExpression = new StringBuilder();
		_drillMemberList = new LinkedHashMap();

		String stepExpression = null;

		if ((_dataItem == null) && (_compoundStep != null)){
			stepExpression = processSteps(dataSelection, _compoundStep, currentExpression);
		}
		else if ((_dataItem == null) && (_role != null)){
			stepExpression = processSteps(dataSelection, currentExpression);
		}
		else{
			stepExpression = processSteps(dataSelection, _dataItem, currentExpression);
		}

		MDXExpression.append(stepExpression);

		// Drill members collected by trailing navigation steps were not flushed by any later step,
		// so they wrap the final expression here.
		if (! _drillMemberList.isEmpty()){
			String finalizeSteps = processRecursiveMDX(MDXExpression.toString());
			return finalizeSteps;
		}

		return MDXExpression.toString();
	}

	/**
	 * Tell if a member filter step has been processed.
	 */ 
	public boolean isMemberFilterOn(){
		return _isMemberFilterOn;
	}

	/**
	 * Tell if a sorted query with a business query data based or rank filter
	 * also has a sorted result item on this role.
	 */ 
	public boolean isMultiSortWithQueryFilter() {
		return _isMultiSortWithQueryFilter;
	}

	/**
	 * Set the axis where the TOP/BOTTOM is located.
	 * @param axisDefinition the axis name, e.g. ROW_AXIS
	 */
	public void setAxisDefinition(String axisDefinition) {
		this._axisDefinition = axisDefinition;
	}

	/**
	 * Wraps the expression so each pending member is drilled recursively and the drill members
	 * themselves are then removed. With expression X and members m1, m2 the result is
	 * EXCEPT(DRILLDOWNMEMBER({X}, {m1, m2}, RECURSIVE), {m1, m2}). Both callers check that the map
	 * is non-empty first; with no members the trimming below would set a negative length and
	 * throw.
	 */
	private String processRecursiveMDX(String currentExpression) {
		StringBuilder tempExpression = new StringBuilder();
		tempExpression.append("EXCEPT(DRILLDOWNMEMBER({").append(currentExpression).append("}").append(", ");

		Iterator iterator = _drillMemberList.entrySet().iterator(); 
		StringBuilder drillMemberExpression = new StringBuilder("{");
		while (iterator.hasNext()){
			String key = (String)((Map.Entry)iterator.next()).getKey();
			drillMemberExpression.append(key).append(", ");
		}

		// Drops the trailing ", " left by the loop.
		drillMemberExpression.setLength(drillMemberExpression.length()-2);
		drillMemberExpression.append("}");

		tempExpression.append(drillMemberExpression).append(", RECURSIVE), ").append(drillMemberExpression).append(")");

		return tempExpression.toString();
	}

	/**
	 * Set the information about the measure being ranked, used by the
	 * business query rank filter.
	 */
	public void setBottomExcludeMissingMeasures(Map measureBeingRankedMDXVar){
		_measureBeingRankedMDXVar = measureBeingRankedMDXVar;
	}

	/**
	 * Set the measure present in the query and the location of it,
	 * this value is used to combine the tuple filters if the measure is 
	 * the most upper level or the most lower level.
	 * @param measures
	 * @param isMeasureOnBottom
	 */
	public void setMeasures(String measures, boolean isMeasureOnBottom){
		// Read only by processTupleFilter, which passes both values to the tuple merge.
		_measureInQuery = measures;
		_isMeasureOnBottom = isMeasureOnBottom;
	}

	/**
	 * Set the special condition passed on to the business query
	 * data based filter.
	 * @param specialDataBaseFilterCondition
	 */
	public void setSpecialDataBaseFilterCondition(boolean specialDataBaseFilterCondition) {
		this._specialDataBaseFilterCondition = specialDataBaseFilterCondition;
	}

	/**
	 * Applies one step to currentExpression and returns the new expression. initialExpression is
	 * the expression the whole run started from; the member filter and the closing FILTER of a
	 * compound run build on it instead of the running text. Data item filter steps return from
	 * their own branch, while recursive drill steps and any other step, including the business
	 * query filters, fall through to the business query section at the end. paren and sep count
	 * the closing ) and } to append after the generated text.
	 */
	private String processStep(DataSelection dataSelection, StepInterface step, String currentExpression, String initialExpression, DataItem dataItem) throws GenerationException {
		int paren = 0;
		int sep = 0;
		
		StringBuilder MDXExpression = new StringBuilder();
		// A nested compound step gets its own manager, with its own drill member map and negation,
		// and sees the current expression as its initial expression; its result replaces the
		// running expression.
		if (step instanceof CompoundStep){
			CompoundStep cStep = (CompoundStep)step;

			StepManager subManager = new StepManager(cStep);
			subManager.setOLAPValue(_olapValues);

			String compoundExpression = subManager.generateMDX(dataSelection, currentExpression);
			return compoundExpression;
		}

		StepFilterInterface stepFilter= (StepFilterInterface)step;
		int stepActionType =  stepFilter.getActionType();
		boolean specialOperation = false;

		// Action type 6 on a navigation step marks a recursive drill that is only recorded now and
		// applied later.
		if ((stepActionType ==  6) && (step instanceof DataItemNavigationFilter)){
			specialOperation = true;
		}

		// applySeparator says the closings counted in paren and sep must be appended;
		// applyParenFirst marks a compound FILTER opening that may share a closing parenthesis
		// with a UNION or INTERSECT join.
		boolean applySeparator = false;
		boolean applyParenFirst = false;

		if (!specialOperation) {
			// Any step other than a recursive drill first flushes the pending drill members, so
			// the drill wraps only the steps before it; clearing the map keeps them from being
			// applied twice.
			if (! _drillMemberList.isEmpty()){
				currentExpression =  processRecursiveMDX(currentExpression);
				_drillMemberList.clear();
			}

			if((step instanceof DataItemTimeFirstLastPeriodsFilter) || (step instanceof DataItemTimeNParallelPeriodsFilter) ||
					(step instanceof DataItemTimeNPeriodsFilter) ||  (step instanceof DataItemTimeRangeFilter)) {

				// in a compound step, combine with the previous step by the condition
				if ( (_compoundStep != null) && (_previousStepInCompoundStep != null) ) {

					// Negation wins over the condition: EXCEPT (4) when negated, else UNION (7)
					// for OR and INTERSECT (5) for AND; any other condition keeps the step's own
					// action type.
					if (_isNegate)
						stepActionType = 4;
					else if (_condition.equals("OR") )
						stepActionType = 7;
					else if (_condition.equals("AND") )
						stepActionType = 5;
				}

				if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
					_memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression((DataItemTimeFirstLastPeriodsFilter)step, dataSelection);
				} else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
					_memberFilterMDX = TimeNParallelPeriodsFilter.getMDXExpression((DataItemTimeNParallelPeriodsFilter)step, dataSelection);
				} else if (step instanceof DataItemTimeNPeriodsFilter) {
					_memberFilterMDX = TimeNPeriodsFilter.getMDXExpression((DataItemTimeNPeriodsFilter)step, dataSelection);
				} else if (step instanceof DataItemTimeRangeFilter) {
					_memberFilterMDX = TimeRangeFilter.getMDXExpression((DataItemTimeRangeFilter)step, dataSelection);
				} else {            	
					_logger.error("Step is not a valid RelativeTimeFilter step, filter ignored");              
				}
				
				// If the generator returns null the builder stays empty, so this step yields an
				// empty string rather than the previous expression.
				if (_memberFilterMDX != null) {
					String Expression = completeStepMDX(_memberFilterMDX, stepActionType, stepFilter, currentExpression);
					MDXExpression.append(Expression);
				}
				currentExpression = MDXExpression.toString();
				return currentExpression;

			} 
			else if (step instanceof DataItemDataBasedFilter){
				
				StringBuilder filterExp = new StringBuilder();

				// Inside a compound step, consecutive data-based filters are merged: the step
				// whose next step is not a data-based filter opens FILTER({initialExpression},
				// ...), and each step whose previous step was data-based puts the running text and
				// the AND/OR keyword before its own condition, so a run such as A AND B ends as
				// one FILTER over the initial set.
				if (_compoundStep != null){
					if (! (_nextStepInCompoundStep instanceof DataItemDataBasedFilter)){
						filterExp.append("  FILTER({").append(initialExpression).append("}, ");	
						applySeparator = true;
						paren++;
						applyParenFirst = true;						
						if (_isNegate){
							filterExp.append(" NOT (");
							paren++;
						}
					}

					if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter){
						filterExp.append(currentExpression);
						filterExp.append(" ");
						if (_condition.equals("AND")) 
							filterExp.append("AND");
						if (_condition.equals("OR"))
							filterExp.append("OR");
						
						filterExp.append(" ");
					}
					else{
						// A data-based filter that follows a different kind of step is joined to
						// it by UNION or INTERSECT according to the condition.
						if (_previousStepInCompoundStep != null){
							if (_condition.equals("OR")){
								stepActionType = 7;
							}
							else if (_condition.equals("AND")) {
								stepActionType = 5;
							}

						}
					}
				}
				else{
					// Outside a compound step the filter always wraps the running expression and
					// needs one closing parenthesis, or two when negated.
					filterExp.append(" FILTER({").append(currentExpression).append("}, ");
					applySeparator = true;
					paren++;
					if (_isNegate) {
						filterExp.append(" NOT (");
						paren++;
					}
				}

				String filterExpStr = filterExp.toString();
				_dataBasedFilterMDX = DataBasedFilter.getMDXExpression(dataSelection, filterExpStr, (DataItemDataBasedFilter)step, _olapValues);

				// For a UNION or INTERSECT join, one closing parenthesis is held back here and
				// appended after the brace closings below, so the total count is unchanged but
				// that one is placed last.
				if(applyParenFirst && ((stepActionType == 7) || (stepActionType == 5))){
					paren--;
				}

				if (_dataBasedFilterMDX != null) {
					String Expression = completeStepMDX(_dataBasedFilterMDX, stepActionType, stepFilter, currentExpression);
					MDXExpression.append(Expression);

					if (applySeparator) {
						for (int i = 0; i < paren; i++) MDXExpression.append(")");
						for (int i = 0; i < sep; i++) MDXExpression.append("}");

						if(applyParenFirst && ((stepActionType == 7) || (stepActionType == 5))){
							MDXExpression.append(")");
						}
					}
				}

				currentExpression = MDXExpression.toString();
				return currentExpression;

			} 
			else if (step instanceof DataItemMemberPropertiesFilter) {
				StringBuilder filterExp = new StringBuilder();

				// Two filter objects are fetched: the first gets the property name set for the
				// single-property lookup, the second is used to list all properties.
				Filter filter = (Filter) _olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);
				Filter filterForProps = (Filter) _olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);
				MetadataInterface metadataInterface = _olapValues.getMetadataInterface();
				String hierarchyName = _olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME).toString()  ;
				if (_compoundStep != null){
					// Same run-merging scheme as the data-based filters, but the compound prefix
					// is also wrapped in braces, which sep counts for closing.
					if (! (_nextStepInCompoundStep instanceof DataItemDataBasedFilter)){
						filterExp.append(" { FILTER({").append(initialExpression).append("}, ");	
						applySeparator = true;
						paren++;
						sep++;
						applyParenFirst = true;
						if (_isNegate){
							filterExp.append(" NOT (");
							paren++;
						}
					}           
					if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter){
						filterExp.append(currentExpression).append(" ");
						if (_condition.equals("AND"))
							filterExp.append("AND");
						if (_condition.equals("OR"))
							filterExp.append("OR");
						filterExp.append(" ");
					}
					else{
						if (_previousStepInCompoundStep != null){
							if (_condition.equals("OR"))
								stepActionType = 7;

							else if (_condition.equals("AND"))
								stepActionType = 5;
						}
					}
				}
				else{
					filterExp.append(" FILTER({").append(currentExpression).append("}, ");
					applySeparator = true;
					paren++;
					if (_isNegate){
						filterExp.append(" NOT (");
						paren++;
					}
				}

				String filterExpStr = filterExp.toString();
				DataItemMemberPropertiesFilter pF = (DataItemMemberPropertiesFilter) step;
				String propName = pF.getMemberPropertyName();
				filter.setPropertyName(propName);
				PropertyInterface memberProperty = null;
				Class propDataType = null;
				List listOfLevels = new ArrayList();
				boolean continueOn = true;
				try {
					memberProperty = metadataInterface.getProperty(filter);
					// it  won't have the name of the property so we have to 
					// iterate through collection of properties.
					PropertyInterface[] props = metadataInterface.getProperties(filterForProps);
					if (props == null){
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
						}
						continueOn = false;
					}
					else if (props.length == 0){
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
						}
						continueOn = false;
					}
					else {
						// Collects the names of levels whose property matches propName and whose
						// hierarchy unique name equals this data item's hierarchy, both ignoring
						// case; a property found on two levels of that hierarchy yields both level
						// names.
						for (int i = 0; i < props.length ;i++) {
							PropertyInterface property = props[i];
							if (propName.equalsIgnoreCase(property.getName())) {
								LevelInterface level = property.getLevel();
								HierarchyInterface hierarchy = level.getHierarchy();
								String hierarchyUniqueName = hierarchy.getUniqueName();
								if (hierarchyUniqueName.equalsIgnoreCase(hierarchyName)) {
									String levelName = level.getName();
									listOfLevels.add(levelName);
								}
							}
						}
					}
				
					// Unlike a null or empty property list, a failed single-property lookup does
					// not skip the filter.
					if (memberProperty == null) {
						if (_logger.isEnabledFor(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
						}
						// assume it is string type
						propDataType = String.class;
					}
					else {
						propDataType = memberProperty.getDataType();
					}
				}
				catch (OLAPException e) {
					if (_logger.isEnabledFor(Level.ERROR)) {
						_logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), e);
					}
					continueOn = false;
				}
				// A missing or empty property list, or an OLAPException, skips the filter
				// entirely.
				if (continueOn) {
					_memberPropertyFilterMDX = MemberPropertyFilter.getMDXExpression(dataSelection, filterExpStr, (DataItemMemberPropertiesFilter)step, propDataType, dataItem, listOfLevels);	
				}
				else {
					_memberPropertyFilterMDX = null;
				}
				if (_memberPropertyFilterMDX != null) {
					String Expression = completeStepMDX(_memberPropertyFilterMDX, stepActionType, stepFilter, currentExpression);
					MDXExpression.append(Expression);

					if (applySeparator) {
						for (int i = 0; i < paren; i++) MDXExpression.append(")");
						for (int i = 0; i < sep; i++) MDXExpression.append("}");
					}
				}
				else{
					// A skipped or null member property filter keeps the running expression,
					// whereas the other data item branches leave an empty string in that case.
					MDXExpression.append(currentExpression);
				}

				currentExpression = MDXExpression.toString();
				return currentExpression;

			} 
			else if (step instanceof DataItemRankFilter) {
				StringBuilder rankExp = new StringBuilder();

				// In a compound step, a rank filter following another rank filter under OR passes
				// " ," plus the running text to RankFilter; after any other kind of step it is
				// joined by EXCEPT when negated or by UNION for OR, while AND keeps the step's own
				// action type.
				if ( (_compoundStep != null) && (_previousStepInCompoundStep != null) ) {
					if (_previousStepInCompoundStep instanceof DataItemRankFilter) {
						if (_condition.equals("OR")){
							rankExp.append(" ,");
						}
					}
					else{
						if (_isNegate)
							stepActionType = 4;
						else if (_condition.equals("OR"))
							stepActionType = 7;					
					}
				}

				rankExp.append(currentExpression);
				String rankExprStr = rankExp.toString();
				_rankFilterMDX = RankFilter.getMDXExpression(rankExprStr, (DataItemRankFilter)step, _olapValues);
				if (_rankFilterMDX != null) {
					String Expression = completeStepMDX(_rankFilterMDX, stepActionType, stepFilter, currentExpression);
					MDXExpression.append(Expression);
				}

				currentExpression = MDXExpression.toString();
				return currentExpression;

			} 
			else if (step instanceof DataItemMemberFilter) {

				// Same condition mapping as the relative time filters: negation gives EXCEPT, OR
				// gives UNION and AND gives INTERSECT.
				if ( (_compoundStep != null) && (_previousStepInCompoundStep != null) ) {

					if (_isNegate)
						stepActionType = 4;

					else if (_condition.equals("OR") )
						stepActionType = 7;

					else if (_condition.equals("AND") )
						stepActionType = 5;				            	
				}

				// Set before the MDX is built, so it stays true even when MemberFilter returns
				// null.
				_isMemberFilterOn = true;
				// The member set is built from the initial expression, not the running one; the
				// running expression only enters through completeStepMDX.
				_memberFilterMDX = MemberFilter.getMDXExpression(dataSelection, initialExpression, (DataItemMemberFilter)step);

				if (_memberFilterMDX != null) {
					StringBuilder temp = new StringBuilder();        		
					temp.append("{ ").append(_memberFilterMDX).append("} ");					
					String expressionString = completeStepMDX(temp.toString(), stepActionType, stepFilter, currentExpression);
					temp = null;
					// With member MDX M, running expression C and type 5 the result is {
					// INTERSECT(C, { M} )} .
					MDXExpression.append("{ ").append(expressionString).append("} ");
				}               		                    
				currentExpression = MDXExpression.toString();
				return currentExpression;

			} 
			else if (step instanceof DataItemNavigationFilter) {
				// NavigationFilter receives this manager's data item, which is null in the
				// compound and role paths.
				_navigationFilterMDX = NavigationFilter.getMDXExpression(currentExpression, (DataItemNavigationFilter)step, dataSelection, this._dataItem);
				if (_navigationFilterMDX != null) {
					String expression = completeStepMDX(_navigationFilterMDX, stepActionType, stepFilter, currentExpression);
					// In a compound step after the first, the completed navigation expression is
					// joined with the running one; for example condition OR, running C and
					// expression E give { UNION(C, E)}, and negation picks EXCEPT. Otherwise the
					// completed expression is used as is.
					if (_compoundStep != null){
						if (_previousStepInCompoundStep != null){
							if (_isNegate)
								MDXExpression.append("{ EXCEPT(");
							else if (_condition.equals("OR"))
								MDXExpression.append("{ UNION(");
							else if (_condition.equals("AND"))
								MDXExpression.append("{ INTERSECT(");
							
							if (_condition.equals("AND")|| _condition.equals("OR")){	
								MDXExpression.append(currentExpression).append(", ").append(expression);
								applySeparator = true;
								paren++;
								sep++;
							}
							for (int i = 0; i < paren; i++) MDXExpression.append(")");
							for (int i = 0; i < sep; i++) MDXExpression.append("}");
						}
						else{
							MDXExpression.append(expression);
						}
					}
					else{
						MDXExpression.append(expression);	
					}
				}
				currentExpression = MDXExpression.toString();
				return currentExpression;
			}
		} 
		else{
			// recursive drill: collect the members, the drill down is applied later
			String drillMemberName = ((DataItemNavigationFilter)step).getNavigationName();
			// Navigation type 4 adds the member to the pending drill set, where duplicates
			// collapse into one key; any other type removes it, cancelling an earlier drill of the
			// same member.
			if (((DataItemNavigationFilter)step).getNavigationFilterType() == 4){
				_drillMemberList.put(drillMemberName, null);
			}
			else{
				_drillMemberList.remove(drillMemberName);
			}
		}

		/* Business Query filters: data based filters are applied here,
		 * rank and tuple filters are collected and applied after all steps.
		 * */
		BusinessQuery businessQuery = dataSelection;
		// The query sort direction for this role is read for every step reaching this point and
		// compared as text with SORT_NONE.
		String sortDirection = businessQuery.getSortDirection(_role).toString();

		// Rank filters are only collected here; processRankFilter applies the last one after the
		// loop.
		if (step instanceof BusinessQueryRankFilter) {
			_listOfBQRankFilters.add(step);
		}
		else if (step instanceof BusinessQueryDataBasedFilter) {
			// Data-based business query filters are applied immediately; a null result sets the
			// expression to the still-empty builder, which is an empty string.
			String businessQueryDataBasedFilterMDX = BusinessQueryFilterDataBased.getMDXExpression(dataSelection, _specialDataBaseFilterCondition, _axisDefinition, currentExpression, (BusinessQueryDataBasedFilter)step, _olapValues);
			if (businessQueryDataBasedFilterMDX != null) {
				currentExpression = businessQueryDataBasedFilterMDX;
			}
			else {
				currentExpression = MDXExpression.toString();
			}
		}
		else if (step instanceof BusinessQueryTupleFilter) {
			// Tuple filters are collected and merged by processTupleFilter after all steps.
			_listOfBQTupleFilters.add(step);
		}

		// Check whether the query is sorted and a result item on this role
		// is sorted as well.
		
		try {
			// Raises the flag when the query is sorted and some result item on the same role also
			// has its own sort, stopping at the first such item; processRankFilter then skips its
			// sort overlay.
			if (step instanceof BusinessQueryDataBasedFilter || step instanceof BusinessQueryRankFilter) {
				if (! sortDirection.equals("SORT_NONE") ) {
					List dataItemsInModel = dataSelection.getResultItems();
					Iterator iterator = dataItemsInModel.iterator();
					while (iterator.hasNext()) {
						DataItem resultItem = (DataItem)iterator.next();
						Role role = dataSelection.getResultItemRole(resultItem);

						if (role.equals(_role)) {
							String dataSortDir = resultItem.getSortDirection().toString();
							if (!dataSortDir.equals("SORT_NONE")) {
								this._isMultiSortWithQueryFilter = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (MetadataException ex) {
			// A metadata failure during the scan is logged and rethrown as a GenerationException
			// with the cause attached.
			if (_logger.isEnabledFor(Level.ERROR)) {
				Object[] msgArgs = {currentExpression, ex.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				_logger.error(msF.getMessage(_dataSelection.getComputationalLocale()), ex);
			}
			GenerationException ge = new GenerationException((MessageFormatter)null, ex);
			throw ge;
		}
					
		_logger.info(currentExpression);
		return currentExpression;
	}

	/**
	 * Process the by rank sorting field for the sorting step. The field is either
	 * a StringExpression, whose text is used, or another expression, which is
	 * built into its MDX text.
	 * @param measureObject The object holding the by rank field
	 * @param olapValues
	 * @return the field text, or an empty string for any other object
	 * @throws GenerationException 
	 */
	private static String buildByRankSortField(Object measureObject, OLAPValues olapValues) throws GenerationException {
		String measure = "";
		// StringExpression is tested first, so such an object yields its text even if it also
		// satisfies the second test.
		if (measureObject instanceof StringExpression) {
			try {
				measure = ((StringExpression)measureObject).getText();
			}
			catch (MetadataException e) {
				if (_logger.isEnabledFor(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage(), e);
				}
				GenerationException ge = new GenerationException((MessageFormatter)null, e);
				throw ge;
			}

		}
		else if (measureObject instanceof ExpressionInterface) {
			ExpressionInterface measureExpression = (ExpressionInterface)measureObject;
			measure = MDXGenerationUtil.buildCoreExpression(measureExpression, olapValues);
		}
		return measure;
	}

	/**
	 * Walks the compound step's steps in their original order, setting _nextStepInCompoundStep,
	 * _previousStepInCompoundStep and _condition around each processStep call. An empty step list
	 * returns the initial expression unchanged.
	 */
	private String processSteps(DataSelection dataSelection, CompoundStep step, String initialExpression) throws GenerationException {
		StringBuilder MDXExpression = new StringBuilder();
		String currentExpression = initialExpression;

		List conditionsOfSteps = step.getStepsConditions();

		if (_stepsBeingProcessed.size() == 0) return (currentExpression);

		// From here _endOfSteps is the last index to process.
		_endOfSteps--;
		int numberOfConditions = conditionsOfSteps.size();
		numberOfConditions--;

		_isNegate = step.isNegated();
		// Both lists are built reversed and then read from the highest index down, so steps come
		// out in original order: reversed index _endOfSteps is step 0.
		List reversedCompoundSteps = new ArrayList();
		List reversedConditionOfSteps = new ArrayList();

		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber -- ) {
			StepInterface stepInCompoundStep = _stepsBeingProcessed.get(stepNumber);
			reversedCompoundSteps.add(stepInCompoundStep);
		}
		for (int stepNumber = numberOfConditions; stepNumber > -1; stepNumber -- ) {
			String conditionInCompoundStep = (String) conditionsOfSteps.get(stepNumber);
			reversedConditionOfSteps.add(conditionInCompoundStep);
		}

		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber -- ) {
			StepInterface stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(stepNumber);

			int nextNumber = stepNumber;
			nextNumber--;
			if (nextNumber > -1)
				_nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.get(nextNumber);
			else 
				_nextStepInCompoundStep = null;

			currentExpression = processStep(dataSelection, stepInCompoundStep, currentExpression, initialExpression, null);

			_previousStepInCompoundStep = stepInCompoundStep;

			// After step i, _condition becomes condition i, the one joining it to step i + 1. With
			// steps A, B, C and conditions AND, OR, step B runs with AND and step C with OR.
			if (numberOfConditions > -1) {
				_condition = (String)reversedConditionOfSteps.get(numberOfConditions);
			}
			numberOfConditions--;
		}
		
		MDXExpression.append(currentExpression);
		currentExpression = MDXExpression.toString();

		_logger.info(currentExpression);
		return currentExpression;
	}

	/**
	 * Applies the data item's steps in order; this path applies no business query tuple or rank
	 * filters afterwards.
	 */
	private String processSteps(DataSelection dataSelection, DataItem dataItem, String initialExpression) throws GenerationException {
		String currentExpression = initialExpression;

		for(int stepNumber=0; stepNumber<_endOfSteps; stepNumber++) {
			StepInterface step = dataItem.getStep(stepNumber);

			// The data item is passed so member property filters can look up its filter and
			// hierarchy in _olapValues.
			currentExpression = processStep(dataSelection, step, currentExpression, initialExpression, dataItem);

			_logger.info(currentExpression);
		}
		return currentExpression;
	}

	/**
	 * Process a single Business Query tuple filter, using
	 * BusinessQueryFilterTuple.createSingleBusinessQueryFilterTupleExpression()
	 * to give a MDX string expression of the filter.
	 * <br> @param step is BusinessQueryTupleFilter
	 * @return String (MDX), this is a single expression.<br>.
	 * 
	 * @throws GenerationException
	 * 
	 */	
	private String processQueryTupleFilters(BusinessQueryTupleFilter step) throws GenerationException{
		String returnExpression = BusinessQueryFilterTuple.createSingleBusinessQueryFilterTupleExpression(_dataSelection, _role, step, _olapValues);
		MDXGenerationUtil.applyDebugStatement("Create a single BusinessQueryFilterTupleExpression "+returnExpression, this.getClass());
		// A null result is only logged and still returned, and the caller adds it to the list
		// either way.
		if (returnExpression != null) {
			MDXGenerationUtil.applyDebugStatement("BusinessQueryTupleFilter: " + returnExpression, this.getClass());
		} else {
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryFilterTupleNoTupleNoMeasure.txt"));
			}
		}	

		return returnExpression;
	}

	/**
	 * Now we run the rank filter lists. If any - 
	 * 	apply the last one to the main expression
	 * @param initialExpression
	 * @param model
	 * @return the MDX expression with the rank filter applied
	 * @throws GenerationException
	 */
	private String processRankFilter(String initialExpression, BusinessQuery model) throws GenerationException {
		String currentExpression = initialExpression;
		if (!_listOfBQRankFilters.isEmpty()) {

			// Only the last collected rank filter is applied; earlier ones have no effect on the
			// expression.
			Object step = _listOfBQRankFilters.get(_listOfBQRankFilters.size()-1);

			if (step instanceof BusinessQueryRankFilter) {
				String businessQueryRankFilterMDX = BusinessQueryFilterRank.getMDXExpression(currentExpression, (BusinessQueryRankFilter)step, _olapValues, _measureBeingRankedMDXVar);
				// A null result leaves the expression unchanged, and the sort overlay below can
				// still wrap it.
				if (businessQueryRankFilterMDX != null) {
					currentExpression = businessQueryRankFilterMDX;
				}
			}

			String sortDirection = model.getSortDirection(_role).toString();

			// Overlay query sort on top of rank filter
			if ( !this._isMultiSortWithQueryFilter && sortDirection.equals("SORT_NONE")) {
				StringBuilder overLay = new StringBuilder();

				// When column or row totals are ALLTOTAL or SUBTOTAL, HIERARCHIZE restores
				// hierarchy order instead of sorting by a measure.
				if (model.getTotalType(Role.COLUMN).equalsIgnoreCase("ALLTOTAL") ||
						model.getTotalType(Role.COLUMN).equalsIgnoreCase("SUBTOTAL") ||
						model.getTotalType(Role.ROW).equalsIgnoreCase("ALLTOTAL") ||
						model.getTotalType(Role.ROW).equalsIgnoreCase("SUBTOTAL")) {

					overLay.append("HIERARCHIZE(").append(currentExpression).append(")");
				}
				else {
					overLay.append("ORDER(").append(currentExpression).append(",");
					// Default sort key, the current member of the measure caption, used when there
					// are no qualifiers.
					String measure = _olapValues.getMeasureCaption() + ".CURRENTMEMBER";
					List<Object> listOfMeas = ((BusinessQueryRankFilter)(step)).getRankQualifiers();
					if (listOfMeas != null) {
						if (listOfMeas.size() > 0) {
							if (listOfMeas.size() > 1) {
								overLay.append("(");
							}
							int index = 1;
							// Each qualifier becomes a sort key, and one whose text is empty
							// repeats the previous key; qualifiers giving [M].[A] and an empty
							// text produce ORDER(X,([M].[A],[M].[A]), BASC), while a single
							// qualifier is written without the inner parentheses.
							for(Object measureObject : listOfMeas){
								String measureText = buildByRankSortField(measureObject, _olapValues);
								if (measureText.length() > 0) {
									measure = measureText;
								}
								overLay.append(measure);

								if (index < listOfMeas.size()) {
									overLay.append(",");
								}
								index++;
							}                		
						}
						else {
							overLay.append(measure);
						}
					}
					else {
						overLay.append(measure);
					}       	

					if (listOfMeas != null && listOfMeas.size() > 1) {
						overLay.append(")");
					}

					overLay.append(", BASC)");
				}
				String bQFilterMDX = overLay.toString();
				currentExpression = bQFilterMDX;
			}
		}
		return currentExpression;		
	}

	/**
	 * Business Query tuple filtering is for multi-select. Each single tuple
	 * expression is created and all of them are merged into the main
	 * expression with a UNION/EXCEPT command.
	 * @param initialExpression
	 * @return the MDX expression with the tuple filters applied
	 * @throws GenerationException
	 */
	private String processTupleFilter(String initialExpression) throws GenerationException {
		String currentExpression = initialExpression;
		/**
		 * used to store each tuple processed and send into BusinessQueryFilterTuple.mergeEachTupleExceptExpression
		 */
		List listOfTupleExpression = new ArrayList();

		_listOfTupleFiltersCombined.clear();   

		// reset
		currentExpression = initialExpression;
		// Run the tuple filter lists. If any - 
		//   a) first make all single tuple filters (_listOfBQTupleFilters > 0)
		//   b) merge them into the main expression
		if (!_listOfBQTupleFilters.isEmpty()) {              

			// Each single tuple expression is built in the order the filters were collected.
			Iterator iterator = _listOfBQTupleFilters.iterator();
			MDXGenerationUtil.applyDebugStatement("Processing business query tuple by gathering  each one up and merge into one MDX string.", this.getClass());
			while (iterator.hasNext()) {
				BusinessQueryTupleFilter step = (BusinessQueryTupleFilter)iterator.next();
				String singleProcessCrossjoin = processQueryTupleFilters(step);
				listOfTupleExpression.add(singleProcessCrossjoin);
			}


			BusinessQueryTotal totalObject = new BusinessQueryTotal(this._dataSelection, this._role);
			// The running expression is passed through generateAddParents and wrapped in braces
			// before the tuples are merged using the measure layout given by setMeasures.
			currentExpression = "{ " + totalObject.generateAddParents(currentExpression, false) + "}";
			
			currentExpression = BusinessQueryFilterTuple.mergeEachTupleExceptExpression(currentExpression, listOfTupleExpression, _measureInQuery, _isMeasureOnBottom);        	

			// Clearing the list means a later call on this manager finds no tuple filters and
			// returns its input unchanged.
			_listOfBQTupleFilters.clear();
			_listOfTupleFiltersCombined.clear();
            
			MDXGenerationUtil.applyDebugStatement("Merging all single tuple filter expression into a UNION/EXCEPT command", this.getClass());
		}
		
		return currentExpression;
	}
	
	/**
	 * Applies the role's steps in order, then merges the collected tuple filters and finally the
	 * last rank filter, so the rank filter and its sort overlay form the outermost wrapper.
	 */
	private String processSteps(DataSelection dataSelection, String initialExpression) throws GenerationException {
		String currentExpression = initialExpression;

		for(int stepNumber=0; stepNumber < _endOfSteps; stepNumber ++ ) {
			StepInterface step = dataSelection.getStep(stepNumber, _role);
            
			currentExpression = processStep(dataSelection, step, currentExpression, initialExpression, null);
			MDXGenerationUtil.applyDebugStatement(currentExpression, this.getClass());
		}       

		// now carry out the tuple filter and rank filters.
		// Process any tuple filter 
		currentExpression = processTupleFilter(currentExpression);

		// Process any rank filter
		currentExpression = processRankFilter(currentExpression, dataSelection);	
				
		return currentExpression;
	}

	/**
	 * Must be set before generateMDX; data-based, member property and rank steps read it, and
	 * nested compound managers are given the same reference.
	 */
	public void setOLAPValue(OLAPValues olapValues) {
		this._olapValues = olapValues;
	}
        
}
