package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.IServerStatusHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class used by Generation functionality in the SAS xml/oma strategy.
 *
 */
public class MDXGenerationUtil {

	/**
	 * Keys compared case-insensitively in getTypeOfSortString to pick the DataItemActionType or
	 * BusinessQueryActionType sort names.
	 */
	public static final String BusinessQuerySort = "BusinessQuerySort"; //$NON-NLS-1$
	public static final String DataItemSort     = "DataItemSort"; //$NON-NLS-1$
	public static final String DEFAULT_CONSTRUCTOR_BEHAVIOR = "DEFAULT_CONSTRUCTOR_BEHAVIOR"; //$NON-NLS-1$

	public static final String IQ_IGNORE_STATE_OF_ISESSION = "IGNOREISESSION"; //$NON-NLS-1$
	public static final String IQ_INTERNAL_GENERATION      = "GENERATION"; //$NON-NLS-1$

	// stings used in generating mdx
	public static final String LEFT_PARENTHESIS = "( "; //$NON-NLS-1$
	public static final String MDX_LEFT_BRACKET = "{ "; //$NON-NLS-1$
	public static final String MDX_LEFT_SET_SEPERATOR = "["; //$NON-NLS-1$
	public static final String MDX_RIGHT_BRACKET = "} "; //$NON-NLS-1$
	public static final String MDX_RIGHT_SET_SEPERATOR = "]";   //$NON-NLS-1$
	public static final String MEMBER     = ".MEMBERS"; //$NON-NLS-1$
	public static final String NEWLINE    = System.getProperty("line.separator"); //$NON-NLS-1$
	public static final String RIGHT_PARENTHESIS = " )"; //$NON-NLS-1$
	public static final String TABOVER    = "     "; //$NON-NLS-1$
	public static final String XJOIN      = "CROSSJOIN"; //$NON-NLS-1$

	private static final String VERSION_NEW_MDXGENERATION_BEGAN = "9.02"; //$NON-NLS-1$
	private static final String WARNING_GET_SERVER_VERSION = "OLAPStrategyRemoteExceptionGetServVer.txt"; //$NON-NLS-1$
	
	private static final Logger _logger = Logger.getLogger(MDXGenerationUtil.class);
	private static final Logger _ovLogger = Logger.getLogger(OLAPValues.class);
	private static final Level ERROR_LEVEL = Level.ERROR;
	private static final Level INFO_LEVEL = Level.INFO;
	private static final Level WARN_LEVEL = Level.WARN;
	
	/**
	 * A method to modify the text so it has All_Member as one of the members
	 * for the string clause that returns the members of a Dimension/Hierarchy.
	 * Users have the option to select the DDL and have the
	 * left over to be added to the parents.
	 * @param resultItem A <code>DataItem</code> object.
	 * @param clause The string MDX clause.
	 * @param olapValues OLAPValues for the current query.
	 * @return A string with or without the All Total member added.
	 */
	public static String addAllMemberToAddParents(DataItem resultItem, String clause, OLAPValues olapValues) {
		StringBuilder allDataItem = new StringBuilder(500);
		
		if (olapValues.doesFilterDDLHaveTotal(resultItem)) {
			String allDataItemLabel = olapValues.getAllTotalLabelForDDL(resultItem);
		
			// A null or empty All label leaves the clause unchanged even when the DDL filter has a
			// total.
			if  ((allDataItemLabel != null) && (allDataItemLabel.length() > 0)) {
				// Example: with label "[Time].[All]" and clause "X.MEMBERS" the result is
				// "{{[Time].[All]},X.MEMBERS}".
				allDataItem.append("{{").append(allDataItemLabel).append("},").append(clause).append("}");
			} else {
				allDataItem.append(clause);
			}
		}else {
			allDataItem.append(clause);
		}
		
		return allDataItem.toString();
	}

	/**
	 * repair the problem with single quotes that would terminate a string
	 * and create a problem in MDX
	 * @param text the text to repair
	 */
	public static String repairQuotes(String text) {
		// text must be non-null; indexOf throws NullPointerException otherwise.
		String returnValue = text;
		String single_quote = "'"; //$NON-NLS-1$
		if (text.indexOf(single_quote) > -1) {
			// Example: O'Brien becomes O''Brien, which MDX reads back as a single quote inside a
			// quoted string.
			returnValue = text.replace(single_quote, "''"); //$NON-NLS-1$
		}
		return returnValue;
	}
	
	/**
	 * Add to the addingList entries to the addedToList.
	 * @param addedToList The <code>List<code> that will be added to.
	 * @param addingList The <code>List<code> that will be added from.
	 */
	public static void addToList(List addedToList, List addingList) {
		if ((addingList != null) && (addingList.size() > 0)) {
			addedToList.addAll(addingList);
		}
	}
	
	/**
	 * A utility method to apply debug statements.
	 * 
	 * @param message
	 *        <code>String</code> The message to log in the debug level
	 * @param thisClass
	 *        <code>Class</code> The class that is being called
	 * 
	 */
	public static void applyDebugStatement(String message, Class thisClass) {
		Logger clsLogger = Logger.getLogger(thisClass);
		if (clsLogger.isDebugEnabled()) {
			clsLogger.debug(message);
		}
	}

	/**
	 * Apply filter attributes to the value and return a <code>String</code> with that value attached.
	 * @param value
	 *            The string version of a filter value.
	 * @param memberTuple
	 *            The <code>MemberTuple</code> holding the filter attributes.
	 * @return A <code>String</code> with the values inserted.
	 */
	public static String applyFilterAttributes(String value, MemberTuple memberTuple) {
		StringBuilder valueWithAttributes = new StringBuilder();
		if (memberTuple.isIncludeAllDescendents()) {
			valueWithAttributes.append(NEWLINE).append("Descendants(").append(value).append(")");
		} else {
			valueWithAttributes.append(NEWLINE).append(value);
		}
		
		return valueWithAttributes.toString();
	}
	
	/**
	 * Return whether the 2 list are exactly the same or not.
	 * Return true if they are different and false if they
	 * are the same.
	 * @param input1 The first <code>List</code> type object to compare.
	 * @param input2 The second <code>List</code> type object to compare.
	 * @return <code>boolean</true> if the lists are different.
	 */
	public static boolean areListsDifferent(List input1, List input2) {
		boolean isDifferent = false;
		// Two empty lists count as the same.
		if ((input1.size() == 0) && (input2.size() == 0)){
			return isDifferent;
		}
		// overall check for size before checking the items
		if (input1.size() == input2.size()){
			Iterator iterator = input1.iterator();
			int count = 0;
            
			while (iterator.hasNext()) {
				Object objectInList1 = iterator.next();
				// input2 is read by index, so a linked list makes this quadratic.
				Object objectInList2 = input2.get(count);
				count++;
                
				// Strings compare by text ignoring case; all other elements compare with equals.
				if ((objectInList1 instanceof String) && (objectInList2 instanceof String)) {
					if (!objectInList1.toString().equalsIgnoreCase(objectInList2.toString())) {
						isDifferent = true;
						return isDifferent;
					}
				} else if (!objectInList1.equals(objectInList2)) {
					isDifferent = true;
					return isDifferent;
				}
			}
		} else { // they are not the same length and have to be different
			isDifferent = true;
			return isDifferent;
		}
		
		return isDifferent;
	}
	
