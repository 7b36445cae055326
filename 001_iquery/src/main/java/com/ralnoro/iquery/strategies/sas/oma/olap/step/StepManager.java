/*
 * Turns the ordered filter steps of a data item, of one role of a data selection, or of a compound
 * step into one MDX set expression, each step wrapping or combining the text left by the step
 * before. generateMDX picks the step source from the constructor used, processSteps walks the
 * list, and processStep builds each step's MDX with the per-kind generators and joins it to the
 * running text through completeStepMDX's action types. Instance fields carry state between steps:
 * the hierarchy, cube and dimension of the data item, the neighbouring steps and AND/OR condition
 * inside a compound step, and drill members that become a recursive drilldown before the next
 * ordinary step or at the end. A compound step inside the list is handled by a fresh StepManager,
 * so its neighbour state stays apart from the outer list's.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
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
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Fields such as _drillMemberList, _condition, _metaI and _isMultiSortWithQueryFilter persist
 * across the processStep calls of one instance, so each instance works on one step list.
 */
public class StepManager {

	/**
	 * Step source when built from a data item; when null, generateMDX takes the compound or role
	 * path instead.
	 */
	private DataItem _dataItem;

	/**
	 * Number of steps processed, counted from index 0; the compound path turns it into the last
	 * index in place.
	 */
	private int _endOfSteps;

	/**
	 * Drill member names collected by navigation steps with action type 6, used as a set with null
	 * values; generateMDX replaces it with an empty map on each call.
	 */
	private Map _drillMemberList = null;

	/**
	 * Non-null only on the compound path; processStep tests it to decide whether the neighbour and
	 * condition rules apply.
	 */
	private CompoundStep _compoundStep;

	/**
	 * Step list taken at construction; the compound path reads steps from it, and its size sets
	 * _endOfSteps for the full-list constructors.
	 */
	private List _stepsBeingProcessed;

	/**
	 * Condition joining the step just processed to the next one in a compound step; only "AND" and
	 * "OR" are tested, and it stays null until the first step is done.
	 */
	private String _condition = null;

	/**
	 * Step processed just before the current one in a compound step; null while the first step
	 * runs.
	 */
	private StepInterface _previousStepInCompoundStep = null;

	/**
	 * Step after the current one in a compound step; null for the last, which is where a run of
	 * data-based filters opens its FILTER.
	 */
	private StepInterface _nextStepInCompoundStep = null;

	/**
	 * Last MDX fragment built for each step kind; each step of that kind overwrites it and reads
	 * it back right away.
	 */
	private String _dataBasedFilterMDX = null;

	private String _memberPropertyFilterMDX = null;

	private String _rankFilterMDX = null;

	/**
	 * Shared by the time filters and the member filter.
	 */
	private String _memberFilterMDX = null;

	private String _navigationFilterMDX = null;

	/**
	 * Copied from CompoundStep.isNegated on the compound path; it turns time, member, rank and
	 * navigation steps into EXCEPT and adds NOT ( to filter predicates.
	 */
	private boolean _isNegate = false;

	/**
	 * Role whose steps and sort direction are used; null unless the manager was built from a data
	 * selection.
	 */
	private Role _role = null;

	/**
	 * _cubeName, _dim and _hierarchy are set by getDataItemInfo; the member-properties step needs
	 * all three and returns initialExpression if any is null.
	 */
	private String _cubeName = null;

	private String _dim = null;

	/**
	 * OLAP metadata fetched on the first member-properties step and reused for later ones.
	 */
	private MetadataInterface _metaI = null;

	private Hierarchy _hierarchy = null;

	/**
	 * Set when a query rank or data-based filter meets a sort on both the role and one of its
	 * result items; never reset, so it reports whether any step so far hit that case.
	 */
	private boolean _isMultiSortWithQueryFilter = false;

	private static final Logger _logger = Logger.getLogger(StepManager.class);

	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Full step list of the data item; _role stays null, so generateMDX takes the data item path.
	 */
	public StepManager(DataItem dataItem) {
		this._dataItem = dataItem;
		this._compoundStep = null;
		this._stepsBeingProcessed = dataItem.getSteps();
		this._endOfSteps = _stepsBeingProcessed.size();
	}

	/**
	 * Steps of one role; with _dataItem and _compoundStep left null, generateMDX chooses the role
	 * path, and _role is later passed to getSortDirection.
	 */
	public StepManager(DataSelection ds, Role role) {
		this._role = role;
		this._stepsBeingProcessed = ds.getSteps(role);
		this._endOfSteps = _stepsBeingProcessed.size();
	}

	/**
	 * Processes only the first stepNumber steps; _stepsBeingProcessed is left unset, which the
	 * data item path does not need because it reads steps through getStep.
	 */
	public StepManager(DataItem dataItem, int stepNumber) {
		this._dataItem = dataItem;
		this._compoundStep = null;
		this._endOfSteps = stepNumber;
	}

	/**
	 * Used by processStep for a compound step nested in a list, with the compound's own steps.
	 */
	public StepManager(CompoundStep compoundStep) {
		this._dataItem = null;
		this._compoundStep = compoundStep;
		this._stepsBeingProcessed = compoundStep.getSteps();
		this._endOfSteps = _stepsBeingProcessed.size();
	}

