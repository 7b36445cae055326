/*
 * Builds an MDX condition on a member property of a hierarchy as a chain of nested iif calls, one
 * per entry in listOfLevels. Each iif tests whether the hierarchy's current member is at that
 * level, and if so compares the named property against the first right-side value. The next iif
 * serves as the else branch of the previous one, the innermost else is 0, and all the iif calls
 * are closed together at the end. When dataType is String, the value is quoted and the properties
 * call takes no extra argument; for any other type, ", TRUE" is added to the call and the value is
 * written as is.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MemberPropertyFilter
{
  private static final Logger _logger = Logger.getLogger(MemberPropertyFilter.class);

  public MemberPropertyFilter()
  {
  }

  /**
   * Example: with levels Year and Month, a hierarchy that prints as Time, property Name, operator
   * "=", a String type and the value 2020, the appended text is iif([Time].currentmember.level is
   * [Time].[Year],[Time].currentmember.properties("Name") = "2020", iif(... [Month] ... = "2020",
   * 0)). An empty listOfLevels appends only ", 0".
   */
  public static String getMDXExpression(DataSelection dataSelection, String currentExpression,
                                        DataItemMemberPropertiesFilter step, Class dataType, DataItem dataItem, List listOfLevels) throws GenerationException
  {
    try
    {
      String packageName = "com.ralnoro.iquery.generation.step.olap";
      StringBuffer MDXExpression = new StringBuffer();
      List memberPropertyValues = step.getRightExpression();
      // This counts the iif calls opened in the loop, so the closing loop can match them one to
      // one.
      int openParenthesesCount = 0;

      if (memberPropertyValues.size() == 0)
      {
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberPropertyFilterNoRight.txt"));
      }
      else
      {
        ExpressionInterface expression = dataItem.getExpression();
        Hierarchy hierarchy = null;
        // The hierarchy is taken from the data item's expression, and its string form appears
        // inside every bracketed reference below.
        if (expression instanceof Hierarchy)
        {
          hierarchy = (Hierarchy)expression;
        }
        MDXExpression.append(currentExpression);

        Iterator iter = listOfLevels.iterator();
        Class dataClass = String.class;

        while(iter.hasNext())
        {
          String levelName = (String)iter.next();

          MDXExpression.append(" iif([");
          openParenthesesCount++;
          MDXExpression.append(hierarchy);
          MDXExpression.append("].currentmember.level is [");
          MDXExpression.append(hierarchy);
          MDXExpression.append("].[");
          MDXExpression.append(levelName);
          MDXExpression.append("],");

          MDXExpression.append("[");
          MDXExpression.append(hierarchy);
          MDXExpression.append("].currentmember.properties(");
          MDXExpression.append('\"');
          MDXExpression.append(step.getmemberPropertyNameExpression());
          MDXExpression.append('\"');

          // The dataType passed in, compared with String, chooses between the typed properties
          // call with unquoted values and the plain call with quoted values.
          if (!dataType.equals(dataClass))
          {
            MDXExpression.append(", TRUE");
          }
          MDXExpression.append(")");

          MDXExpression.append(" ");
          MDXExpression.append(step.getOperator().toString());
          MDXExpression.append(" ");

          //Only one operand on the right side of the operator is used: the first item
          ExpressionInterface exp = null;
          // Only the first right-side value is used, and it is the same value for every level.
          exp = (ExpressionInterface)memberPropertyValues.get(0);

          //Handled cases: StringExpression, ConstantExpression.
          if (exp instanceof StringExpression)
          {
            StringExpression expression2 = (StringExpression)exp;
            String exC = expression2.getText();

            if (dataType.equals(dataClass))
            {
              //values containing a double quote are delimited by '' instead of a double quote.
              int quotePosition2 = exC.indexOf('\"');
              // A value containing a double quote is delimited by two single quotes; any other
              // value is delimited by double quotes.
              if (quotePosition2 > -1)
              {
                MDXExpression.append("\'\'");
              }
              else
              {
                MDXExpression.append('\"');
              }

              //double any single quotes.
              int quotePosition = exC.indexOf("\'");
              if (quotePosition > -1)
              {
                // Single quotes are doubled, so O'Brien is written as "O''Brien".
                exC = exC.replaceAll("\'", "\'\'");
              }
              MDXExpression.append(exC);
              // Doubling single quotes adds no double quotes, so this check gives the same answer
              // as the first one and the closing delimiter always matches the opening one.
              quotePosition2 = exC.indexOf('\"');
              if (quotePosition2 > -1)
              {
                MDXExpression.append("\'\'");
              }
              else
              {
                MDXExpression.append('\"');
              }
            }
            else
            {
              MDXExpression.append(exC);
            }
          }
          else if (exp instanceof ConstantExpression)
          {
            ConstantExpression filterVal = (ConstantExpression)exp;
            String exC = filterVal.getValue();
            // Constant values are quoted and escaped by the same rules as string expressions.
            if (dataType.equals(dataClass))
            {
              //values containing a double quote are delimited by '' instead of a double quote.
              int quotePosition2 = exC.indexOf('\"');
              if (quotePosition2 > -1)
              {
                MDXExpression.append("\'\'");
              }
              else
              {
                MDXExpression.append('\"');
              }

              //double any single quotes.
              int quotePosition = exC.indexOf("\'");
              if (quotePosition > -1)
              {
                exC = exC.replaceAll("\'", "\'\'");
              }
              MDXExpression.append(exC);
              quotePosition2 = exC.indexOf('\"');
              if (quotePosition2 > -1)
              {
                MDXExpression.append("\'\'");
              }
              else
              {
                MDXExpression.append('\"');
              }
            }
            else
            {
              MDXExpression.append(exC);
            }
          }
          else
          {
            if (_logger.isEnabledFor(Level.ERROR))
            {
              _logger.error(
                      IQDataServicesResourceBundle.getMessageString("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt",
                                                                    new Object[]{exp.getClass().getName()}));
            }
            throw new GenerationException();
          }
          // The comma makes the next iif the else argument of the current one.
          if (iter.hasNext())
          {
            MDXExpression.append(",");
          }
        }
      }
      // The 0 is the else branch of the innermost iif, which is what the condition yields when the
      // current member is at none of the listed levels.
      MDXExpression.append(", 0");
      StringBuffer closeParentheses = new StringBuffer();
      for(int i = 0;i<openParenthesesCount;i++)
      {
        closeParentheses.append(")");
      }
      MDXExpression.append(closeParentheses.toString());
      return MDXExpression.toString();
    }
    catch (MetadataException ex)
    {
      throw new GenerationException(ex, ex.getMessage());
    }
  }
}
