package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Turns a rank filter step into MDX text that wraps the current set expression, for example
 * TopCount({set}, 10, [Measures].[Sales]).
 */
public class BusinessQueryFilterRank
{
  private static final Logger _logger = Logger.getLogger(BusinessQueryFilterRank.class);

  public BusinessQueryFilterRank()
  {
  }

  /**
   * Returns currentExpression unchanged, after logging an error, when IncludeTies is set with a
   * rank type other than Count, or when the rank order or type is not recognised.
   */
  public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step)
  {
    String packageName = "com.ralnoro.iquery.generation.step.olap";
    //if IncludeTies is set and RankType isn't "Count", log an error
    if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count"))
    {
      if (_logger.isEnabledFor(Level.ERROR))
      {
        String errorString = IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt");
        _logger.error(errorString);
      }
      return currentExpression;
    }
    StringBuffer MDXExpression = new StringBuffer();
    //Determine whether it's a "Top" or "Bottom" rank
    if (step.getRankOrder().equals("Top"))
    {
      MDXExpression.append("Top");
    }
    else if (step.getRankOrder().equals("Bottom"))
    {
      MDXExpression.append("Bottom");
    }
    else //error
    {
      if (_logger.isEnabledFor(Level.ERROR))
      {
        String errorString = IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt");
        _logger.error(errorString);
      }
      return currentExpression;
    }

    //Determine whether it's a "Count", "Percent", or "Sum" rank type.
    if (step.getRankType().equals("Count"))
    {
      MDXExpression.append("Count(");
    }
    else if (step.getRankType().equals("Percent"))
    {
      MDXExpression.append("Percent(");
    }
    else if (step.getRankType().equals("Sum"))
    {
      MDXExpression.append("Sum(");
    }
    else //error
    {
      if (_logger.isEnabledFor(Level.ERROR))
      {
        String errorString = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt");
        _logger.error(errorString);
      }
      return currentExpression;
    }
    //Add the set expression into the MDX.
    MDXExpression.append("{");
    MDXExpression.append(currentExpression);
    MDXExpression.append("}");    //end the set expression
    MDXExpression.append(", ");

    //collect the rank qualifier names; qualifiers that yield no text are skipped
    List byNames = null;
    List byRankQualifier = step.getRankQualifiers();
    if (byRankQualifier != null)
    {
      byNames = new ArrayList();
      for (int i = 0; i < byRankQualifier.size(); i++)
      {
        Object item = byRankQualifier.get(i);
        if (item instanceof StringExpression)
        {
          StringExpression stringExpression = (StringExpression)item;
          String text = null;
          try
          {
            text = stringExpression.getText();
          }
          catch (MetadataException ignored)
          {
          }
          if (text != null)
          {
            byNames.add(text);
          }
        }
        else if (item instanceof ExpressionInterface)
        {
          ExpressionInterface expressionItem = (ExpressionInterface)item;
          String coreText = null;
          try
          {
            coreText = buildCoreExpression(expressionItem);
          }
          catch (Exception ignored)
          {
          }
          if (coreText != null)
          {
            byNames.add(coreText);
          }
        }
      }
    }

    // The rank value comes before any qualifier, e.g. TopCount({s}, 10, [Measures].[Sales]).
    MDXExpression.append(step.getValue());
    //no rank qualifiers: close the function and return
    if (byNames == null)
    {
      //if ties should be included, then include it.
      if (step.isIncludeTies())
      {
        MDXExpression.append(", TRUE");
      }
      MDXExpression.append(")");
      return MDXExpression.toString();
    }
    //if there are multiple ranks, put comma separator.
    StringBuffer RankNameBuf;
    // A single name is added without parentheses; with more than one name the list is wrapped,
    // e.g. ([Measures].[A], [Measures].[B]).
    if (byNames.size() == 1)
    {
      // A null entry here becomes the text "null", because toString is taken before the null
      // check.
      String itemByNames = byNames.get(0).toString();
      if (itemByNames != null)
      {
        MDXExpression.append(", ");
        MDXExpression.append(itemByNames);
      }
    }
    else
    {
      RankNameBuf = new StringBuffer();
      int numOfRankNames = 0;
      for (int i = 0; i < byNames.size(); i++)
      {
        if (i == 0)
        {
          MDXExpression.append(", ");
        }
        String rankName = (String)byNames.get(i);
        // A null name ends the loop, so any names after it are never added.
        if (rankName == null)
        {
          //stop at the first null name
          i = byNames.size();
        }
        else
        {
          if (i > 0)
          {
            RankNameBuf.append(", ");
          }
          RankNameBuf.append((String)byNames.get(i));
          numOfRankNames++;
        }
      }
      // Parentheses are added only when at least two names were collected.
      if (numOfRankNames > 1)
      {
        MDXExpression.append("(");
      }
      MDXExpression.append(RankNameBuf.toString());
      if (numOfRankNames > 1)
      {
        MDXExpression.append(")");
      }
    }
    //if ties should be included, then include.
    if (step.isIncludeTies())
    {
      MDXExpression.append(", TRUE");
    }
    //end the function
    MDXExpression.append(")");
    return MDXExpression.toString();
  }

  //Builds an expression for measures and measure like data items that
  //are based on measure like objects
  private static String buildCoreExpression(ExpressionInterface expression) throws Exception
  {
    StringBuffer coreExpression = new StringBuffer();

    if (expression instanceof Measure)
    {
      String measure = getMeasureExpression((Measure)expression);
      coreExpression.append(measure);
    }
    else if (expression instanceof DataItem)
    {
      DataItem dataItem = (DataItem)expression;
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
          throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
        }
      }
      else
      {
        // data item exception - not a measure type then don't allow use to a measure filter
        //
        throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
      }

    }
    else
    {
      // bad type of expression for a data item for measure filter
      //
      throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
    }

    return coreExpression.toString();
  }

  /**
   * Returns null when the unique name can't be read, so callers append the text "null".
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
