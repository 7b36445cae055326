/*
 * Appends a comparison of the step's left-hand expressions against its first right-hand value to
 * the current expression text, in the form cur(left op value). An empty left or right list raises
 * GenerationException. Each expression is rendered through MDXGenerationUtil.buildCoreExpression
 * with the supplied OLAPValues. Unlike BusinessQueryFilterDataBased, it adds no Filter() wrapper
 * and has no single-measure crossjoin form.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.Iterator;
import java.util.List;

public class DataBasedFilter
{
	public static String getMDXExpression(DataSelection dataSelection, 
										  String currentExpression, 
										  DataItemDataBasedFilter step,
										  OLAPValues olapValues)
		throws GenerationException
	{
		StringBuilder MDXExpression = new StringBuilder();
		List memberNames 	= step.getLeftExpression();
		List memberValues 	= step.getRightExpression();
		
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
		
		// Example: left [a, b], operator >, value v gives "cur(( a, b ) > v)". The parenthesis
		// opened here is closed by the final append.
		MDXExpression.append(currentExpression).append("(");

		// Multiple left items are grouped as a tuple; a single item is written bare.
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

		MDXExpression.append(" ").append(step.getOperator().toString()).append(" ");
		// Only the first right-hand value is read; any extra values are ignored.
		ExpressionInterface value = (ExpressionInterface)memberValues.get(0);
		List dataItemList = value.getResources(DataItem.class, 0);
		// A value that refers to data items must point at a measure-structured item first. The
		// item's underlying expression is rendered in place of the value; otherwise the value
		// itself is rendered.
		if (dataItemList.size() > 0) {
			DataItem dataItem = (DataItem)dataItemList.get(0);
			StructureOfDataItem st = dataItem.getStructure();
			if (st != StructureOfDataItem.STRUCTURE_MEASURE) {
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

		MDXExpression.append(")");
		return MDXExpression.toString();
	}
}
