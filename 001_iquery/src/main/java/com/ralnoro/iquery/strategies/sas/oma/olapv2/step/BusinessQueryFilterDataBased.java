/*
 * Builds an MDX Filter() call that keeps the members of the current set expression whose left-hand
 * expressions, compared by the step's operator, match the first right-hand value. An empty left or
 * right list raises GenerationException before any text is built. Otherwise the result is
 * assembled in one StringBuilder, and every expression is rendered through
 * MDXGenerationUtil.buildCoreExpression with the supplied OLAPValues.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.Iterator;
import java.util.List;

public class BusinessQueryFilterDataBased
{
	public static final String packageName = "com.ralnoro.iquery.strategies.sas.oma.olapv2.step.BusinessQueryFilterDataBased";
	
	/**
	 * Example: left [a, b], operator >, value v gives "Filter(cur,(( a, b ) > v))". When
	 * specialDataBaseFilterCondition is set and the single left item is a measure, the left side
	 * becomes a crossjoin against axisDefinition instead.
	 */
	public static String getMDXExpression(DataSelection dataSelection,
										  boolean specialDataBaseFilterCondition,
										  String axisDefinition,
										  String currentExpression,
										  BusinessQueryDataBasedFilter step,
										  OLAPValues olapValues)
		throws 	GenerationException
	{
		StringBuilder MDXExpression = new StringBuilder();
		List memberNames = step.getLeftExpression();
		List memberValues  = step.getRightExpression();
		
		ArrayMessageFormatter msF;
		
		// Check left expression
		if(memberNames.size() == 0) {
			Object[] msgArgs =
			{currentExpression,IQDataServicesResourceBundle.getStringResource(
					"DataBasedFilterNoLeft.txt")
			};
			msF = new ArrayMessageFormatter(2, msgArgs);
			throw new GenerationException(msF);
		}
		
		// Check right expression (values)
		if(memberValues.size() == 0) {
			Object[] msgArgs =
			{currentExpression,IQDataServicesResourceBundle.getStringResource(
					"DataBasedFilterNoRight.txt")
			};
			msF = new ArrayMessageFormatter(2, msgArgs);
			throw new GenerationException(msF);
		}
		
		// The "Filter(cur,(" opened here is closed by the "))" appended at the end, so every
		// branch below must leave its own parentheses balanced.
		MDXExpression.append("Filter(").append(currentExpression).append(",(");
		
		//A DataBasedFilter is ALLOWED to not have parenthesis only if 
		//it's a DataBasedFilter on a measure. If that was the case, we need to set the 
		//createDataBasedEdgeCase	to true. Restriction also is that there can be 
		//only one measure on the leftExpression.
		boolean createDataBasedEdgeCase = false;
		Object objectFromDataBasedFilter = null;
		// The single-measure form needs the flag and exactly one left item. That item must be a
		// Measure, or a DataItem whose expression is a Measure.
		if (specialDataBaseFilterCondition && memberNames.size() == 1) {
			objectFromDataBasedFilter = memberNames.get(0);
			if(objectFromDataBasedFilter instanceof Measure ){
				createDataBasedEdgeCase = true;
			} else if (objectFromDataBasedFilter instanceof DataItem ){
				ExpressionInterface expression = ((DataItem)objectFromDataBasedFilter).getExpression();
				if (expression instanceof Measure) {
					createDataBasedEdgeCase = true;
				}
			}
		}
		
		// Produces e.g. "Filter(cur,( crossjoin([axis].item(measures.vtsize), m).item(0) > v))".
		// The measure is crossjoined with the axis item selected by measures.vtsize, and the first
		// tuple of that set is compared.
		if( createDataBasedEdgeCase && objectFromDataBasedFilter != null) {
			//If only one measure is to be filtered on, dont create 2 sets.
			MDXExpression.append(" crossjoin([").append(axisDefinition).append("].item(measures.vtsize), ").append(MDXGenerationUtil.buildCoreExpression((ExpressionInterface)objectFromDataBasedFilter,
					olapValues)).append(").item(0)");
		} else {
			// Several left items are written as a tuple "( a, b )". A single one is written
			// without the extra parentheses.
			if (memberNames.size() > 1)
				MDXExpression.append("( ");

			for (Iterator iterator = memberNames.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				MDXExpression.append(MDXGenerationUtil.buildCoreExpression((ExpressionInterface)obj, olapValues));
				if (iterator.hasNext())
					MDXExpression.append(", ");
			}

			if (memberNames.size() > 1)
				MDXExpression.append(" )");
		}

		MDXExpression.append(" ").append(step.getOperator().toString()).append(" ");
		// Only the first right-hand value is used; any further values in the list are not read.
		ExpressionInterface value = (ExpressionInterface)memberValues.get(0);
		List dataItemList = value.getResources(DataItem.class, 0);
		// If the value refers to data items, the first one must have measure structure, and its
		// underlying expression is rendered instead of the value itself. Otherwise the value is
		// rendered directly.
		if (dataItemList.size() > 0) {
			DataItem dataItem = (DataItem)dataItemList.get(0);
			StructureOfDataItem st = dataItem.getStructure();
			if (!st.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				Object[] msgArgs =
				{currentExpression,value,IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedNonMeasure.txt")
				};
				msF = new ArrayMessageFormatter(2, msgArgs);
				throw new GenerationException(msF);
			}

			ExpressionInterface expression = dataItem.getExpression();
			MDXExpression.append(MDXGenerationUtil.buildCoreExpression(expression, olapValues));
		} else {
			MDXExpression.append(MDXGenerationUtil.buildCoreExpression(value, olapValues));
		}

		MDXExpression.append("))");
		return MDXExpression.toString();
	}
}