	/**
	 * Processes the first stepNumber steps; since the compound path reads index stepNumber - 1 and
	 * down, stepNumber must not exceed the list size.
	 */
	public StepManager(CompoundStep compoundStep, int stepNumber) {
		this._dataItem = null;
		this._compoundStep = compoundStep;
		this._stepsBeingProcessed = compoundStep.getSteps();
		this._endOfSteps = stepNumber;
	}

	/**
	 * Meaningful only after generateMDX has run.
	 */
	public boolean isMultiSortWithQueryFilter() {
		return _isMultiSortWithQueryFilter;
	}

	/**
	 * Applies the steps of the compound step, the role or the data item to the given expression and returns the
	 * resulting MDX, wrapped in a recursive drill when drill members were collected.
	 */
	public String generateMDX(DataSelection ds, String currentExpression) throws GenerationException {
		// A fresh map on each call, so drill members never carry over between calls on the same
		// instance.
		_drillMemberList = new HashMap();
		String stepExpression = null;
		// Dispatch follows the constructor used: compound step first, then role, otherwise data
		// item, including the constructor limited by stepNumber.
		if ((_dataItem) == null && (_compoundStep != null)) {
			stepExpression = processSteps(ds, _compoundStep, currentExpression);
		} else if ((_dataItem) == null && (_role != null)) {
			stepExpression = processSteps(ds, currentExpression);
		} else {
			stepExpression = processSteps(ds, _dataItem, currentExpression);
		}

		// Members still pending after the last step were not flushed by a later ordinary step, so
		// the whole result is wrapped here.
		if (!_drillMemberList.isEmpty()) {
			String finalizeSteps = processRecursiveMDX(stepExpression);
			return finalizeSteps;
		}
		return stepExpression;
	}

	/**
	 * Returns a recursive MDX string
	 * 
	 * @param currentExpression
	 * @return recursive MDX string
	 */
	private String processRecursiveMDX(String currentExpression) {
		// For expression {[A]} and members [X] and [Y] the result is EXCEPT(DRILLDOWNMEMBER({[A]},
		// {[X], [Y]}, RECURSIVE), {[X], [Y]}): the members are drilled recursively and then the
		// drilled members themselves are removed. Member order follows HashMap iteration, which is
		// unspecified.
		StringBuffer tempExpression = new StringBuffer();
		tempExpression = new StringBuffer("EXCEPT(");
		tempExpression = tempExpression.append("DRILLDOWNMEMBER(");
		tempExpression = tempExpression.append(currentExpression).append(", ");

		// construct the recursive member set
		Set expandedMembers = _drillMemberList.keySet();

		Iterator iterator = expandedMembers.iterator();
		StringBuffer drillMemberExpression = new StringBuffer("{");
		while (iterator.hasNext()) {
			String checkLab = iterator.next().toString();
			// escape single quotes in the member name
			checkLab = replaceQuote(checkLab);
			drillMemberExpression.append(checkLab).append(", ");
		}
		// Drops the trailing ", "; both callers first check that the map is non-empty, so at least
		// one member and its separator were appended.
		drillMemberExpression.setLength(drillMemberExpression.length() - 2);
		drillMemberExpression.append("}");

		// complete the recursive mdx string
		tempExpression.append(drillMemberExpression).append(", RECURSIVE), ").append(drillMemberExpression).append(")");
		return tempExpression.toString();
	}

	/**
	 * Returns the MDX statement for the steps of a data item
	 * 
	 * @param ds
	 * @param dataItem
	 * @param initialExpression
	 * @return MDX statement of the data item's steps
	 * @throws GenerationException
	 */
	private String processSteps(DataSelection ds, DataItem dataItem, String initialExpression) throws GenerationException {

		String currentExpression = initialExpression;

		// Must run before the loop: it fills _hierarchy, _cubeName and _dim, which a
		// member-properties step reads.
		getDataItemInfo(dataItem);

		// build each step
		for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {

			StepInterface step = dataItem.getStep(stepNumber);
			// Each step receives the previous step's output; initialExpression is also passed so
			// member steps can start from it and failing steps can fall back to it.
			currentExpression = processStep(ds, step, currentExpression, initialExpression, dataItem);
		}

		return currentExpression;
	}

	private String processSteps(DataSelection ds, String initialExpression) throws GenerationException {
		String currentExpression = initialExpression;

		// build each step
		for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {
			// Role steps have no data item, so getDataItemInfo is not run and any
			// member-properties step on this path returns initialExpression.
			StepInterface step = ds.getStep(stepNumber, _role);
			currentExpression = processStep(ds, step, currentExpression, initialExpression, null);
		}
		return currentExpression;
	}