	/**
	 * Whether the value equals <code>Boolean.TRUE</code>.
	 * @param <code>Object</code> value
	 * @return true if the value is <code>Boolean.TRUE</code>, false otherwise.
	 */
	protected static boolean BooleanObjectValue(Object value) {
		// value must be non-null; a null value throws NullPointerException.
		if (value.equals(Boolean.TRUE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A <code>Boolean</code> containing this value if true, false otherwise.
	 * @param <code>String</code> value
	 * @return A <code>Boolean</code> object with a value of true.
	 */
	protected static Boolean BooleanStringValueOf(String value) {
		// Anything other than "true" in any case gives FALSE; null throws.
		if (value.equalsIgnoreCase("true")) { //$NON-NLS-1$
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
	/**
	 * A <code>Boolean</code> containing this value if true, false otherwise.
	 * @param <code>boolean</code> value
	 * @return A <code>Boolean</code> object with a value of true.
	 */
	protected static Boolean BooleanValue(boolean value) {
		return value ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Handle building a FilterExpression From a FilterItem object.
	 * This is to be used only when the report has only the orphaned filters.
	 * @param filter The <code>FilterItem</code> instance.
	 * @param filterDataItem The <code>DataItem</code> with the filter.
	 * @param model The <code>DataSelection</code> being worked with.
	 * @param olapValues The <code>OLAPValues</code> object used in this generation pass.
	 * @throws GenerationException when something goes very wrong.
	 * @return A <code>String</code> that represents the DataBased filter with the core expression embedded to it.
	 */
	public static String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem, DataSelection model, OLAPValues olapValues) throws GenerationException {
		StringBuilder asClause = new StringBuilder();
		String coreExpression = buildMembersDefinition(filterDataItem, olapValues, model);
		
		ExpressionInterface filterExpression = filter.getExpression();
		
		StepInterface step = generateStepsForFilterExpression(filterExpression);
		
		// No step (for example a member filter with no member names) leaves the members
		// unfiltered.
		if(step == null){
		    return coreExpression;
		}
		
		String filterId = ""; //$NON-NLS-1$
		try {
			filterId = filter.getID();
		} catch (InvalidIDException iE) {
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filter.toString());
            }
			rethrowAsGenerationException(msF, iE);
		}
		// getID may return null without throwing; that case fails the same way as an invalid ID.
		if (filterId == null){
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filter.toString());
            }
			throw new GenerationException(msF);
		}
		boolean isOldByGroup = false;
		// An empty filter ID skips the by-group check, so such member filters are never treated as
		// by-group.
		if ((filterExpression instanceof MemberFilterExpression) && (filterId.length() > 0)){
			isOldByGroup = isOldByGroupExpression(filterExpression, model, filterId, filter);
		} 
		if (step instanceof DataItemMemberFilter) {
			// A member filter here must be a slicer or old by-group filter; any other member
			// filter ends generation.
			if ( !((filterExpression instanceof SlicerFilterExpression) || (isOldByGroup))){
				// only SlicerFilterExpression and ByGroup filters are expected here
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilBadMemFilter.txt")); //$NON-NLS-1$
			}
			asClause.append(MemberFilter.getMDXExpression (model, coreExpression, (DataItemMemberFilter)step));
		} else if (step instanceof DataItemDataBasedFilter){
			StringBuilder filterExp = new StringBuilder();
			// The data-based filter is wrapped as "{ FILTER({core}, <condition>) }"; the closing
			// ") }" is appended after the condition.
			filterExp.append(" { FILTER({").append(coreExpression).append("}, "); //$NON-NLS-1$ //$NON-NLS-2$
			asClause.append (DataBasedFilter.getMDXExpression (model, filterExp.toString(), (DataItemDataBasedFilter)step, olapValues)).append(") }"); //$NON-NLS-1$
		} else if (step instanceof CompoundStep) {
			StepManager manager = new StepManager((CompoundStep)step);
			manager.setOLAPValue(olapValues);
			asClause.append(manager.generateMDX(model, coreExpression));
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug ("Building AS Clause for orphaned filter: " + asClause.toString()); //$NON-NLS-1$
		}
		
		return asClause.toString();
	}
	
    /**
    * A utility to build a key for the cache. This cache will hold repeat members
    * queries that are requested from prompts and other areas.
    * 
    * @param businessModel
    *            The specific <code>BusinessModel</code> that is requesting this key.
    * @param constructor
    *            A <code>String</code> naming the constructor behavior; the
    *            internal generation value adds the filter labels to the key.
    * @throws GenerationException
    *             when a problem occurs buildling the key.
    * 
    * @return the key as a <code>String</code>.
    */
	public static String buildCacheKey(BusinessModel businessModel,String constructor) throws GenerationException {
		// Key is user name + cube name + filter key, concatenated with no separator; e.g. "joe" +
		// "Sales" + "None" gives "joeSalesNone".
		String fullKey = null;
		try{
			String key1 = businessModel.getSession().getUserContext().getName();
			String key2 = OLAPConnectionInfoUtil.getCubeName(businessModel);
			String key3 = buildFilterKey(businessModel,constructor);
			// A blank filter key becomes "None" so keys without filters stay distinct from ones
			// with a whitespace-only suffix.
			if (key3.trim().length() == 0){
		    	key3 = "None";   //$NON-NLS-1$
			}
			fullKey = key1 + key2 + key3;
		}catch(RemoteException e){
			throw new GenerationException(e,IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.badKey.txt")); //$NON-NLS-1$
		}
		return fullKey;
	}
	
	/**
	 * A utility to construct the core expression for the <code>ExpressionInterface</code>
	 * of a <code>DataItem</code>. For measures the unique name in the metadata
	 * will be used.
	 * @param expression The <code>ExpressionInterface</code> that contains the information needed
	 * to build the core expression.
	 * @param olapValues The <code>OLAPValues</code> that is managing the state of this execution
	 * of the <code>OLAPStrategy</code>.
	 * @return A <code>String</code> representing the core Expression.
	 * @throws GenerationException
	 * */
	public static String buildCoreExpression(ExpressionInterface expression, OLAPValues olapValues) throws GenerationException {
		String returnValue = ""; //$NON-NLS-1$
		try {
			DataSelection dataSelection = olapValues.getDataSelection();
			// Measures resolve directly to their unique name.
			if (expression instanceof Measure) {
				String measureName = null;
				measureName = ((Measure)expression).getUniqueName();
				returnValue = measureName;
				return returnValue;
			} else if((expression instanceof ConstantExpression) || (expression instanceof StringExpression) || (expression instanceof Prompt)){
				returnValue = getExpressionValue(expression, dataSelection);
				return returnValue;
			}
			// Any other expression type that is not a DataItem fails this cast with
			// ClassCastException.
			MDXVariable mdxVar = (MDXVariable)olapValues.getOLAPValue((DataItem)expression, OLAPItemType.MDXVARIABLE);
			if (expression instanceof DataItem) {
				StructureOfDataItem structure = ((DataItem)expression).getStructure();
				BusinessModel model = ((DataItem)expression).getBusinessModel();
				Role role = Role.COLUMN;
				
				if (model instanceof DataSelection) {
					role = ((DataSelection)model).getResultItemRole( (DataItem)expression);
				}

				if (role == null){
					role = Role.COLUMN;
				}
				if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
					ExpressionInterface expr = ((DataItem)expression).getExpression();
					if (expr instanceof Measure) {
						// A trailing space is appended to measure data items, unlike the plain
						// measure path above.
						returnValue = ((Measure)expr).getUniqueName()+" "; //$NON-NLS-1$
						return returnValue;
					}
				}
			}
			if (mdxVar != null) {
				returnValue = mdxVar.getLabel();
				return returnValue;
			} else{
				// A DataItem without a cached variable gets a new one labelled with the measure
				// caption; it is not stored in olapValues here.
				MDXVariable mdxVariable = new MDXVariable(olapValues.getMetadataInterface(), (DataItem)expression,true,dataSelection);
				mdxVariable.setLabel(olapValues.getMeasureCaption());
				returnValue = mdxVariable.getLabel();
				return returnValue;
			}
		} catch (MetadataException e) {
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt")}; //$NON-NLS-1$
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(expression.toString());
            }
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			rethrowAsGenerationException(msF, e);
		}
		return returnValue;
	}
	
	/**
	 * This method builds a list of DataItems found as resources of DataItems, calculated measures
	 * or TimeExpressionMeasures (currently). These will need to have thier SummaryFunction values
	 * looked up and used for the DataItems in the Result list of this <code>Query<code>.
	 * @param model A DataSelectionInterface object.
	 * @param resultItems A listof all result items.
	 * @return A <code>List</code> of the labels of result items that are used by other result items.
	 */
	public static List buildDataItemListInOtherDataItems(DataSelection model, List resultItems) {
		List dataItemInDataItemsRelativeToOther = new ArrayList();
		List dataItemInDataItems = new ArrayList();
		
		ListIterator resultIterator = resultItems.listIterator();
		while (resultIterator.hasNext() ){
			Object item = resultIterator.next();
			
			ExpressionInterface expression = null;
			String label = null;
			
			if (item instanceof DataItem) {
				expression = ((DataItem)item).getExpression();
				label = ((DataItem)item).getLabel();
			}
			if (expression != null) {
				if ((expression instanceof OLAPResourceAwareStringExpression) || (expression instanceof TimeExpressionMeasure) ||
						(expression instanceof FractionOfTotalExpression)) {
                    
					dataItemInDataItems.add(label);
				}
			}
		}
		
		resultIterator = resultItems.listIterator();
		while (resultIterator.hasNext() ) {
			Object item = resultIterator.next();
			List dataListOfItems = null;
			
			if (item instanceof DataItem) {
				ExpressionInterface expression = ((DataItem)item).getExpression();
				if (expression instanceof OLAPResourceAwareStringExpression) {
					dataListOfItems = ((DataItem)item).getResources(DataItem.class, 2);
					ListIterator innerIterator = dataListOfItems.listIterator();
					
					while ( innerIterator.hasNext() ) {
						Object itemA = innerIterator.next();
						if (itemA instanceof DataItem){
							// A calculated measure lists itself among its resources; matching
							// labels are skipped.
							if (!((DataItem)itemA).getLabel().equals(((DataItem)item).getLabel())) {
								// a calculated measure lists itself among its resources; skip it
								dataItemInDataItemsRelativeToOther.add(itemA);
							}
						}
					}			
				} else if (expression instanceof TimeExpressionMeasure) {
					dataListOfItems = ((DataItem)item).getResources(DataItem.class, 2);
					ListIterator innerIterator = dataListOfItems.listIterator();
                    
					while ( innerIterator.hasNext() ) {
						Object itemA = innerIterator.next();
						if (itemA instanceof DataItem){
							dataItemInDataItemsRelativeToOther.add(itemA);
						}
					}			
				} else if (expression instanceof FractionOfTotalExpression) {
					FractionOfTotalExpression fTE = (FractionOfTotalExpression)expression;
					dataItemInDataItemsRelativeToOther.add(fTE.getNumerator());
				}
			}
		}
		// The result holds labels, not DataItems.
		List dataItemThatAreContainsInOtherDataItems = new ArrayList();
		
		ListIterator relativeIterator = dataItemInDataItemsRelativeToOther.listIterator();
		
		while (relativeIterator.hasNext()) {
			Object item = relativeIterator.next();
			String label = null;
			if (item instanceof DataItem){
				label = ((DataItem)item).getLabel();
			}
			
			// Only items that are themselves calculated, time or fraction-of-total result items
			// count; each label is added once.
			if (dataItemInDataItems.contains(label)) {
				int i = dataItemInDataItems.indexOf(label);
				Object o = dataItemInDataItems.get(i);
				if (!dataItemThatAreContainsInOtherDataItems.contains(o)) {
					dataItemThatAreContainsInOtherDataItems.add(o);
				}
			}
		}
		
		dataItemInDataItems.clear();
		dataItemInDataItemsRelativeToOther.clear();
		
		return dataItemThatAreContainsInOtherDataItems;
		
	}
	
	public static List buildDataItemListInSort(DataSelection model, boolean allSort) {
		List allDataItemInAnySort = new ArrayList();
		// repeats are allowed in this <code>List</code>.
		List morelist = new ArrayList();
		
		// Sort lists may nest a List of items; only its DataItems are kept, and repeats stay.
		ListIterator sortIterator = model.getSortCriteria(Role.ROW).listIterator();
		while (sortIterator.hasNext() ) {
			Object item = sortIterator.next();
			if (item instanceof DataItem) {
				allDataItemInAnySort.add((DataItem)item);
			} else if (item instanceof List) {
				morelist.addAll((List)item);
			}
		}
		
		sortIterator = model.getSortCriteria(Role.COLUMN).listIterator();
		while (sortIterator.hasNext() ) {
			Object item = sortIterator.next();
			if (item instanceof DataItem) {
				allDataItemInAnySort.add((DataItem)item);
			} else if (item instanceof List) {
				morelist.addAll((List)item);
			}
		}
		
		// allSort also takes each result item's own sort criteria.
		if(allSort){
		    ListIterator listIt = model.getResultItems().listIterator();
		    while(listIt.hasNext()) {
		        Object item = listIt.next();
		        if(item instanceof DataItem) {
		            //This is a result item. Check to see if it has a data item
		            //based sort.
		            DataItem daItem = (DataItem)item;
		            morelist.addAll(daItem.getSortCriteria());
		        }
		    }
		}
		
		ListIterator moreIterator = morelist.listIterator();
		while(moreIterator.hasNext() ) {
			Object item = moreIterator.next();
			if (item instanceof DataItem) {
				allDataItemInAnySort.add((DataItem)item);
			}
		}
		
		return allDataItemInAnySort;
	}
	
