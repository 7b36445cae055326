package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

/**
 * Writes the operands of rank and data based steps in MDX: a measure by its unique name, a data
 * item by the measure it holds (or its label as a measure name), a constant, text or prompt by
 * its value.
 */
final class OLAPStepMDXUtil
{
    private OLAPStepMDXUtil()
    {
    }

    /**
     * Writes an operand.
     *
     * @param expression the operand.
     * @param dataSelection the data selection whose prompt values answer a prompt, may be null.
     * @return the MDX of the operand.
     * @throws GenerationException if the operand cannot be written.
     */
    static String operand(ExpressionInterface expression, DataSelection dataSelection) throws GenerationException
    {
        try
        {
            if (expression instanceof Measure)
            {
                return ((Measure) expression).getUniqueName();
            }
            if (expression instanceof DataItem)
            {
                DataItem item = (DataItem) expression;
                ExpressionInterface inner = item.getExpression();
                // A data item that holds a measure is written by the measure's unique name; any
                // other data item is written by its label as a calculated measure, such as
                // [Measures].[Profit].
                if (inner instanceof Measure)
                {
                    return ((Measure) inner).getUniqueName();
                }
                return "[Measures].[" + item.getLabel() + "]";
            }
            if (expression instanceof ConstantExpression || expression instanceof StringExpression || expression instanceof Prompt)
            {
                // The data selection is passed on so that a prompt can be answered from its
                // values; rank steps pass null here.
                return MDXGenerationUtil.getExpressionValue(expression, dataSelection);
            }
        }
        catch (MetadataException e)
        {
            // Reading a unique name can fail; the metadata error is rethrown as a generation
            // error, with the cause kept.
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
        }
        // Any other type reaches here, and so does null, since instanceof is false for null.
        // Callers either stop or leave the operand out.
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
    }
}