	/**
	 * The hierarchy comes from the expression itself or from an OLAP resource-aware string
	 * expression; any other expression leaves hierarchy, cube and dimension unchanged. Cube and
	 * dimension come from the first real level, with an All level at index 0 skipped in favour of
	 * index 1.
	 */
	private void getDataItemInfo(DataItem dataItem) {

		ExpressionInterface expression = dataItem.getExpression();
		if (expression instanceof Hierarchy) {
			this._hierarchy = (Hierarchy) expression;
		} else {
			if (expression instanceof OLAPResourceAwareStringExpression) {
				OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expression;
				this._hierarchy = olapRASE.getHierarchy();
			}
		}

		if (_hierarchy != null) {
			List levels = null;
			Object[] msgArgs2;
			ArrayMessageFormatter msF;
			Dimension dim = null;
			try {
				levels = _hierarchy.getLevels();

				// A hierarchy with no levels, or with only an All level, leaves _cubeName and _dim
				// null, which later makes any member-properties step fall back to
				// initialExpression.
				if (levels == null) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						msgArgs2 = new Object[] { dataItem.toString(), expression.toString(),
								IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt") };
						msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return;
				}
				if (levels.size() == 0) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						msgArgs2 = new Object[] { dataItem.toString(), expression.toString(),
								IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt") };
						msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return;
				}
				com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
				// Levels [All, Year, Month] give Year as the top level; a list holding only the
				// All level is logged and ends the lookup.
				if (topLevel instanceof AllLevel) {
					if (levels.size() == 1) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							msgArgs2 = new Object[] { dataItem.toString(), expression.toString(),
									IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt") };
							msF = new ArrayMessageFormatter(2, msgArgs2);
							_logger.error(msF.toString());
						}
						return;
					}
					topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
				}
				dim = topLevel.getOwningDimension();
				if (dim != null) {
					Cube owningCube = dim.getOwningCube();
					// Without an owning cube, the cube of the data item's business model is used.
					if (owningCube != null) {
						this._cubeName = owningCube.getCubeName();
					} else {
						this._cubeName = OLAPConnectionInfoUtil.getCube(dataItem.getBusinessModel()).getCubeName();
					}
					this._dim = dim.getDimensionName();

				}
			} catch (MetadataException e) {
				// Lookup failures are logged, not rethrown; _hierarchy may already be set while
				// cube and dimension stay null.
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					msgArgs2 = new Object[] { dataItem.toString(), expression.toString(), e.getLocalizedMessage(),
							IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt") };
					msF = new ArrayMessageFormatter(2, msgArgs2);
					_logger.error(msF.toString());
				}
				return;
			} catch (GenerationException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					msgArgs2 = new Object[] { dataItem.toString(), expression.toString(), e.getLocalizedMessage(),
							IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt") };
					msF = new ArrayMessageFormatter(2, msgArgs2);
					_logger.error(msF.toString());
				}
				return;
			}
		}
	}

	/**
	 * Runs the steps of a compound step in list order, keeping _previousStepInCompoundStep,
	 * _nextStepInCompoundStep and _condition current so processStep can join each step to the one
	 * before it.
	 */
	private String processSteps(DataSelection dataSelection, CompoundStep step, String initialExpression) throws GenerationException {
		StringBuffer MDXExpression = new StringBuffer();
		String currentExpression = initialExpression;
		String conditionInCompoundStep;
		List conditionsOfSteps = step.getStepsConditions();
		StepInterface stepInCompoundStep;
		// An empty compound step passes the expression through unchanged.
		if (_stepsBeingProcessed.size() == 0) {
			return currentExpression;
		}
		// _endOfSteps now holds the last index; a second call on the same instance would lower it
		// again.
		_endOfSteps = _endOfSteps - 1;
		int numberOfConditions = conditionsOfSteps.size();
		numberOfConditions = numberOfConditions - 1;
		_isNegate = step.isNegated();
		List reversedCompoundSteps = new ArrayList();
		List reversedConditionOfSteps = new ArrayList();
		// Both lists are reversed here and then read from the top index down, which restores the
		// original order: for steps [s0, s1, s2] the reversed list is [s2, s1, s0], and indices 2,
		// 1, 0 yield s0, s1, s2.
		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
			stepInCompoundStep = (StepInterface) _stepsBeingProcessed.get(stepNumber);
			reversedCompoundSteps.add(stepInCompoundStep);
		}
		for (int stepNumber = numberOfConditions; stepNumber > -1; stepNumber--) {
			conditionInCompoundStep = (String) conditionsOfSteps.get(stepNumber);
			reversedConditionOfSteps.add(conditionInCompoundStep);
		}

		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
			stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(stepNumber);

			int nextNumber = stepNumber;
			// The entry one index lower in the reversed list is the following step in the original
			// order; the last step gets null.
			if (--nextNumber > -1) {
				_nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.get(nextNumber);
			} else {
				_nextStepInCompoundStep = null;
			}
			currentExpression = processStep(dataSelection, stepInCompoundStep, currentExpression, initialExpression, null);
			_previousStepInCompoundStep = stepInCompoundStep;
			// The condition is set after its step is processed, so condition k joins step k and
			// step k + 1: with steps [a, b] and conditions [AND], a runs with no previous step and
			// _condition null, then b runs with previous a and AND. Once the conditions run out,
			// _condition keeps its last value.
			if (numberOfConditions > -1) {
				_condition = (String) reversedConditionOfSteps.get(numberOfConditions);
			}
			numberOfConditions--;
		}
		MDXExpression.append(currentExpression);
		currentExpression = MDXExpression.toString();
		return currentExpression;
	}

	/**
	 * Doubles each single quote, then collapses each run of four back to two, so text that is
	 * already escaped stays as it was: a'b becomes a''b, and a''b stays a''b. Text with no quote
	 * is returned as given.
	 */
	private static String replaceQuote(String checkLabel) {
		String checkLab = checkLabel;
		int quotePosition = checkLab.indexOf("'");
		if (quotePosition > -1) {
			String checkLabel2 = checkLab.replaceAll("'", "''");
			checkLabel = checkLabel2.replaceAll("''''", "''");
			return checkLabel;
		}
		return checkLabel;
	}

	/**
	 * Compound steps recurse; navigation steps with action type 6 only record drill members; the
	 * data item step kinds each return from their own branch; other steps, such as query-level
	 * rank and data-based filters, fall through to the code after that branch. Most failures are
	 * logged and answered with initialExpression, which drops the output of the earlier steps.
	 */
	private String processStep(DataSelection ds, StepInterface step, String currentExpression, String initialExpression, DataItem dataItem) {

		int paren = 0;
		int sep = 0;
		int stepActionType;

		StringBuffer MDXExpression = new StringBuffer();

		// deal first with compound steps, as we parse them via a recursive call to Step Manager with the sublist of
		// steps and then complete them as one step
		if (step instanceof CompoundStep) {
			// The nested manager has its own drill map and neighbour fields, so the inner AND/OR
			// state does not mix with this list; its result replaces the running expression
			// outright.
			CompoundStep cStep = (CompoundStep) step;
			StepManager sm = new StepManager(cStep);
			String compoundExpression = null;
			try {
				compoundExpression = sm.generateMDX(ds, currentExpression);
				return compoundExpression;
			} catch (GenerationException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
							IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					_logger.error(msF.toString());
				}
				return initialExpression;
			}

		}// non compound steps below here
		// Every non-compound step must implement StepFilterInterface; otherwise the cast throws
		// ClassCastException.
		StepFilterInterface sf = (StepFilterInterface) step;
		stepActionType = sf.getActionType();

		boolean specialOperation = false;

		// action type 6 on a navigation filter collects drill members
		if (stepActionType == 6 && step instanceof DataItemNavigationFilter) {
			specialOperation = true;
		}
		boolean applySeparator = false;
		boolean applyParenFirst = false;

		if (!specialOperation) {
			// Pending drill members are folded in before any ordinary step, so the drilldown
			// applies to the set built so far and the new step works on the drilled result.
			if (!_drillMemberList.isEmpty()) {
				currentExpression = processRecursiveMDX(currentExpression);
				_drillMemberList.clear();
			}
			// step can now be one of the standard steps passed with the _stepBeingProcessed list, that we then select and
			// call a MDX generation
			// See the appropriate classes for details
			if (step instanceof DataItemTimeFirstLastPeriodsFilter || step instanceof DataItemTimeNParallelPeriodsFilter
					|| step instanceof DataItemTimeNPeriodsFilter || step instanceof DataItemTimeRangeFilter) {
				// Inside a compound step, any step after the first has its action type replaced:
				// negation gives 4 (EXCEPT), otherwise OR gives 7 (UNION) and AND gives 5
				// (INTERSECT). The first step, and any step outside a compound step, keep their
				// own action type.
				if (_compoundStep != null) {
					if (_previousStepInCompoundStep != null) {
						if (_isNegate) {
							stepActionType = 4;
						} else if (_condition.equals("OR")) {
							stepActionType = 7;
						} else if (_condition.equals("AND")) {
							stepActionType = 5;
						}
					}
				}
				if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
					_memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression((DataItemTimeFirstLastPeriodsFilter) step);
				}
				if (step instanceof DataItemTimeNParallelPeriodsFilter) {
					_memberFilterMDX = TimeNParallelPeriodsFilter.getMDXExpression((DataItemTimeNParallelPeriodsFilter) step);
				}
				if (step instanceof DataItemTimeNPeriodsFilter) {
					_memberFilterMDX = TimeNPeriodsFilter.getMDXExpression((DataItemTimeNPeriodsFilter) step);
				}
				if (step instanceof DataItemTimeRangeFilter) {
					_memberFilterMDX = TimeRangeFilter.getMDXExpression((DataItemTimeRangeFilter) step);
				}
				// If the generator returns null, the step yields an empty string.
				if (_memberFilterMDX != null) {
					String Expression = completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
				}
				currentExpression = replaceQuote(MDXExpression.toString());
				return currentExpression;
			} else if (step instanceof DataItemDataBasedFilter) {
				try {
					StringBuffer filterExp = new StringBuffer();
					// For a run of data-based filters in a compound step, the FILTER over
					// initialExpression is opened on the last filter of the run, the one whose
					// next step is not a data-based filter, and each later filter in the run takes
					// the previous output plus AND or OR as its prefix, so the run's predicates
					// end up in one FILTER.
					if (_compoundStep != null) {
						if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {
							// paren and sep count the ( and { opened in the prefix so the same
							// number can be closed after the step text: one of each for {
							// FILTER({, and one more ( for NOT (.
							filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
							applySeparator = true;
							paren = paren + 1;
							sep = sep + 1;
							applyParenFirst = true;
							if (_isNegate) {
								filterExp.append(" NOT (");
								paren = paren + 1;
							}
						}
						if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {
							filterExp.append(currentExpression).append(" ");
							if (_condition.equals("AND")) {
								filterExp.append("AND");
							}
							if (_condition.equals("OR")) {
								filterExp.append("OR");
							}
							filterExp.append(" ");
						} else if (_previousStepInCompoundStep != null) {
							if (_condition.equals("OR")) {
								stepActionType = 7;
							} else if (_condition.equals("AND")) {
								stepActionType = 5;
							}
						}
					} else {
						// Outside a compound step, the filter applies to the running expression
						// rather than to initialExpression.
						filterExp.append(" FILTER({").append(currentExpression).append("}, ");
						applySeparator = true;
						paren = paren + 1;
						if (_isNegate) {
							filterExp.append(" NOT (");
							paren = paren + 1;
						}
					}
					_dataBasedFilterMDX = DataBasedFilter.getMDXExpression(ds, filterExp.toString(), (DataItemDataBasedFilter) step);
					/*
					 * need to correct the "paren" stuff because if the "step is in a "chain" with a member step(normal
					 * case) then any parentheses are included by the member step.
					 */
					if (applyParenFirst) {
						// Lowering paren here and appending one ) after the braces below keeps the
						// count the same but moves that ) after the }: with action 7, paren 1 and
						// sep 1, the ) that completeStepMDX adds after UNION(current, and the
						// filter text closes the FILTER when the generated text keeps the prefix,
						// and the } and the final ) then close the brace and the UNION.
						if (stepActionType == 7 || stepActionType == 5) {
							paren = paren - 1;
						}
					}
				} catch (GenerationException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
								IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return initialExpression;
				}
				if (_dataBasedFilterMDX != null) {
					String Expression = completeStepMDX(_dataBasedFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
					if (applySeparator) {
						// Closing order: paren times ), then sep times }, then the extra ) for a
						// step joined by UNION or INTERSECT.
						for (int i = 0; i < paren; i++)
						{
							MDXExpression.append(")");
						}
						for (int i = 0; i < sep; i++)
						{
							MDXExpression.append("}");
						}
						if (applyParenFirst) {
							if (stepActionType == 7 || stepActionType == 5) {
								MDXExpression.append(")");
							}
						}
					}
				}
				currentExpression = replaceQuote(MDXExpression.toString());
				return currentExpression;

			} else if (step instanceof DataItemMemberPropertiesFilter) {

				// filter names one property and is used for its data type; filter1 has no property
				// name and lists every property of the hierarchy, used to find the levels that
				// carry it.
				Filter filter = new Filter();
				Filter filter1 = new Filter();

				// These values are filled only by getDataItemInfo, so on the role and compound
				// paths this step always returns initialExpression.
				if (_hierarchy == null || _cubeName == null || _dim == null) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), _cubeName, filter.toString(),
								IQDataServicesResourceBundle.getStringResource("OLAPValuesNullHier.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return initialExpression;
				}
				try {
					StringBuffer filterExp = new StringBuffer();
					// The prefix follows the same rules as the data-based filter branch, with the
					// neighbours tested for DataItemDataBasedFilter, not for member-property
					// filters.
					if (_compoundStep != null) {
						if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {
							filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
							applySeparator = true;
							paren = paren + 1;
							sep = sep + 1;
							applyParenFirst = true;
							if (_isNegate) {
								filterExp.append(" NOT (");
								paren = paren + 1;
							}
						}
						if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {
							filterExp.append(currentExpression).append(" ");
							if (_condition.equals("AND")) {
								filterExp.append("AND");
							}
							if (_condition.equals("OR")) {
								filterExp.append("OR");
							}
							filterExp.append(" ");
						} else if (_previousStepInCompoundStep != null) {
							if (_condition.equals("OR")) {
								stepActionType = 7;
							} else if (_condition.equals("AND")) {
								stepActionType = 5;
							}
						}
					} else {
						filterExp.append(" FILTER({").append(currentExpression).append("}, ");
						applySeparator = true;
						paren = paren + 1;
						if (_isNegate) {
							filterExp.append(" NOT (");
							paren = paren + 1;
						}
					}
					// The OLAP metadata is taken through the hierarchy's dimension on first use. If it
					// cannot be had, _metaI stays null and the step is skipped just below.
					if (_metaI == null) {
						try {
							OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
							olapServerUtil.setOlapMetadata(_hierarchy.getOwningDimension());
							_metaI = olapServerUtil.getOlapMetadata();
						} catch (MetadataException e) {
							// Left null, which is logged just below.
						}
					}
					if (_metaI == null) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							String[] msgArgs2 = new String[] {
									initialExpression,
									IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.OLAPEX.noMeta.txt"
											) };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
							_logger.error(msF.toString());
						}
						return initialExpression;
					}
					filter.setCubeName(_cubeName);
					filter.setDimensionName(_dim);

					String hierarchyName = null;

					try {
						hierarchyName = _hierarchy.getHierarchyName();
					} catch (MetadataException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), _cubeName,
									IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt") };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
							_logger.error(msF.toString());
						}
						return initialExpression;
					}

					filter.setHierarchyName(hierarchyName);

					filter1.setHierarchyName(hierarchyName);
					filter1.setCubeName(_cubeName);
					filter1.setDimensionName(_dim);

					DataItemMemberPropertiesFilter pF = (DataItemMemberPropertiesFilter) step;
					String propName = pF.getMemberPropertyName();
					filter.setPropertyName(propName);

					PropertyInterface propL = null;
					Class propDataType = null;
					List listOfLevels = new ArrayList();
					propL = _metaI.getProperty(filter);
					PropertyInterface[] props = _metaI.getProperties(filter1);

					if (props == null) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), _cubeName, filter.toString(),
									IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt") };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
							_logger.error(msF.toString());
						}
						return initialExpression;
					}

					// Collects the names of the levels in this hierarchy that carry a property
					// with this name, and both comparisons ignore case: a property found on levels
					// Product and Item of this hierarchy gives [Product, Item].
					for (int i = 0; i < props.length; i++) {
						PropertyInterface p1 = props[i];
						if (propName.equalsIgnoreCase(p1.getName())) {
							LevelInterface l1 = p1.getLevel();
							HierarchyInterface h1 = l1.getHierarchy();
							String s1 = h1.getName();
							if (s1.equalsIgnoreCase(hierarchyName)) {
								String levelName = l1.getName();
								listOfLevels.add(levelName);
							}
						}
					}
					// A property that cannot be looked up is logged and treated as String-typed,
					// so the step is still generated.
					if (propL == null) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), filter.toString(),
									IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt") };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
							_logger.error(msF.toString());
						}
						propDataType = String.class;
					} else {
						propDataType = propL.getDataType();
					}
					_memberPropertyFilterMDX = MemberPropertyFilter.getMDXExpression(ds, filterExp.toString(),
							(DataItemMemberPropertiesFilter) step, propDataType, dataItem, listOfLevels);
					if (applyParenFirst) {
						if (stepActionType == 7 || stepActionType == 5) {
							paren = paren - 1;
						}
					}
				} catch (GenerationException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), _cubeName, e.getLocalizedMessage(),
								IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return initialExpression;
				} catch (OLAPException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), filter.toString(), e.getLocalizedMessage(),
								IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return initialExpression;
				}
				if (_memberPropertyFilterMDX != null) {
					String Expression = completeStepMDX(_memberPropertyFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
					if (applySeparator) {
						for (int i = 0; i < paren; i++)
						{
							MDXExpression.append(")");
						}
						for (int i = 0; i < sep; i++)
						{
							MDXExpression.append("}");
						}
						if (applyParenFirst) {
							if (stepActionType == 7 || stepActionType == 5) {
								MDXExpression.append(")");
							}
						}
					}
				}
				// Unlike the other branches, this result is not passed through replaceQuote.
				currentExpression = MDXExpression.toString();
				return currentExpression;
			}
			if (step instanceof DataItemRankFilter) {
				StringBuffer rankExp = new StringBuffer();
				// Consecutive rank filters joined by OR get " ," before the running expression in
				// the text given to RankFilter, and joined by AND they get nothing added. After a
				// step of another kind, negation gives action 4 and OR gives 7, while AND keeps
				// the step's own action type.
				if (_compoundStep != null) {
					if (_previousStepInCompoundStep != null) {
						if (_previousStepInCompoundStep instanceof DataItemRankFilter) {
							if (_condition.equals("OR")) {
								rankExp.append(" ,");
							}
						} else {
							if (_isNegate) {
								stepActionType = 4;
							} else if (_condition.equals("OR")) {
								stepActionType = 7;
							}
						}
					}
				}
				rankExp.append(currentExpression);
				String rankExprStr = rankExp.toString();
				_rankFilterMDX = RankFilter.getMDXExpression(rankExprStr, (DataItemRankFilter) step);
				if (_rankFilterMDX != null) {
					MDXExpression.append(completeStepMDX(_rankFilterMDX, stepActionType, sf, currentExpression));
				}
				currentExpression = replaceQuote(MDXExpression.toString());
				return currentExpression;
			}

			else if (step instanceof DataItemMemberFilter) {
				// The same replacement of the action type as for the time filters.
				if (_compoundStep != null) {
					if (_previousStepInCompoundStep != null) {
						if (_isNegate) {
							stepActionType = 4;
						} else if (_condition.equals("OR")) {
							stepActionType = 7;
						} else if (_condition.equals("AND")) {
							stepActionType = 5;
						}
					}
				}
				try {
					// Built from initialExpression, not from the running expression; the action
					// type then joins the result to the running expression.
					_memberFilterMDX = MemberFilter.getMDXExpression(ds, initialExpression, (DataItemMemberFilter) step);
				} catch (GenerationException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
								IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateMemberStep.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
						_logger.error(msF.toString());
					}
					return initialExpression;

				}
				if (_memberFilterMDX != null) {
					String Expression = completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
				}
				// Not passed through replaceQuote.
				currentExpression = MDXExpression.toString();
				return currentExpression;
			}

			else if (step instanceof DataItemNavigationFilter) {
				_navigationFilterMDX = NavigationFilter.getMDXExpression(currentExpression, (DataItemNavigationFilter) step);
				if (_navigationFilterMDX != null) {
					String Expression = completeStepMDX(_navigationFilterMDX, stepActionType, sf, currentExpression);
					// In a compound step after the first step, the completed text is combined with
					// the running expression a second time: with OR, running expression {[A]} and
					// completed text X give { UNION({[A]}, X)}. AND uses INTERSECT and negation
					// uses EXCEPT.
					if (_compoundStep != null) {

						if (_previousStepInCompoundStep != null) {
							if (_isNegate) {
								MDXExpression.append("{ EXCEPT(");
							} else if (_condition.equals("OR")) {
								MDXExpression.append("{ UNION(");
							} else if (_condition.equals("AND")) {
								MDXExpression.append("{ INTERSECT(");
							}
							if (_condition.equals("AND") || _condition.equals("OR")) {
								MDXExpression.append(currentExpression).append(", ").append(Expression);
								applySeparator = true;
								paren = paren + 1;
								sep = sep + 1;
							}
							for (int i = 0; i < paren; i++) {
								MDXExpression.append(")");
							}
							for (int i = 0; i < sep; i++) {
								MDXExpression.append("}");
							}
						} else {
							MDXExpression.append(Expression);
						}
					} else {
						MDXExpression.append(Expression);
					}
				}
				currentExpression = replaceQuote(MDXExpression.toString());
				return currentExpression;
			}
		} else {
			// Filter type 4 adds the member to the pending drill set and any other type removes
			// it, so a later step can cancel an earlier drill; the expression itself is left
			// unchanged here.
			String drillMemberName = ((DataItemNavigationFilter) step).getNavigationName();
			if (((DataItemNavigationFilter) step).getNavigationFilterType() == 4) {
				_drillMemberList.put(drillMemberName, null);
			} else {
				_drillMemberList.remove(drillMemberName);
			}

		}
		// Reached by type-6 navigation steps and by any step that none of the branches above
		// handled, such as query rank and data-based filters.
		BusinessQuery bs = ds;
		String sortDirection = null;
		// Without a data selection the sort direction counts as SORT_NONE, which also keeps the
		// result-item scan below from reading the null selection.
		if (bs == null) {
			sortDirection = "SORT_NONE";
		} else {
			// _role is null on the data item and compound paths.
			sortDirection = bs.getSortDirection(this._role).toString();
		}

		// A null result from either generator leaves the running expression unchanged;
		// MDXExpression then only feeds the debug message.
		if (step instanceof BusinessQueryRankFilter) {
			String businessQueryRankFilterMDX = BusinessQueryFilterRank.getMDXExpression(currentExpression, (BusinessQueryRankFilter) step);
			if (businessQueryRankFilterMDX != null) {
				businessQueryRankFilterMDX = replaceQuote(businessQueryRankFilterMDX);
				currentExpression = businessQueryRankFilterMDX;
			} else {
				MDXExpression.append(currentExpression);
			}
		} else if (step instanceof BusinessQueryDataBasedFilter) {
			String businessBusinessQueryDataBasedFilterMDX = null;
			try {
				businessBusinessQueryDataBasedFilterMDX = BusinessQueryFilterDataBased.getMDXExpression(ds, currentExpression,
						(BusinessQueryDataBasedFilter) step);
			} catch (GenerationException e) {
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					Object[] msgArgs2 = new Object[] { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
							IQDataServicesResourceBundle.getStringResource("StepManagerFilterGenE.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					_logger.error(msF.toString());
				}
			}
			if (businessBusinessQueryDataBasedFilterMDX != null) {
				businessBusinessQueryDataBasedFilterMDX = replaceQuote(businessBusinessQueryDataBasedFilterMDX);
				currentExpression = businessBusinessQueryDataBasedFilterMDX;
			} else {
				MDXExpression.append(currentExpression);
			}
		}
		/*
		 * detect whether a query filter or rank is combined with a sort on a result item of this role
		 */

		try {
			// The flag is set when the query has a sort for this role and at least one result item
			// of the same role also has a sort; the scan stops at the first such item.
			if ((step instanceof BusinessQueryDataBasedFilter || step instanceof BusinessQueryRankFilter)
					&& !sortDirection.equals("SORT_NONE")) {
				List resultItems = ds.getResultItems();
				Iterator iterator = resultItems.iterator();
				while (iterator.hasNext()) {
					DataItem resultItem = (DataItem) iterator.next();
					Role roleResultItem = ds.getResultItemRole(resultItem);

					if (roleResultItem.equals(this._role)) {
						String dataSortDir = resultItem.getSortDirection().toString();
						if (!dataSortDir.equals("SORT_NONE")) {
							_isMultiSortWithQueryFilter = true;
							break;
						}
					}
				}
			}
		} catch (MetadataException ex) {
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(ex.getLocalizedMessage(), ex);
			}

		}

		if (!_isMultiSortWithQueryFilter) {
			// with no sort defined, order the ranked set by its rank measure
			if (sortDirection.equals("SORT_NONE") && step instanceof BusinessQueryRankFilter) {
				StringBuffer overLay = new StringBuffer();
				overLay.append("ORDER(").append(currentExpression).append(",");
				// Default sort key when the rank filter has no qualifiers, giving ORDER(<ranked
				// set>,[MEASURES].CURRENTMEMBER, BASC); otherwise the first qualifier is used.
				String measure = "[MEASURES].CURRENTMEMBER";
				List listOfMeas = ((BusinessQueryRankFilter) step).getRankQualifiers();
				if (listOfMeas != null && listOfMeas.size() > 0) {
					try {
						measure = getRankQualifier(listOfMeas);
					} catch (GenerationException e) {
						// A qualifier that cannot be turned into MDX skips the ordering and
						// returns the ranked set as it is.
						return currentExpression;
					}
				}
				overLay.append(measure).append(", BASC)");
				String bQFilterMDX = overLay.toString();
				currentExpression = replaceQuote(bQFilterMDX);
			}
		}
		MDXGenerationUtil.applyDebugStatement("MDX expression at end of step processing" + MDXExpression.toString(), this.getClass());
		return currentExpression;

	}

	/**
	 * Joins a step's MDX to the running expression by action type: 1 gives ", " plus the step
	 * text, 2 gives ", " plus the running expression, 3 gives the step text alone and logs a
	 * not-supported message, and 4, 5 and 7 wrap both in EXCEPT, INTERSECT or UNION. Any other
	 * value, 6 included, gives the step text alone. Example: running {[A]}, step {[B]}, type 4
	 * gives EXCEPT({[A]}, {[B]}).
	 */
	private String completeStepMDX(String stepExpression, int actionType, StepFilterInterface step, String currentExpression) {
		StringBuffer MDXExpression = new StringBuffer();
		switch (actionType)
		{
			case 1:
				MDXExpression.append(", ").append(stepExpression);
				break;
			case 2:
				MDXExpression.append(", ").append(currentExpression);
				break;
			case 3:
				MDXExpression.append(stepExpression);
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					Object[] msgArgs2 = new Object[] {
							currentExpression,
							IQDataServicesResourceBundle.getStringResource("StepManagerInsertNotSupport.txt")};
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					_logger.error(msF.toString());
				}
				break;
			case 4:
				MDXExpression.append("EXCEPT(").append(currentExpression).append(", ").append(stepExpression).append(")");
				break;
			case 5:
				MDXExpression.append("INTERSECT(").append(currentExpression).append(", ").append(stepExpression).append(")");
				break;
			case 7:
				MDXExpression.append("UNION(").append(currentExpression).append(", ").append(stepExpression).append(")");
				break;
			default:
				MDXExpression.append(stepExpression);

		}
		MDXGenerationUtil.applyDebugStatement("MDX expression at end of step processing as completed step: " + MDXExpression.toString(), this
				.getClass());
		return MDXExpression.toString();
	}

	/**
	 * Turns a rank qualifier into MDX: a measure gives its unique name, a data item must have the
	 * measure structure and a string-type expression gives a Measures member built from the item's
	 * label, and anything else throws GenerationException.
	 */
	private static String buildCoreExpression(ExpressionInterface expression) throws GenerationException {
		StringBuffer coreExpression = new StringBuffer();
		DataItem da = null;

		if (expression instanceof Measure) {

			// a measure supplies its unique name directly
			try {
				// Returned without replaceQuote, unlike the data item case.
				return ((Measure) expression).getUniqueName();
			} catch (MetadataException e) {
				Object[] msgArgs2 = new Object[] { IQDataServicesResourceBundle.getStringResource(
						"MDXGenerationMeasureLevelNameException.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(expression.toString());
				}
				throw new GenerationException(e, msF.toString());
			}
		} else if (expression instanceof DataItem) {

			// a data item must have the measure structure
			da = (DataItem) expression;
			String Exp = da.getLabel();
			expression = da.getExpression();
			StructureOfDataItem struct = da.getStructure();
			// A data item of any other structure is rejected before its expression is examined.
			if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
				Object[] msgArgs2 = new Object[] { expression.toString(), struct.toString() };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				if (_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(msF.toString());
				}
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource(
						"BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
			} else {

				// check the contents
				if (expression instanceof Measure) {
					String measure = getMeasureExpression((Measure) expression);
					coreExpression.append(measure);
				} else if ((expression instanceof ResourceAwareStringExpression || expression instanceof StringExpression)) {
					// The label goes into the member name as it is; replaceQuote below doubles any
					// single quote in it.
					coreExpression.append("[Measures].[&1").append(Exp).append("]");
				} else {
					Object[] msgArgs2 = new Object[] { IQDataServicesResourceBundle.getStringResource(
							"BusinessQueryDataBasedBadStringTypeForDataItem.txt") };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					if (_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(expression.toString());
					}
					throw new GenerationException(msF.toString());
				}
			}
			return replaceQuote(coreExpression.toString());
		}

		else {
			Object[] msgArgs2 = new Object[] { IQDataServicesResourceBundle.getStringResource(
					"BusinessQueryDataBasedBadTypeForDataItem.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(expression.toString());
			}
			throw new GenerationException(msF.toString());
		}
	}

	private static String getMeasureExpression(Measure measure) {
		String measureName = null;

		return measureName;

	}

	/**
	 * Only the first qualifier is turned into MDX; StringExpression is tested first, so its text
	 * is returned before the wider ExpressionInterface case is tried.
	 */
	private static String getRankQualifier(List listOfMeas) throws GenerationException {
		Object[] msgArgs2;
		ArrayMessageFormatter msF;
		if (listOfMeas.size() == 0) {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("StepManagerRankQualifierIsEmpty.txt"
					));
		}

		try {

			// only the first qualifier is used
			Object obj = listOfMeas.get(0);
			if (obj instanceof StringExpression) {
				StringExpression s = (StringExpression) obj;
				return (s.getText());
			} else if (obj instanceof ExpressionInterface) {
				// buildCoreExpression accepts a Measure or a DataItem
				ExpressionInterface da = (ExpressionInterface) obj;
				return buildCoreExpression(da);

			}
			// unsupported qualifier type
			return ("");

		} catch (MetadataException e) {
			// Metadata failures are rethrown as GenerationException with the cause kept, and
			// processStep answers that by skipping the ORDER.
			msgArgs2 = new Object[] { IQDataServicesResourceBundle.getStringResource("StepManagerBadMeasureExc.txt") };
			msF = new ArrayMessageFormatter(2, msgArgs2);
			throw new GenerationException(e, msF.toString());
		}
	}
}