	/**
	 * This method builds a list of DataItems found in the steps of the query.
	 * @param model A DataSelectionInterface object.
	 * @param includeDataItemsInSteps The <code>boolean</code> allows the inclusion of steps that
	 * are in the result items. This allows the calculated measure's steps to be included in this behavior.
	 * @return A <code>List</code> of the DataItems found in the steps.
	 */
	public static List buildDataItemListInSteps(DataSelection model, boolean includeDataItemsInSteps) {
		List<DataItem> dataItemInSteps = new ArrayList<DataItem>();
		// this is only row and columns steps. It will not find steps in a result item.
		List<StepInterface> allStepInQuery = new ArrayList<StepInterface>(model.getSteps(Role.ROW));
        MDXGenerationUtil.addToList(allStepInQuery, model.getSteps(Role.COLUMN));
		
		Iterator<StepInterface> outerLoop = allStepInQuery.iterator();
		while (outerLoop.hasNext()) {
			StepInterface step = outerLoop.next();
			// 65535 is used as the resource search depth throughout, so nested resources are all
			// collected.
			dataItemInSteps.addAll(step.getResources(DataItem.class, 65535));
		}
		
		if(!includeDataItemsInSteps){
		    return dataItemInSteps;
		}
		
		ListIterator listIt = model.getResultItems().listIterator();
		while(listIt.hasNext()) {
		    // Result items must all be DataItems; any other entry throws ClassCastException.
		    DataItem resultItem = (DataItem)listIt.next();
		    if(resultItem.hasSteps()) {
		        List steps = resultItem.getSteps();
		        if(steps.size() > 0) {
		            // The result item itself is added before the data items its steps use.
		            dataItemInSteps.add(resultItem);
		            Iterator iterator = steps.iterator();
		            while(iterator.hasNext()) {
		                StepInterface resultStep = (StepInterface)iterator.next();
		    			dataItemInSteps.addAll(resultStep.getResources(DataItem.class, 65535));
		            }
		        }
		    }
		}    
		
		return dataItemInSteps;
	}

