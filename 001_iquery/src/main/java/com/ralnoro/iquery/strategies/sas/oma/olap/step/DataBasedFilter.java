/*
 * Builds an MDX comparison that filters on measure values and returns it as text. getMDXExpression
 * first writes currentExpression and an opening parenthesis, then the left side: one member, or
 * several members as a parenthesized comma list. It then adds the step's operator and the right
 * operand, which is taken only from the first right expression, and closes the parenthesis.
 * Left-side members that are not plain strings go through buildCoreExpression, which relies on
 * getMeasureExpression for the unique names of measures. Any MetadataException raised along the
 * way is rethrown as a GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataBasedFilter
{
  private static final Logger _logger = Logger.getLogger(DataBasedFilter.class);

  public DataBasedFilter()
  {
  }

  /**
   * Example: if currentExpression is "X", the single left member is a measure with unique name
   * [Measures].[Sales], the operator prints as ">" and the right constant is 100, the result is
   * X([Measures].[Sales] > 100).
   */
  public static String getMDXExpression(DataSelection dataSelection, String currentExpression,
                                        DataItemDataBasedFilter step) throws GenerationException
  {
    try
    {
      String packageName = "com.ralnoro.iquery.generation.step.olap";
      StringBuffer MDXExpression = new StringBuffer();
      List memberNames = step.getLeftExpression();
      List memberValues = step.getRightExpression();

      // Both sides must be non-empty, and the left side is checked first, so if both lists are
      // empty the "no left" message is the one reported.
      if (memberNames.size() == 0)
      {
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoLeft.txt"));
      }
      else if (memberValues.size() == 0)
      {
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoRight.txt"));
      }
      else
      {
        MDXExpression.append(currentExpression);
        MDXExpression.append("(");
        // A single left member is written bare, while two or more are wrapped in their own
        // parentheses, for example X((A, B) > 100).
        if (memberNames.size() == 1)
        {
          Object memberObject = memberNames.get(0);
          // A StringExpression member is written as its text; any other ExpressionInterface must
          // resolve to a measure through buildCoreExpression.
          if (memberObject instanceof StringExpression)
          {
            StringExpression memberName = (StringExpression)memberNames.get(0);
            MDXExpression.append(memberName.getText());
          }
          else if (memberObject instanceof ExpressionInterface)
          {
            ExpressionInterface expressionItem = (ExpressionInterface)memberNames.get(0);
            String coreText = null;
            try
            {
              coreText = buildCoreExpression(expressionItem);
            }
            catch (Exception e)
            {
              // Only the message of a buildCoreExpression failure is carried into the
              // GenerationException.
              throw new GenerationException(e.getMessage());
            }
            MDXExpression.append(coreText);
          }
        }
        else
        {
          MDXExpression.append("(");
          Iterator iterator = memberNames.iterator();
          while (iterator.hasNext())
          {
            Object memberObject = iterator.next();
            if (memberObject instanceof StringExpression)
            {
              StringExpression memberName = (StringExpression)memberObject;
              MDXExpression.append(memberName.getText());
            }
            else if (memberObject instanceof ExpressionInterface)
            {
              ExpressionInterface expressionItem = (ExpressionInterface)memberObject;
              String coreText = null;
              try
              {
                coreText = buildCoreExpression(expressionItem);
              }
              catch (Exception e)
              {
                throw new GenerationException(e.getMessage());
              }
              MDXExpression.append(coreText);
            }
            // The separator is written only while another member follows, so the list never ends
            // with a trailing comma.
            if (iterator.hasNext())
            {
              MDXExpression.append(", ");
            }
          }
          MDXExpression.append(")");
        }

        MDXExpression.append(" ");
        MDXExpression.append(step.getOperator().toString());
        MDXExpression.append(" ");

        //Only one operand on the right side of the operator is used: the first item
        ExpressionInterface exp = null;
        // Right-side items after the first are not read.
        exp = (ExpressionInterface)memberValues.get(0);

        //Handled cases: StringExpression, ConstantExpression, Prompt, TimeExpressionMeasure.
        if (exp instanceof StringExpression)
        {
          StringExpression expression = (StringExpression)exp;
          String exC = expression.getText();
          // When the string refers to DataItem resources, the first one decides whether the text
          // is replaced by a reference into the Measures dimension.
          List dataItemList = exp.getResources(DataItem.class, 0);
          if (dataItemList.size() > 0)
          {
            DataItem datItem = (DataItem)dataItemList.get(0);
            StructureOfDataItem structure = datItem.getStructure();
            // Only a measure-structured data item triggers the replacement; any other structure
            // leaves the expression's own text in place.
            if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
            {
              ExpressionInterface measExp = datItem.getExpression();
              // The bracketed name is the string form of the data item's inner expression, for
              // example [Measures].[Profit] when that expression prints as Profit.
              String measString = measExp.toString();
              StringBuffer exC2 = new StringBuffer();
              exC2.append("[Measures].[");
              exC2.append(measString);
              exC2.append("]");
              exC = exC2.toString();
            }
          }

          MDXExpression.append(exC);
        }
        else if (exp instanceof ConstantExpression)
        {
          ConstantExpression filterVal = (ConstantExpression)exp;
          MDXExpression.append(filterVal.getValue());
        }
        else if (exp instanceof Prompt)
        {
          // The prompt's value is looked up in the prompt values held by this data selection.
          PromptValuesInterface promptValues = dataSelection.getPromptValues();
          PromptDefinitionInterface def = ((Prompt)exp).getPromptDefinition();
          String value = null;
          try
          {
            Object valueObject = promptValues.getPromptValue(def);
            if (valueObject != null)
            {
              value = valueObject.toString();
            }
          }
          catch (PromptValueNotFoundException e)
          {
            throw new GenerationException(e,
                                          IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));
          }
          // When no value has been supplied, the prompt definition's default value is used.
          if (value == null)
          {
            //use the default value
            value = def.getDefaultValue().toString();
          }
          //the prompt value is compared with a measure, so it must be a number
          try
          {
            // This parse only validates the value: " 42 " passes the check and is still appended
            // untrimmed, while "abc" raises NumberFormatException, which is rethrown as a
            // GenerationException.
            new BigDecimal(value.trim());
          }
          catch (NumberFormatException e)
          {
            throw new GenerationException(e,
                                          IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));
          }
          MDXExpression.append(value);
        }
        else if (exp instanceof TimeExpressionMeasure)
        {
          // For this operand the label is read through the DataItem type, and the label is what
          // gets placed inside the Measures reference.
          DataItem datItem = (DataItem)exp;
          String label = datItem.getLabel();

          MDXExpression.append("[Measures].[&1");
          MDXExpression.append(label);
          MDXExpression.append("]");
        }
        else
        {
          // The log message names the operand's class; the exception thrown after it carries no
          // message.
          if (_logger.isEnabledFor(Level.ERROR))
          {
            _logger.error(
              IQDataServicesResourceBundle.getMessageString("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt",
                                                            new Object[]
                                                            {exp.getClass().getName()}));
          }
          throw new GenerationException();
        }
      }
      MDXExpression.append(")");
      return MDXExpression.toString();
    }
    catch (MetadataException ex)
    {
      // This wraps MetadataException from calls such as getText, getResources and getStructure,
      // keeping both the cause and its message.
      throw new GenerationException(ex, ex.getMessage());
    }
  }

  //Builds an expression for measures and measure like data items that
  //are based on measure like objects
  private static String buildCoreExpression(ExpressionInterface expression) throws Exception
  {
    // A Measure yields its unique name. A DataItem is accepted only when its structure is
    // STRUCTURE_MEASURE: an inner Measure then yields its unique name, and a string,
    // resource-aware string or time measure yields a Measures reference built from the item's
    // label. Every other case throws an Exception whose message comes from the resource bundle.
    StringBuffer coreExpression = new StringBuffer();

    if (expression instanceof Measure)
    {
      String measure = getMeasureExpression((Measure)expression);
      // If getMeasureExpression returns null, StringBuffer appends it as the four characters null.
      coreExpression.append(measure);
    }
    else if (expression instanceof DataItem)
    {
      DataItem dataItem = (DataItem)expression;
      // The expression variable is reassigned, so the type checks below apply to the data item's
      // inner expression rather than to the item itself.
      expression = dataItem.getExpression();
      StructureOfDataItem struct = dataItem.getStructure();
      if (struct == StructureOfDataItem.STRUCTURE_MEASURE)
      {
        if (expression instanceof Measure)
        {
          String measure = getMeasureExpression((Measure)expression);
          coreExpression.append(measure);
        }
        // if this check fails then we have a measure like object
        else if (expression instanceof ResourceAwareStringExpression ||
                 expression instanceof StringExpression ||
                 expression instanceof TimeExpressionMeasure)
        {
          // the data item's label names the measure
          String label = dataItem.getLabel();

          // create the reference into the "Measures" dimension
          //
          coreExpression.append("[Measures].[&1");
          coreExpression.append(label);
          coreExpression.append("]");
        }
        else
        {
          // bad type for measure like object within a measure data item
          //
          throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadStringTypeForDataItem.txt"));
        }
      }
      else
      {
        // data item exception - not a measure type then don't allow use to a measure filter
        //
        throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
      }

    }
    else
    {
      // bad type of expression for a data item for measure filter
      //
      throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadTypeForDataItem.txt"));
    }

    return coreExpression.toString();
  }

  /**
   * Returns the measure's unique name, or logs the MetadataException and returns null.
   */
  private static String getMeasureExpression(Measure measure)
  {
    StringBuffer buildExpression = new StringBuffer();
    String measureName = null;
    try
    {
      measureName = measure.getUniqueName();
    }
    catch (MetadataException ex)
    {
      if (_logger.isEnabledFor(Level.ERROR))
      {
        _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"),
                      ex);
      }
      return null;
    }
    buildExpression.append(measureName);

    return buildExpression.toString();
  }
}