    /**
     * Build Filter key for the Query. The key includes the filter labels.
     * @param businessModel the <code>BusinessModel</code> object.
     * @param constructor the constructor behavior of the caller.
     * @return A <code>String</code> that represents the filter key.
     * @throws GenerationException when there is a problem reading the filters.
     */
    private static String buildFilterKey(BusinessModel businessModel,String constructor) throws GenerationException {
        String key3 = ""; //$NON-NLS-1$
    	// Only look-through selections or internal generation get filter labels in the key; every
    	// other caller shares the "None" suffix, so their cache entries differ only by user and
    	// cube.
    	if (!(businessModel instanceof LookThroughDataSelection) && !(constructor.equalsIgnoreCase(IQ_INTERNAL_GENERATION))){
            key3 = "None"; //$NON-NLS-1$
		} else {
		    DataSelection model = null;
			if (businessModel instanceof DataSelection) {
			    model = (DataSelection)businessModel;
				List filterKeyList = new ArrayList();
				Iterator filterIt = model.getEffectiveFilters().iterator();
				while (filterIt.hasNext()) {
					FilterItem filterItemDefinition = (FilterItem)filterIt.next();
					ExpressionInterface filterExpression = MDXGenerationUtil.getRealEffectiveFilter(filterItemDefinition, model);
					
					if ((filterExpression instanceof TimeFilterNParallelPeriodsExpression) || 
							(filterExpression instanceof TimeFilterNPeriodsExpression) ||
							(filterExpression instanceof TimeFilterFirstLastPeriodsExpression) ||
							(filterExpression instanceof TimeRangeFilterExpression) ||
							(filterExpression instanceof MemberFilterExpression)) {
						String filLabel = filterItemDefinition.getLabel();
						if (filLabel == null || filLabel.length() == 0) {
							filLabel = filterItemDefinition.getIntraModelID();
						}
						filterKeyList.add(filLabel);
					}
				}
				ListIterator listIterator = filterKeyList.listIterator();
				StringBuilder sb = new StringBuilder(500);
				// Labels are joined with no separator, so labels "AB"+"C" and "A"+"BC" give the
				// same key.
				while(listIterator.hasNext()){	
				   sb.append(listIterator.next());
				}
				// The "IQINTERNALFILTER" prefix keeps internal-generation keys apart from ordinary
				// keys built from the same labels, e.g. "IQINTERNALFILTERYearF" versus "YearF".
				if (constructor.equalsIgnoreCase(IQ_INTERNAL_GENERATION) && (filterKeyList.size()>0)) {
					key3 = "IQINTERNALFILTER" + sb.toString().trim();
				} else {
					if (filterKeyList.size()>0) {
						key3 = sb.toString().trim();
					}else{
						key3 = "None";  //$NON-NLS-1$
					}
				}
				filterKeyList = null;
			} else {
				key3 = "None"; //$NON-NLS-1$
			}
		}
        return key3;
    }
	/**
	 * A utility to generate MDX expression from DataItem's expression.
	 * @param dataItem
	 *            The <code>DataItem</code> whose expression is used.
	 * @return A <code>String</code> that represents the MDX expression.
	 * @throws GenerationException when there is a problem with the MDX.
	 */
	public static String buildMDXOnFlyExpression(DataItem dataItem) throws GenerationException {
				
		BusinessModel model = dataItem.getBusinessModel();
		DataSelection ds = DataSelectionFactory.newDataSelection(model);
		String text;
		try{
		    // Called for its side effect; the cube must resolve before the expression is
		    // generated.
		    OLAPConnectionInfoUtil.getCube(ds);
		
			ExpressionInterface expression = dataItem.getExpression();
			
	    	if (expression instanceof Dimension) {
	    		return getDimensionExpression((Dimension)expression, null);
			} else if (expression instanceof CalculatedMember) {
				CalculatedMember calcMem = (CalculatedMember) expression;
				try {
					return calcMem.getUniqueName();
				} catch (MetadataException e1) {
					 rethrowAsGenerationException(e1.getLocalizedMessage(), e1);
				}
			} else if (expression instanceof NamedSet) {
				OMANamedSet namedSet = (OMANamedSet) expression;
				try {
					return namedSet.getUniqueName();
				} catch (MetadataException e1) {
					rethrowAsGenerationException(e1.getLocalizedMessage(), e1);
				}
			} else if (expression instanceof Hierarchy) {
				String startingLevelName = getStartingLevel(dataItem);
				String hierarchy = null;
				OLAPServerUtilities olapSerUtil = OLAPServerUtilities.getInstance();

				try {
					String cubeName = OLAPConnectionInfoUtil.getCubeName(ds);
					olapSerUtil.setOlapMetadata(ds, cubeName);						

					hierarchy = olapSerUtil.getHierarchyExpression((Hierarchy)expression, startingLevelName);				
					
					// The metadata interface is released only on success; on an exception it is
					// left to the exception path.
					MetadataInterface metaDataI = olapSerUtil.getOlapMetadata();	
					// clean up
					BusinessQueryOLAPUtil.releaseMetadataInterface(metaDataI);
				}catch (MetadataException me) {
					Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaExcHier.txt")}; //$NON-NLS-1$
					if (_logger.isEnabledFor(ERROR_LEVEL)){
		            	_logger.error(expression.toString()); 
		            }
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					rethrowAsGenerationException(msF, me);
				}catch (IQueryServicesException e) {
					GenerationException ee = new GenerationException(e,IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt")); //$NON-NLS-1$
					throw ee;
				}
				
				if(null != hierarchy) {
					return hierarchy;
				} else {
					Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")}; //$NON-NLS-1$
					if (_logger.isEnabledFor(ERROR_LEVEL)){
		            	_logger.error(expression.toString());
		            }
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					GenerationException e = new GenerationException(msF);
					throw e;
				}
			} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				return getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
			} else if (expression instanceof Measure) {
				return getMeasureExpression((Measure) expression);
			} else if (expression instanceof FractionOfTotalExpression){
				
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt")}; //$NON-NLS-1$
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				if (_logger.isEnabledFor(ERROR_LEVEL)){ 
					_logger.error(expression.toString());
				}
				GenerationException e = new GenerationException(msF);
				throw e;
			} else if (expression instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				
				try {
					HashMap resourceToMDXMap = new HashMap();
					
	                List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
	
	                for (int i=0; i<resources.size(); ++i) {
	                	BusinessModelResource bmaResource =
	                		(BusinessModelResource)resources.get(i);
	                	
	                	if (bmaResource instanceof DataItem){
	                		DataItem di = (DataItem)bmaResource;
	                		// Nested DataItems recurse; a cycle among data items would recurse
	                		// without end.
	                		resourceToMDXMap.put(di, buildMDXOnFlyExpression(di));
	                	}else if (bmaResource instanceof Dimension) {
	    					Dimension physDimension = (Dimension) bmaResource;
	    					String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
	    					
	    					resourceToMDXMap.put(physDimension, dimName);
    					}else if (bmaResource instanceof Hierarchy) {
    						Hierarchy physHierarchy = (Hierarchy) bmaResource;
    						String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
    						
    						resourceToMDXMap.put(physHierarchy, hierName);
	                	} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
	                		com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
	                		String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
	                		
	                		resourceToMDXMap.put(physLevel, levelName);
	                	} else if (bmaResource instanceof Measure){
	                		Measure physMeasure = (Measure) bmaResource;
	                		String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
	                		
	                		resourceToMDXMap.put(physMeasure, measureName);
	                	} else {
	                		Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")}; //$NON-NLS-1$
	        				if (_logger.isEnabledFor(ERROR_LEVEL)){
	        	            	_logger.error(expression.toString());
	        	            }
	        				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
	        				GenerationException e = new GenerationException(msF);
	        				throw e;
	                	}
	                }
	
					return resourceExp.getText(resourceToMDXMap);
				} catch (MetadataException me) {
					// ds is disposed here and again in finally, so dispose must tolerate a second
					// call.
					ds.dispose();
					Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaHFly.txt")}; //$NON-NLS-1$
					if (_logger.isEnabledFor(ERROR_LEVEL)){
		            	_logger.error(expression.toString());
		            }
					ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					rethrowAsGenerationException(msF, me);
				}
			}
		} finally {
			ds.dispose();
		}
		// Unhandled expression types give an empty string, not an error.
		return ""; //$NON-NLS-1$
	}
	
	private static String getMeasureLabelFromCube(MetadataInterface metadataInterface) {
		Filter filterTest = new Filter(); // $JL-EXC$
		String returnValue = ""; //$NON-NLS-1$
		try {
			if (metadataInterface != null) {
				// An OLAPException here only logs at debug level and leaves the empty string,
				// which getLocalMeasure treats as a found value, so the bundle fallback is
				// skipped.
				returnValue = getLocalMeasure(metadataInterface.getLocale());
			}
		} catch (OLAPException e) {
			Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesNoMeasure.txt"), //$NON-NLS-1$
					filterTest.toString(), e.getLocalizedMessage() };
			if(_ovLogger.isDebugEnabled()){
				_ovLogger.debug(Arrays.toString(msgArgs2));
			}
		}

		return returnValue;
	}

	/**
	 * Builds an MDX query that defines a temporary member for an expression.
	 * 
	 * @param exprText
	 *            Text of the MDX expression.
	 * @return The complete MDX expression for the temporary member.
	 */
	public static String buildMemberQuery(List resources,String exprText, String cubeName, BusinessModel businessModel) throws GenerationException {
		String dimName = null;
		Measure measure = null;
		Iterator it = resources.iterator();
		while(it.hasNext()){
			Object obj = it.next();
			if (obj instanceof Measure){
				measure = (Measure)obj;
				break;
			}
			
		}
		if (measure != null){
			try {
				dimName = measure.getDimensionName();
				// Dimension name is bracketed so it can be prefixed to ".[BIQTempMem…]".
				dimName = MDX_LEFT_SET_SEPERATOR + dimName + MDX_RIGHT_SET_SEPERATOR;
			} catch (MetadataException me) {
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaExcQuery.txt")}; //$NON-NLS-1$
				if (_logger.isEnabledFor(ERROR_LEVEL)){
	            	_logger.error(measure.toString());
	            }
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				rethrowAsGenerationException(msF, me);
			}
		} else {
			// With no measure among the resources the measure dimension name is looked up instead,
			// so the temporary member always lands in the measure dimension.
			dimName = getLocalMeasure(businessModel, null);
		}
		// Single quotes are doubled before the text is wrapped in '...', otherwise a quote in the
		// expression would end the MDX string early.
		exprText = MDXGenerationUtil.repairQuotes(exprText);
		// A random suffix gives each temporary member its own name inside the WITH clause, e.g.
		// "[Measures].[BIQTempMem42]".
		String memberName = dimName + ".[BIQTempMem" + MDXGenerationUtil.getRandom() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder mdxExpression = new StringBuilder(100000);
		
		mdxExpression.append("Member ").append(memberName).append(" as '").append(exprText).append("' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		return MDXGenerationUtil.buildMemberQuery(mdxExpression.toString(), cubeName, memberName);
	}
	
    /**
	 * A utility to generate MDX query that defines a temporary member for an expression.
	 * @param exprText
	 *            Text of the MDX expression.
	 * @param cubeName
	 *            The current cube.
	 * @param memberName
	 *            The member or set selected on columns.
	 * @return The complete MDX expression for the temporary member.
	 */
	private static String buildMemberQuery(String exprText, 
	                                 String cubeName, 
	                                 String memberName) throws GenerationException {

		StringBuilder mdx = new StringBuilder(1000);
		
		mdx.append("With ").append(exprText).append(" Select ").append("{" + memberName + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mdx.append(" on columns From ").append("[" + cubeName + "]");   //$NON-NLS-1$
		return mdx.toString();
	}
	
	/**
	 * A utility to generate MDX query that defines a temporary member for an expression.
	 * @param exprText
	 *            Text of the MDX expression.
	 * @param cubeName
	 *            The current cube.
	 * @param memberName
	 *            The member or set selected on columns.
	 * @param isResourceExpression
	 * 			  if true this will add the With designatation to MDX or do not add it if false.
	 * @return The complete MDX expression for the temporary member.
	 */
	public static String buildMemberQuery(String exprText, 
	                                 String cubeName, 
	                                 String memberName, boolean isResourceExpression) throws GenerationException {

		StringBuilder mdx = new StringBuilder(9000);
		
		if (!isResourceExpression) {
			// Non-resource expressions get a constant measure [&] = 1 as the slicer so NON EMPTY
			// keeps every member that exists, independent of real measure values; memberName is
			// ignored in this branch.
			mdx.append(" WITH MEMBER [Measures].[&] AS 1 Select NON EMPTY "); //$NON-NLS-1$
			mdx.append("{" + exprText + "}").append(" on columns From "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			mdx.append("[" + cubeName + "] WHERE [Measures].[&]");  //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Resource expressions delegate to the WITH form, where exprText must already hold the
			// full member definition.
			return buildMemberQuery(exprText,cubeName, memberName);
		}
		
		
		return mdx.toString();
	}
	
	/**
	 * A utility to generate MDX query that selects a measure expression.
	 * @param exprText
	 *            Text of the MDX expression.
	 * @param cubeName
	 *            The current cube.
	 * @param memberName
	 *            The member or set selected on columns.
	 * @param isResourceExpression
	 * 			  if true this will add the With designatation to MDX or do not add it if false.
	 * @return The complete MDX query.
	 */
	public static String buildMeasureQuery(String exprText, 
	                                 String cubeName, 
	                                 String memberName, boolean isResourceExpression) throws GenerationException {

		StringBuilder mdx = new StringBuilder();
		
		if (!isResourceExpression) {
			mdx.append(" Select NON EMPTY "); //$NON-NLS-1$
			mdx.append("{" + exprText + "}").append(" on columns From "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			mdx.append("[" + cubeName + "] ");  //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Same delegation as buildMemberQuery; memberName then names what goes on columns.
			return buildMemberQuery(exprText,cubeName, memberName);
		}
		
		
		return mdx.toString();
	}

    /**
     * Determine which expression to use for the members of the specified
     * DataItem. Most of the time, the expression will be the unique name
     * of the DataItem. However, when drilling down within a hierarchy, the
     * starting expression is different from the uniqueName.
     *  
     * @param dataItem the <code>DataItem</code> object.
     * @param olapValues The <code>OLAPValues</code> object.
     * @param dataSelection The <code>DataSelection</code> object.
     * @return the string for the expression
     */
	public static String buildMembersDefinition(DataItem dataItem, OLAPValues olapValues, DataSelection dataSelection) throws GenerationException {
		
		StringBuilder coreExpression = new StringBuilder();
		ExpressionInterface expression = dataItem.getExpression();
		
		if (expression instanceof Dimension || expression instanceof Hierarchy || expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
			boolean ignoreDrillUp = dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES);
			// The drill-down root replaces the dimension name only when a DDL filter applies and
			// the query does not ask to ignore drill-up.
			if (olapValues.isFilterDDLApplied(dataItem,false) && !ignoreDrillUp) {
				ExpressionInterface dIFilterExpression = olapValues.getFilterExpressionListForDDL(dataItem.getLabel());
				StringBuilder stValue = new StringBuilder(9000);
				stValue.append(MDX_LEFT_SET_SEPERATOR).append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.DIMNAME)).append(MDX_RIGHT_SET_SEPERATOR);
				String valueOf = stValue.toString();
				if ((dIFilterExpression instanceof MemberFilterExpression) || (dIFilterExpression instanceof TimeFilterExpression) ||
						(dIFilterExpression instanceof TimeRangeFilterExpression)) {
					String root = null;
					if (dIFilterExpression instanceof MemberFilterExpression) {
						MemberFilterExpression mfe = (MemberFilterExpression)dIFilterExpression;
						if (mfe.getResources(Prompt.class, 65535).size() > 0) {
							root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						}
						// A prompt root that is null or empty falls back to the filter's own
						// member level root.
						if (root== null)
							root = mfe.getMemberLevelRoot();
					    else if (root.length() == 0){
					    	root = ((MemberFilterExpression)dIFilterExpression).getMemberLevelRoot();
					    }
	                    // Negated filters use the whole unique name, since excluding members needs
	                    // the full set rather than the drill root.
	                    if ((mfe).isNegated()) {
	                    	root = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
	                    }
					} else if (dIFilterExpression instanceof TimeFilterExpression) {
						TimeFilterExpression mfe = (TimeFilterExpression)dIFilterExpression;
						if (mfe.getResources(Prompt.class, 65535).size() > 0) {
							root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						}
						if (root == null)
						    root = mfe.getMemberLevelRoot();
					    else if (root.length() == 0){
					    	root = mfe.getMemberLevelRoot();
					    }
						if ((mfe).isNegated()) {
							root = (String) olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
                        }
					} else if (dIFilterExpression instanceof TimeRangeFilterExpression) {
						TimeRangeFilterExpression mfe = (TimeRangeFilterExpression)dIFilterExpression;

						if (mfe.getResources(Prompt.class, 65535).size() > 0) {
							root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
						}
						if (root== null)
							root = mfe.getMemberLevelRoot();
					    else if (root.length() == 0){
					    	root = mfe.getMemberLevelRoot();
					    }
						if ((mfe).isNegated()) {
							root = (String) olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
                        }
					}
				    if (root != null) {
				    	valueOf = root;
				    }
	                
				} 
				coreExpression.append(valueOf).append(MEMBER);
			} else {
				coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME)).append(MEMBER);
			}
		} else if (expression instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
			Object RASEString = olapValues.getOLAPValue(dataItem, OLAPItemType.RASENAME);
			// fall back to the unique name when no RASE name is available
			if (RASEString == null) {
				RASEString = olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
			}
			boolean isMembers = true;
			String RaseStringS = RASEString.toString();
			// Text that already contains "MEMBERS" after its first character is not given a second
			// ".MEMBERS"; a match at index 0 is not detected.
			int indexOFMem = RaseStringS.toUpperCase().indexOf("MEMBERS");
			if (indexOFMem > 0) {
				isMembers = false;
			}
			List resources = resourceExp.getResources(BusinessModelResource.class, 65535);

            // Without resources the unique name is used as is, with no ".MEMBERS".
            if (resources.size()== 0) {
            	coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
            } 
            for (int i=0; i<resources.size(); ++i) {
            	BusinessModelResource bmaResource = (BusinessModelResource)resources.get(i);
            	
            	if (bmaResource instanceof Hierarchy || bmaResource instanceof Measure || bmaResource instanceof Dimension){
            		coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
            		break;
            	} 
            	else if (bmaResource instanceof CalculatedMember) {
					CalculatedMember calcMem = (CalculatedMember) bmaResource;
					try {
						// A calculated member returns its unique name at once, skipping the debug
						// log and the AddCalculatedMembers wrapping below.
						return calcMem.getUniqueName();
					} catch (MetadataException e1) {
						rethrowAsGenerationException(e1.getLocalizedMessage(), e1);
					}
				} else if (bmaResource instanceof NamedSet) {
					OMANamedSet namedSet = (OMANamedSet) bmaResource;
					try {
						coreExpression.append(namedSet.getUniqueName());
						break;
					} catch (MetadataException e1) {
						rethrowAsGenerationException(e1.getLocalizedMessage(), e1);
					}
				} else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
            		coreExpression.append(RASEString.toString());
            		if (isMembers) {
            			coreExpression.append(MEMBER);
            		}
            		break;
            	} else if (bmaResource instanceof DataItem){
            		DataItem di = (DataItem)bmaResource;
            		ExpressionInterface expressionDa = di.getExpression();
            		if ((expressionDa instanceof Dimension) || (expressionDa instanceof Hierarchy) || (expressionDa instanceof com.ralnoro.iquery.metadata.physical.Level)) {
            			coreExpression.append(RASEString.toString());
                		if (isMembers) {
                			coreExpression.append(MEMBER);
                		}
                		break;
            		}
            		coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
            		break;
            	}else {
            		coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
            	}
            }
		} else {
			coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
		}
		if (_logger.isDebugEnabled()){
        	_logger.debug("CoreExpression from buildMembersDefinition method: " + coreExpression.toString()); //$NON-NLS-1$
        }
		// Handle calculatedMembers.
		if (dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS)) {
			boolean hasCalculatedMembers = false;
			
			// Only a plain hierarchy is checked; dimensions and levels are never wrapped in
			// AddCalculatedMembers.
			if (!(expression instanceof ResourceAwareStringExpression) && expression instanceof Hierarchy) {
				Hierarchy hierarchy = (Hierarchy) expression;
				try {
					if(hierarchy.getCalculatedMembers().size() > 0) {
				         hasCalculatedMembers = true;
				    }
				} catch (MetadataException e) {
					if (_logger.isEnabledFor(ERROR_LEVEL)){
		            	_logger.error(e.getLocalizedMessage(), e);
		            }
				}
			}
			if (hasCalculatedMembers) {
				coreExpression.insert(0, "AddCalculatedMembers(").append(")");
			}
		}
		
		return coreExpression.toString();			
	}
		
	/**
	 * A utility to build the resultSet for a list of member names.
	 *
	 * @param memberNames
	 *            List of member names for which the result set is to be
	 *            built.
	 * @param model
	 *            DatasSelection Object
	 * @param memberTrimStrings an emtpy list to be populated by this method
     * @return the generated <code>OLAPDataSet</code>.
     * 
     * @throws GenerationException a problem with data or connection occurred.
	 */
	public static OLAPDataSet buildResultSet (List memberNames, BusinessModel model, List memberTrimStrings) throws GenerationException {
		OLAPDataSet olapDataSet  = null;
		String mdxSet = ""; //$NON-NLS-1$
	    // Connection
	    String cubeName = null;
	    try{
	    	cubeName = OLAPConnectionInfoUtil.getCube(model).getCubeName();
	    }catch(MetadataException me){
	    	Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoCube.txt"), me}; //$NON-NLS-1$
	        ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
	        GenerationException ge = new GenerationException(msF, me);
	        if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(msF.toString(), me);
            }
	        // rethrow exception above
	        throw ge;
	    }
	    // Getting member string and MDX set
	    mdxSet = getMDXString(memberNames, cubeName, memberTrimStrings);
	    // Query
	    try {
	    	olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
	    }catch(GenerationException e){
	    	// GenerationException passes through unchanged so its message is not wrapped twice.
	    	throw e;
	    }catch (IQueryServicesException e) {
	       	// Query failures are wrapped with the MDX text and the root cause so the log shows
	       	// what was sent to the server.
	       	MessageFormatter msf = getArrayMessageFormatter("MDXGenerationUtilQueryFail.txt", mdxSet, e); //$NON-NLS-1$
			throw new GenerationException(msf, e);
		}
	    
	    if(olapDataSet == null){
	    	GenerationException e = new GenerationException(getArrayMessageFormatter("MDXGenerationUtilNoOLAPDataSet.txt", mdxSet, null)); //$NON-NLS-1$
	    	throw e;
	    }
		return olapDataSet;
	}
	
	/**
	 * A method for creating a MessageFormatter after a OLAP Query failed to
	 * execute.
	 * @param resourceKey
	 *            <code>String</code> Resource key for the message.
	 * @param queryString
	 *            <code>String</code> The query string that was used in the
	 *            query that failed.
	 * @param e
	 *            <code>Exception</code> The exception that originated
	 *            the failure. If this is null then there must be specialized
	 *            text in the resource that is used.
	 * @return the <code>MessageFormatter</code> for the failure.
	 */
	private static MessageFormatter getArrayMessageFormatter(String resourceKey, String queryString, Exception e) {
		String msg = IQDataServicesResourceBundle.getStringResource(resourceKey);
		Object[] msgArgs2 = null;
		if ( e == null) {
			msgArgs2 = new Object[] {msg, queryString};
		} else {
			Throwable t = ChainedException.getRootException(e);
			if ( e == t ||  t == null) {
				msgArgs2 = new Object[] {msg, queryString, e};
			} else {
				msgArgs2 = new Object[] {msg, queryString, t};
			}
		}
		ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
		if (_logger.isEnabledFor(ERROR_LEVEL)){
        	_logger.error(msg + ":" + queryString, e); //$NON-NLS-1$
        }
		return msF;
	}


	/**
	 * A utility to generate MDX query that defines a named set for an expression.
	 * 
	 * @param exprText Text of the MDX expression.
	 * @param cubeName The current cube.
	 * @return The complete MDX query for the named set.
	 */
	public static String buildSetQuery(String exprText, String cubeName) {
		String setName = "[BIQTempSet" + MDXGenerationUtil.getRandom() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		
		StringBuilder mdx = new StringBuilder("With Set ");
		// Quotes are doubled for the same reason as in buildMemberQuery: the set body sits inside
		// '...'.
		exprText = MDXGenerationUtil.repairQuotes(exprText);
		mdx.append(setName).append(" as '").append(exprText).append("' Select {");
		mdx.append(setName);
		mdx.append("} on columns From ").append("[" + cubeName + "]"); //$NON-NLS-1$
		
		return mdx.toString();
	}
	
	/**
     * A utility to determine if a string is in another comma delimited <br>
     * string. Note that this is a equalsIgnoreCase comparison of the<br>
     * text.
     * 
     * @param stringArray
     *            The comma delimited array string used for comparison.
     * @param value
     *            The string value that is compared to the values in the string.
     * @return true if a match occurs 
     */

	public static boolean containsValue(String stringArray, String value){
		boolean found = false;
		// Entries are trimmed and compared ignoring case; "a, B" contains "b".
		String[] checkArray = stringArray.split(","); //$NON-NLS-1$
		
		for (int i = 0; i < checkArray.length; i++) {
            String check = checkArray[i].trim();
            if (value.equalsIgnoreCase(check)){
            	return true;
            }
		}
		return found;
	}
	
	/**
	 * Handle building a MDX <code>String</code> with the lost ancestors of an orphaned member.
	 * @param memberTuple The <code>MemberTuple</code> to check.
	 * @return A <code>String</code> listing the lost ancestors, it's empty otherwise.
	 */
	public static String fixOrphanFilterMember(MemberTuple memberTuple) {
		StringBuilder fixedOrphans = new StringBuilder();
			
		if (memberTuple.isOrphaned()){
			Iterator iterator = memberTuple.getLostAncestors().iterator();
			while (iterator.hasNext() ) {
				
				String parentName = (String)iterator.next();
				// Each lost ancestor ends with " , ", so the text is ready to be followed by the
				// member itself.
				fixedOrphans.append(NEWLINE).append(parentName).append(" , ");  //$NON-NLS-1$
			}
		}
		return fixedOrphans.toString();
	}


	/**
	 * Method to generate steps for a filter expression.
	 * Time filter expressions are rejected with a <code>GenerationException</code>.
	 * @param filterExpression the filter expression to convert
	 * @return the generated step, or null when no step applies
	 */
    public static StepInterface generateStepsForFilterExpression(ExpressionInterface filterExpression) throws GenerationException { //$JL-EXC$
        StepInterface filterStep = null;
              
        Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")}; //$NON-NLS-1$
        // Based on the expression type and the number of expression children, decide what to build
        if (filterExpression instanceof CompoundConditionalExpression) {
            ExpressionInterface leftExpression = ((CompoundConditionalExpression)filterExpression).getLeftExpression();
            ConditionalRelationType relationType = ((CompoundConditionalExpression)filterExpression).getRelationType();
            ExpressionInterface rightExpression = ((CompoundConditionalExpression)filterExpression).getRightExpression();
            boolean isNegated = ((CompoundConditionalExpression)filterExpression).isNegated();
            
            CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            
            // Null operands are skipped, and the AND/OR type is only set when both sides exist.
            if (leftExpression != null) {
                compoundStep.addStep(generateStepsForFilterExpression(leftExpression));
            }
            
            if ((leftExpression != null) && (rightExpression != null)) {
                if (relationType == ConditionalRelationType.AND) {
                    compoundStep.setConditionType("AND"); //$NON-NLS-1$
                } else if (relationType == ConditionalRelationType.OR) {
                    compoundStep.setConditionType("OR");  //$NON-NLS-1$
                }
            } 
            
            if (rightExpression != null) {
                compoundStep.addStep(generateStepsForFilterExpression(rightExpression));
            }
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()){
            	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt")); //$NON-NLS-1$
            }
        } else if ((filterExpression instanceof SlicerFilterExpression) || (filterExpression instanceof MemberFilterExpression)) {
            filterStep = new DataItemMemberFilter();
            boolean isNegate = false;
            List memberNames = null;
            if (filterExpression instanceof MemberFilterExpression) {
            	isNegate = ((MemberFilterExpression)filterExpression).isNegated();
            	memberNames = ((MemberFilterExpression)filterExpression).getMemberNames();
            } else {
            	isNegate = ((SlicerFilterExpression)filterExpression).isNegated();
            	memberNames = ((SlicerFilterExpression)filterExpression).getMemberNames();
            }
            // An empty member list leaves the step with no names set, but it is still returned as
            // a DataItemMemberFilter.
            if (memberNames.size() > 0) {
            	((DataItemMemberFilter)filterStep).setMemberNames(memberNames);
                ((DataItemMemberFilter)filterStep).setIsNegated(isNegate);
                if (_logger.isInfoEnabled()){
                	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt")); //$NON-NLS-1$
                }
                if ((filterExpression instanceof MemberFilterExpression) && !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
                	_logger.debug("This is a memberFilter Expression that is probably from a legacy report");
                }
                if (filterExpression instanceof BusinessGroupMemberFilterExpression) {
                	_logger.debug("This is an elastic Filter that will produce a child step for query processing only.");
                }
            }
        } else if (filterExpression instanceof BusinessGroupMemberFilterExpression) {
            filterStep = new DataItemMemberFilter();
            boolean isNegate = ((MemberFilterExpression)filterExpression).isNegated();
            List memberNames = ((MemberFilterExpression)filterExpression).getMemberNames();
            ((DataItemMemberFilter)filterStep).setMemberNames(memberNames);
            ((DataItemMemberFilter)filterStep).setIsNegated(isNegate);
            if (_logger.isInfoEnabled()){
            	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt")); //$NON-NLS-1$
            }
            _logger.debug("BusinessGroupMemberFilterExpression for ");
        } else if (filterExpression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression condition = (MultipleConditionalExpression)filterExpression;
            ExpressionInterface [] expressions = condition.getExpressions();
            ConditionalRelationType relationType = condition.getRelationType();
            boolean isNegated = condition.isNegated();
            
            CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            
            for (int i=0; i < expressions.length; ++i) {
                ExpressionInterface expression = expressions[i];
                if (expression != null) {
                    compoundStep.addStep(generateStepsForFilterExpression(expression));
                }
                // If there is another operand, add the relation type to the step.
                if (i+1 < expressions.length) {
                    if (relationType.equals(ConditionalRelationType.AND)) {
                        compoundStep.setConditionType("AND"); //$NON-NLS-1$
                    } else if (relationType.equals(ConditionalRelationType.OR)) {
                        compoundStep.setConditionType("OR");  //$NON-NLS-1$
                    }
                }
            }
            filterStep= compoundStep;
            if (_logger.isInfoEnabled()){
            	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt")); //$NON-NLS-1$
            }
        } else if (filterExpression instanceof DataBasedFilterExpression) {
        	filterStep = new DataItemDataBasedFilter();
            List leftExpression = ((DataBasedFilterExpression)filterExpression).getLeftExpression();
            ((DataItemDataBasedFilter)filterStep).setLeftExpression(leftExpression);
            ComparisonOperator operator = ((DataBasedFilterExpression)filterExpression).getComparisonOperator();
            ((DataItemDataBasedFilter)filterStep).setOperator(operator);
            List rightExpression = ((DataBasedFilterExpression)filterExpression).getRightExpression();
            ((DataItemDataBasedFilter)filterStep).setRightExpression(rightExpression);
            if (_logger.isInfoEnabled()){
            	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt")); //$NON-NLS-1$
            }
        } else if (filterExpression instanceof DataBasedFilterExpression_Between) {
            DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between)filterExpression;
            List whatToCompare = condition.getWhatToCompare();
            List leftExpression = condition.getLowerBound();
            List rightExpression = condition.getUpperBound();
            boolean isNegated = condition.isNegated();
            
            CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            // A between filter becomes lower <= x AND x <= upper; negation is on the compound, so
            // NOT BETWEEN negates both bounds together.
            compoundStep.setConditionType("AND"); //$NON-NLS-1$
            
            DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
            leftStep.setLeftExpression(whatToCompare);
            leftStep.setOperator(ComparisonOperator.COMPARE_GE);
            leftStep.setRightExpression(leftExpression);
            compoundStep.addStep(leftStep);
            
            DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
            rightStep.setLeftExpression(whatToCompare);
            rightStep.setOperator(ComparisonOperator.COMPARE_LE);
            rightStep.setRightExpression(rightExpression);
            compoundStep.addStep(rightStep);
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()){
            	_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt")); //$NON-NLS-1$
            }
        } else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression){
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        	if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filterExpression.toString());
            }
        	// rethrow exeception
        	GenerationException e = new GenerationException(msF);
        	throw e;
        } else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression){
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        	GenerationException e = new GenerationException(msF);
        	if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filterExpression.toString());
            }
        	// rethrow exeception
        	throw e;
        } else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        	GenerationException e = new GenerationException(msF);
        	if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filterExpression.toString());
            }
        	// rethrow exeception
        	throw e;
        } else if (filterExpression instanceof TimeRangeFilterExpression) {
        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        	GenerationException e = new GenerationException(msF);
        	if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(filterExpression.toString());
            }
        	// rethrow exeception
        	throw e;
        }
        return filterStep;    
    }
    

	/**
	 * A utility to generate MDX expressions from a dimension.
	 * 
	 * @param dimension
	 *            <code>Dimension</code> to generate.
	 * @param olapServerUtil
	 *            The util instance to hand to an AllLevel, or null.
	 * @return A <code>String</code> that represents the MDX expression.
	 * @throws GenerationException when there is a problem with the MDX.
	 */
	public static String getDimensionExpression(Dimension dimension, OLAPServerUtilities olapServerUtil) throws GenerationException { //$JL-EXC$
		List hierarchies = null;
		String levelUniqueName = null;
		
		try {
			// Measure-dimension members need no level lookup; their unique name is used directly.
			if (dimension.isInMeasureDimension()) {
				return dimension.getUniqueName();
			}
			hierarchies = dimension.getHierarchies();
			if (null == hierarchies || hierarchies.size() == 0) {
				GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("OLAPValueshierNull.txt")); //$NON-NLS-1$
                if (_logger.isEnabledFor(ERROR_LEVEL)){
	            	_logger.error(dimension.toString());
	            }
                //rethrow exeception
                throw e;
			}
			// Only the first hierarchy and, past an All level, the second level are used: for
			// levels [All, Year, Quarter] the result is the unique name of Year.
			Hierarchy hierarchy = (Hierarchy) hierarchies.get(0); 
			List levels = hierarchy.getLevels();
			if (null == levels || levels.size() == 0) {
				Object[] msgArgs2 = {hierarchy.toString(), dimension.toString(), 
							 IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")}; //$NON-NLS-1$
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF);
                //rethrow exeception
                throw e;
			}
			com.ralnoro.iquery.metadata.physical.Level topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
			if (topLevel instanceof AllLevel) {
				if (olapServerUtil != null) {
					((AllLevel)topLevel).setOLAPServerUtilities(olapServerUtil);
				}
				// A dimension with only an All level keeps that level as its top level.
				if (levels.size() >= 2)  {
					topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
				}
			}
			levelUniqueName = topLevel.getUniqueName();
		} catch (MetadataException me) {
			Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaEDimExp.txt"), me.getLocalizedMessage()}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			rethrowAsGenerationException(msF, me);
		} 
		// An empty unique name is treated like a missing one and fails generation.
		if(null == levelUniqueName || levelUniqueName.length() == 0) {
			Object[] msgArgs2 = {dimension.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException e = new GenerationException(msF);
            // rethrow exception above
            throw e;
		} else {		 
			return levelUniqueName;
		}
	}


	/**
	 * A utility to rebuild a <code>LITERAL</code> expression element
	 * from a expression object .
	 * 
	 * @param expression
	 *            The ExpressionInterface
	 * @return A <code>String</code> that represents expression value.
	 * @throws GenerationException
	 *             when there is a problem with the expression.
	 */
	public static String getExpressionValue(ExpressionInterface expression) throws GenerationException {
		return getExpressionValue(expression, null);
	}
	
	/**
	 * A utility to rebuild a <code>LITERAL</code> expression element
	 * from a expression object .
	 * 
	 * @param expression
	 *            The ExpressionInterface
	 * @param model used to get the other resources.  Currently handles prompts.
	 * @return A <code>String</code> that represents expression value.
	 * @throws GenerationException
	 *             when there is a problem with the expression.
	 */
	public static String getExpressionValue(ExpressionInterface expression, DataSelection model) throws GenerationException {
		if (expression == null){
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilExpressionNull.txt"));
            }
			// A null expression is logged and returns null; getMDXString relies on this to skip
			// it.
			return null;
		}
		if (_logger.isInfoEnabled()){	
			_logger.info(expression.toString());
		}
		if ( expression instanceof StringExpression) {
			StringExpression memberName =  (StringExpression) expression;
			String valueString = null;
			
			try{
				valueString = memberName.getText();
			}catch (MetadataException me) {
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaEStr.txt")}; //$NON-NLS-1$
				if (_logger.isEnabledFor(ERROR_LEVEL)){
	            	_logger.error(memberName.toString());
	            }
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				rethrowAsGenerationException(msF, me);
			}
			return valueString;
		}else if (expression instanceof ConstantExpression) {
			ConstantExpression memberName =  (ConstantExpression)expression;
			return memberName.getValue();
		} else if (expression instanceof Prompt){
			// Prompt values need the model; getExpressionValue(expression) always passes null, so
			// prompts fail there.
			if(model == null){
				GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilPromptNoModel.txt")); //$NON-NLS-1$
				throw e;
				
			}
			PromptValuesInterface promptValues = model.getPromptValues();
			PromptDefinitionInterface promptDefinition = ((Prompt)expression).getPromptDefinition();
			StringBuilder promptValue = new StringBuilder();
			try {
				List pvalue = promptValues.getPromptValueAsList(promptDefinition);
				if (pvalue != null){
					if (!pvalue.isEmpty()){
						Iterator pvit = pvalue.iterator();
						while (pvit.hasNext()) {
							Object value = pvit.next();
							// Null prompt values are skipped, but a separator is still written
							// when a later value follows.
							if (value != null) {
								promptValue.append(value);
								if (pvit.hasNext()) {
									promptValue.append(",").append(NEWLINE); //$NON-NLS-1$
								}
							}
						}
					}
				}
			}catch (PromptValueNotFoundException pe){
				Object[] msgArgs2 = {expression.toString(), IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoPrompt.txt")}; //$NON-NLS-1$
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				rethrowAsGenerationException(msF, pe);
			}

			return promptValue.toString();
		} else {
			Object[] msgArgs2 = {expression.toString(), IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilBadExpression.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException e = new GenerationException(msF);
			throw e;
		}
	}
	
	/**
	 * A utility to generate MDX expressions from a level
	 * 
	 * @param level
	 *            <code>Level</code> to generate.
	 * @return A <code>String</code> that represents the MDX expression.
	 * @throws GenerationException
	 *             when there is a problem with the MDX.
	 */
	public static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level) throws GenerationException {
		String levelUniqueName = null;
		try {
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException me) {
			Object[] msgArgs2 = {me.getLocalizedMessage(),level.toString()}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			rethrowAsGenerationException(msF, me);
		} 
		if(null == levelUniqueName) {
			Object[] msgArgs2 = {level.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesLevelUniqueNull.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			GenerationException e = new GenerationException(msF);
            // rethrow exception
            throw e;
		} else {		 
			return levelUniqueName;
		}
	}

	/**
	 * A utility to get the bracketed name of the measure dimension, from the
	 * cube, the OLAP metadata or the resource bundle.
	 * 
	 * @param model
	 *            The <code>BusinessModel</code> whose cube is used.
	 * @param metadataInterface
	 *            The OLAP metadata, or null.
	 * @return A <code>String</code> with the measure dimension name.
	 */
	public static String getLocalMeasure(BusinessModel model, MetadataInterface metadataInterface) { //$JL-EXC$
		List dims;
		String returnValue = null;
		try {
			dims = OLAPConnectionInfoUtil.getCube(model).getDimensions();
			Iterator itdim = dims.iterator();

			while(itdim.hasNext()){
				Object member = itdim.next();
				if (member instanceof OMADimension){
					OMADimension omad = (OMADimension)member;
					if (omad.isUnresolved() == false){
						// dimension type 1 is the measure dimension
						if (omad.getDimensionType() == 1){
							returnValue = MDXGenerationUtil.MDX_LEFT_SET_SEPERATOR + omad.getDimensionName() + MDXGenerationUtil.MDX_RIGHT_SET_SEPERATOR;
							break;
						}
					}
				}
			}

		} catch (IQueryServicesException e) {
			applyDebugStatement(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt"), OLAPServerUtilities.class); //$NON-NLS-1$
			applyDebugStatement(e.getLocalizedMessage(), OLAPServerUtilities.class);
		}
		// Fallback order: cube dimensions, then OLAP metadata locale, then the resource bundle in
		// the model's computational locale.
		if (returnValue == null) {
			if (metadataInterface != null){
				applyDebugStatement("Getting measurename from the OLAP metadataServer", OLAPServerUtilities.class);
				returnValue = getMeasureLabelFromCube(metadataInterface);
			}
		}
		if (returnValue == null) {
			applyDebugStatement("Getting measurename from IQ property file", OLAPServerUtilities.class);
			new StringBuilder(60);
			Locale computationalLocale =  model.getComputationalLocale();
			returnValue = getLocalMeasure(computationalLocale);
		}
		return returnValue;
	}

	/**
	 * A utility to get the localized, bracketed measure name from the resource bundle.
	 * 
	 * @param locale
	 *            The locale of the resource.
	 * @return A <code>String</code> with the measure name.
	 */
	private static String getLocalMeasure(Locale locale) {
		StringBuilder buffer = new StringBuilder(60);
		buffer.append("[").append(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPMeasure.txt", locale))
				.append("]");
		return buffer.toString();
	}
	
	/**
	 * A utility to generate a set of members passed in as <code>List</code>.
	 * @param memberNames
	 *            List of member names used to generate a result list.
	 *
	 * @return The mdx text for the list passed in.
	 * @throws GenerationException if there is a problem getting the MDX.
	 */
	private static String getMDXString(List memberNames, String cubeName, List memberTrimStrings) throws GenerationException { //$JL-EXC$
		Iterator iterator = memberNames.iterator();
		StringBuilder memberNamesString = new StringBuilder();
		String mdxSet = ""; //$NON-NLS-1$
		
		memberNamesString.append("{"); //$NON-NLS-1$
		
		while (iterator.hasNext() ) {
			Object member = iterator.next();
			String valueString = member.toString();
			if (member instanceof ExpressionInterface){
				valueString = getExpressionValue((ExpressionInterface)member);
			}
			
			if (valueString != null ){
				memberNamesString.append(valueString);
				// The separator is written only when another member follows; a null value after it
				// still leaves a trailing comma.
				if (iterator.hasNext()) {
					memberNamesString.append(", ").append(MDXGenerationUtil.NEWLINE); //$NON-NLS-1$
				}
				
				// memberTrimStrings is filled in step with the valid names, so callers can match
				// returned members by position and trimmed text.
				memberTrimStrings.add(valueString.trim());
			}
			
		}

		memberNamesString.append("}"); //$NON-NLS-1$

		// When every member resolved to null, null is returned instead of a query, and
		// buildResultSet would then execute a null query string.
		if(memberTrimStrings.size() == 0){
			return null;
		}

		mdxSet = MDXGenerationUtil.buildSetQuery(memberNamesString.toString(), cubeName);

		if (null == mdxSet || mdxSet.length() == 0) {
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(memberNamesString.toString());
            }
			GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberFitlerExpressionNoMDXSet.txt")); //$NON-NLS-1$
			throw e;
		}else{
			return mdxSet;
		}
	}	

	/**
	 * A utility to generate MDX expressions from a measure
	 * 
	 * @param measure
	 *            <code>Measure</code> to generate.
	 * @return A <code>String</code> that represents the MDX expression.
	 * @throws GenerationException
	 *             when there is a problem with the MDX.
	 */
	public static String getMeasureExpression(Measure measure) throws GenerationException {
		String measureName = null;

		try {
			measureName = measure.getUniqueName();
		} catch (MetadataException me) {
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(measure.toString());
            }
			rethrowAsGenerationException(IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaEMeasrueU.txt"), me);
		}
		
		if(measureName == null) {
			if (_logger.isEnabledFor(ERROR_LEVEL)){
            	_logger.error(measure.toString());
            }
			GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("OLAPValuesMeasureNull.txt")); //$NON-NLS-1$
			throw e;
		} else {		 
			return measureName;
		}
	}
	
	/**
     * Returns a random number used to name temporary MDX members and sets.
     *
     * @return a non-negative random number.
     */
	private static int getRandom() {
		// 1431655764 keeps the bound positive; names like "[BIQTempMem123]" are random, so two
		// temporary names can collide by chance.
		int range = 1431655764; //Just under two thirds of Integer.MAX_VALUE
		Random rand = new Random();
		return rand.nextInt(range);
	}
	
	/**
	 * If the filter passed in is not apply to the cube then this will
	 * get the right filter from the DataSelection object.
	 * @param filterItemDefinition A <code>FilterItem</code> object
	 * @param model DataSelection object
	 * @return	A <code>ExpressionInterface</code> object
	 * @throws GenerationException when there is a problem.
	 */
	public static ExpressionInterface getRealEffectiveFilter(FilterItem filterItemDefinition, DataSelection model) throws GenerationException {
		String filterId = ""; //$NON-NLS-1$
		try {
			filterId = filterItemDefinition.getID();
		} catch (InvalidIDException iE) {
			throw new GenerationException(iE,IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")); //$NON-NLS-1$
		}
		boolean isOldByGroup = false;

		ExpressionInterface filterExpression = filterItemDefinition.getExpression();
		
		if (filterExpression instanceof BaseFilterExpression && filterExpression instanceof MemberFilterExpression) { // $JL-TYPE_SAFE$
			isOldByGroup = isOldByGroupExpression(filterExpression, model, filterId, filterItemDefinition);
		}
		// Slicer, business-group and old by-group filters return null, so callers like
		// buildFilterKey leave them out of the effective filters they handle.
		if (filterExpression instanceof SlicerFilterExpression) { 
			filterExpression = null;
		} else if (filterExpression instanceof BusinessGroupMemberFilterExpression) { 
			filterExpression = null;
		} else if (isOldByGroup) {
			filterExpression = null;
		}
		return filterExpression;
	}
    
	/**
	 * A utility to generate the sort name for data setView data
	 * 
	 * @param dataItem
	 *            Given DataItem
	 * @param olapValues
	 *            The <code>OLAPValues</code> for the current query.
	 * @param model
	 *            The <code>DataSelection</code> being worked with.
	 * @return A <code>String</code> that represents the MDX expression.
	 * @throws GenerationException
	 *             when there is a problem with the MDX.
	 */
	public static String getSortName(DataItem dataItem, OLAPValues olapValues, DataSelection model) throws GenerationException {
		StringBuilder sortNameBuff = new StringBuilder();
		
		ExpressionInterface expression = dataItem.getExpression();
		

		if (_logger.isInfoEnabled()){
			_logger.info(expression.toString());
		}

		if (expression instanceof Dimension || expression instanceof Hierarchy || expression instanceof com.ralnoro.iquery.metadata.physical.Level ||
				expression instanceof Member) {
			// Members, levels, dimensions and hierarchies sort by hierarchy name, which must be
			// cached as HIERNAME.
			String value = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME);
			if (value == null) {
				if (_logger.isEnabledFor(ERROR_LEVEL)){
		        	_logger.error(expression.toString());
		        }
				GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")); //$NON-NLS-1$
				throw e;
			}
			sortNameBuff.append(value);
		} else if (expression instanceof CalculatedMember) {
			CalculatedMember calcMem = (CalculatedMember)expression;
			try {
				  sortNameBuff.append(calcMem.getUniqueName());
			}catch (MetadataException e1) {
				rethrowAsGenerationException(e1.getLocalizedMessage(), e1);
			}
		} else if (expression instanceof NamedSet) {
			String value = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME);
			if (value == null) {
				if (_logger.isEnabledFor(ERROR_LEVEL)){
		        	_logger.error(expression.toString());
		        }
				GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")); //$NON-NLS-1$
				throw e;
			}
			sortNameBuff.append(value);
		} else if (expression instanceof Measure) {
			sortNameBuff.append(MDXGenerationUtil.buildCoreExpression(expression, olapValues));
		} else if (expression instanceof ResourceAwareStringExpression) { // $JL-TYPE_SAFE$
			try{
				Object valueO = olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME);
				String valueOfSortName = null;
				if (valueO == null) {
					valueOfSortName = BusinessQueryOLAPUtil.getHierarchyName(model, dataItem);
					if (valueOfSortName == null) {
						if (_logger.isEnabledFor(ERROR_LEVEL)){
				        	_logger.error(expression.toString());
				        }
						GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")); //$NON-NLS-1$
						throw e;
					}
				}else{
					valueOfSortName = (String)valueO;
				}
				sortNameBuff.append(valueOfSortName);
			}catch (MetadataException me){
				if (_logger.isEnabledFor(ERROR_LEVEL)){
		        	_logger.error(expression.toString());
		        }
				rethrowAsGenerationException(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt"), me);
			}
			
		} else {
			if (_logger.isEnabledFor(ERROR_LEVEL)){
	        	_logger.error(expression.toString());
	        }
			GenerationException e = new GenerationException(IQDataServicesResourceBundle.getStringResource("DataItemSortNoMemberLevelDimensionName.txt")); //$NON-NLS-1$
			throw e;
		}

		if (_logger.isInfoEnabled()){
			_logger.info(sortNameBuff.toString());
		}
		return sortNameBuff.toString();
	}
    
	/**
	 * A utility to generate MDX starting level name from a the dataItem
	 * 
	 * @param dataItem <code>DataItem</code>
	 * @return A <code>String</code> that represents the MDX Starting level name.
	 * @throws GenerationException
	 *            .
	 */
	public static String getStartingLevel(DataItem dataItem) throws GenerationException {
		String startingLevel = null;
        try {
        	startingLevel = dataItem.getStartingLevelName();
        } catch (MetadataException me) {
        	if (_logger.isEnabledFor(ERROR_LEVEL)){
	        	_logger.error(dataItem.toString());
	        }
        	rethrowAsGenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaSL.txt"), me);
        }
        return startingLevel;
	}
	
	/**
	 * A utility to generate MDX string for data Sort from the sort object
	 * 
	 * @param typeOfSort <code>DataItemSort</code> or <code>BusinessQuerySort</code>
	 * @param sortDirection the sort direction
	 * @return A <code>String</code> that represents the MDX string for Sort.
	 * @throws GenerationException
	 *             - a problem with generating the MDX.
	 */
	public static String getTypeOfSortString (String typeOfSort, String sortDirection) throws GenerationException {
		String sortValue = null;
		
		// SORT_NONE returns null, so callers must handle no sort before appending.
		if ((sortDirection.equals(DataItemActionType.SORT_NONE.toString())) || sortDirection.equals(BusinessQueryActionType.SORT_NONE)) {
			return null;
		} else  if (typeOfSort.equalsIgnoreCase(DataItemSort)) {
			
			if (sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING.toString())) {
				// Each value closes the Order( call: hierarchical sorts use ASC/DESC, flat ones
				// BASC/BDESC.
				sortValue = ", ASC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING.toString())) {
				sortValue = ", DESC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(DataItemActionType.SORT_ASCENDING.toString())) {
				sortValue = ", BASC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(DataItemActionType.SORT_DESCENDING.toString())) {
				sortValue = ", BDESC)"; //$NON-NLS-1$
			} else {
				Object[] msgArgs2 = {sortDirection, IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt")}; //$NON-NLS-1$
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF);
				throw e;
			}
		} else if (typeOfSort.equalsIgnoreCase(BusinessQuerySort.toString())) {
			
			if (sortDirection.equals(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING.toString())) {
				sortValue = ", ASC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING.toString())) {
				sortValue = ", DESC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(BusinessQueryActionType.SORT_ASCENDING.toString())) {
				sortValue = ", BASC)"; //$NON-NLS-1$
			} else if (sortDirection.equals(BusinessQueryActionType.SORT_DESCENDING.toString())) {
				sortValue = ", BDESC)"; //$NON-NLS-1$
			} else {
				Object[] msgArgs2 = {sortDirection, IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt")};					 //$NON-NLS-1$
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				GenerationException e = new GenerationException(msF);
				throw e;
			}
		}
		return sortValue;
	}



	/**
	 * Has this ExpressionInterface as a measure expression.
	 * @param <code>ExpressionInterface</code> expression
	 * @return A <code>boolean</code> object with a value of true.
	 */
	public static boolean isMeasure(ExpressionInterface expression) {
		boolean isMeasure = false;
		
		if (( expression instanceof Measure) ||  (expression instanceof TimeExpressionMeasure) ||
				(expression instanceof FractionOfTotalExpression)){
			isMeasure = true;
		} else {
			if (expression instanceof DataItem){
				DataItem daItem = (DataItem)expression;
				expression = daItem.getExpression();
				StructureOfDataItem struct = daItem.getStructure();
				// A DataItem counts as a measure by its structure only; the expression read above
				// is not used.
				if (struct.equals(StructureOfDataItem.STRUCTURE_MEASURE)){
					isMeasure = true;
				}
			} else if (expression instanceof OLAPResourceAwareStringExpression) {
				isMeasure = ((OLAPResourceAwareStringExpression)expression).isMeasure();
			} else if (expression instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression rsExpression = (ResourceAwareStringExpression)expression;
				List daList = rsExpression.getResources(DataItem.class, 65535);
				// Only the first DataItem resource decides; with none the expression is not a
				// measure.
				if (daList .size() == 0) {
					return isMeasure;
				}
				DataItem daItem = (DataItem) daList.get(0);
				if(daItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)){
					isMeasure = true;
				}
				
			}
		}
		return isMeasure;
	}
	
	/**
	 * A utility to see if a a data based filter should have a AllMember in the 
	 * List on the right hand side.
	 * @param <code>StepInterface</code> step
	 * @param <code>DataITem</code> resultItem
	 * @return A <code>boolean</code> object with a value of true.
	 */
	public static boolean isMultipleMemberInStep(StepInterface step, DataItem resultItem) {
		boolean multipleMembers = true;    
		// step must be a DataItemMemberFilter, or this cast fails.
		int type = ((DataItemMemberFilter)step).getMemberFilterType();
		List members = null;
		// Type 1 fetches all members of the result item; otherwise the step's own names are
		// counted.
		if (type == 1){
	        try {
		    	IQDataServices iqDataService =  IQDataServicesFactory.newService(resultItem.getBusinessModel().getMetadataService());
		    	members = iqDataService.getMembers(resultItem, -999);
	        } catch (DataServicesException e) {
	        	Object[] msgArgs2 = {resultItem.toString(), e.getLocalizedMessage(), 
	        			IQDataServicesResourceBundle.getStringResource("MDXGenerationDataExcGetMetadata.txt")}; //$NON-NLS-1$
	        	ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
	        	if (_logger.isEnabledFor(ERROR_LEVEL)){
	            	_logger.error(msF.toString(),e);
	            }
	        }
		} else {
			members = ((DataItemMemberFilter)step).getMemberNames();
		}
		// A lookup failure leaves members null, so the answer stays true.
		if (members != null) {
			if (members.size() < 2) {
				// size is zero or equal to one
				multipleMembers = false;
			}
		}
		return multipleMembers;
	}

	/**
	 * Is Old ByGroup expression. These use member filters only.
	 * @param filterExpression
	 * @param model
	 * @param filterId
	 * @param filter
	 * @return true if this one or false otherwise.
	 */
	public static boolean isOldByGroupExpression(ExpressionInterface filterExpression,BusinessQuery model, String filterId,FilterItem filter){
		boolean isOldByGroup = false;
		if (filterId == null){
		    _logger.debug("FilterId is null");
			return isOldByGroup;
		}
		if (filterExpression instanceof MemberFilterExpression) { // $JL-TYPE_SAFE$ // $JL-EXC$
			// Filter IDs starting with "ByGroup" (case-insensitive, at least seven characters)
			// count as old by-group filters without asking ByGroupCreator.
			if (filterId.length() >= 7 && filterId.substring(0, 7).equalsIgnoreCase("ByGroup")) { //$NON-NLS-1$
				isOldByGroup = true;
			} else {
				isOldByGroup = ByGroupCreator.isByGroupFilter(model, filter);
			}
		}
		return isOldByGroup;
	}

	/**
	 * Indicates whether this result item is in list of result items.
	 * @param resultItems 
	 * @param resultItem
	 * @return boolean
	 */
	public static boolean isResultItemInList(List resultItems, DataItem resultItem) {
		boolean inList = false;
		Iterator iterator = resultItems.iterator();
		List listOfLabels = new ArrayList();
		while (iterator.hasNext() ) {
			Object objectInList = iterator.next();
			if (objectInList instanceof DataItem){
				listOfLabels.add(((DataItem)objectInList).getLabel());
			}
		}
		
		inList = listOfLabels.contains(resultItem.getLabel());
		
		return inList;
	}
	
	/**
	 * this determines if this dataItem is of type time.
	 * @param <code>DataItem</code> dataItem
	 * @return <code>boolean</code> 
	 * @throws GenerationException if something goes very wrong.
	 */
	public static boolean isTimeDimension (DataItem dataItem) throws GenerationException {
		ExpressionInterface expression = dataItem.getExpression();
		boolean isTimeDimension = false;

		if (expression instanceof OMAHierarchy) {
			OMAHierarchy omaH = (OMAHierarchy) expression;
			try{
				Dimension omaD = omaH.getOwningDimension();
				int dimType = omaD.getDimensionType();
				// dimension type 0 is the time dimension
				if (dimType == 0){
					isTimeDimension = true;
				}
			}catch (MetadataException me){
				Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"), me.getLocalizedMessage()}; //$NON-NLS-1$
				if (_logger.isEnabledFor(ERROR_LEVEL)){
	            	_logger.error(expression.toString());
	            }
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				rethrowAsGenerationException(msF, me);
			}
		} else  {
			int isTimeIndicator = expression.getExpressionType();	
			// expression types 4, 5 and 6 are the time related types
			if ((isTimeIndicator == 4) || (isTimeIndicator == 5) ||
					(isTimeIndicator == 6)) {
				isTimeDimension = true;
			}
		}
		
		return isTimeDimension;
	}

	/**
	 * Always throws; callers' code after it only runs to satisfy the compiler.
	 */
	public static void rethrowAsGenerationException(MessageFormatter message, Exception e) throws GenerationException  { // $JL-TYPE_SAFE$ // $JL-EXC$
		if (_logger.isEnabledFor(ERROR_LEVEL)) {
			_logger.error(message.toString());
        }
        GenerationException ge = new GenerationException(message, e);
        // rethrow exception above
        throw ge;
    }

	public static void rethrowAsGenerationException(String message, Exception e) throws GenerationException {
		if (_logger.isEnabledFor(ERROR_LEVEL)) {
			_logger.error(message);
        }
        GenerationException ge = new GenerationException(e , message);
        // rethrow exception above
        throw ge;
    }
	
	/**
	 * Reads the MDX version from the OLAP server status.
	 * @param dataSelection the <code>DataSelection</code> being worked with
	 * @param cubeName the current cube
	 * @param olapConnection the OLAP connection, or null
	 * @return the version number of the server
	 */
	public static Double getMDXVersion(DataSelection dataSelection, String cubeName, OLAPConnectionResource olapConnection) throws GenerationException {
		String version = VERSION_NEW_MDXGENERATION_BEGAN;
		Double versionInt = Double.parseDouble(version);
		
		// Without a connection the default version 9.02 is returned and no server call is made.
		if(olapConnection == null) {
			return versionInt;
		}
		
		org.omg.CORBA.Object corbaObject = olapConnection.getObject();

		try {
			IServerStatus isHelper = IServerStatusHelper.narrow(corbaObject);
			if(isHelper != null) {
				StringSeqHolder holderInfo = new StringSeqHolder();
				isHelper.ServerStatusGetInfo(holderInfo);
				String[] holderString = holderInfo.value;
			   
				// The first entry of the server status info is taken as the version; an empty
				// array keeps the default "9.02".
				if(holderString.length > 0) {
					version = holderString[0];
				}
			} else {
				MessageFormatter msF = IQDataServicesResourceBundle.getMessageFormatter(WARNING_GET_SERVER_VERSION);
				if (_logger.isEnabledFor(WARN_LEVEL)){
						_logger.warn(msF.toString());
				}
			}
		} catch (GenericError e) {
			if (_logger.isEnabledFor(WARN_LEVEL)){
				_logger.warn(cubeName, e);
			}

			// The returned exception is not thrown, so a GenericError only logs and the method
			// continues with the default version.
			newGenerationException(WARNING_GET_SERVER_VERSION,dataSelection, e);
		}
		
		// Only the first four characters are parsed, so "9.04.01M0" reads as 9.04; a version
		// string shorter than four characters throws StringIndexOutOfBoundsException.
		String versionParsed = version.substring(0, 4);
		double parseDouble = Double.parseDouble(versionParsed);
		versionInt = parseDouble;
	
		return versionInt;
	}

	public static GenerationException newGenerationException(String errorConnectingToOlapServer, DataSelection dataSelection, Exception e) {
		
		if (_logger.isEnabledFor(ERROR_LEVEL)) {
			_logger.error(dataSelection.getIdentityString());
		}
		
		MessageFormatter msF = null;
		if (errorConnectingToOlapServer == null) {
			if (e != null && _logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		} else {
			msF = IQDataServicesResourceBundle.getMessageFormatter(errorConnectingToOlapServer);
			if (_logger.isEnabledFor(ERROR_LEVEL)) {
				if (e == null) {
					_logger.error(msF.toString());
				} else {
					_logger.error(msF.toString(), e);
				}
			}
		}
		
		// With a null key msF stays null and the exception carries no message.
		return (e == null) ? new GenerationException(msF) : new GenerationException(msF, e);
	}
}
