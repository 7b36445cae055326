/*
 * Appends to the current MDX a test on a member property of the data item's hierarchy, nesting one
 * iif per level in listOfLevels. The hierarchy is the data item's expression itself, or the owning
 * hierarchy when that expression is a named set. Each iif checks whether the current member is at
 * that level and then compares the named property with the first right-hand value using the
 * filter's operator. The false branch of each iif is the next iif, and the last one falls back to
 * 0. Metadata failures are logged and rethrown as a GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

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
import com.ralnoro.iquery.metadata.physical.oma.OMANamedSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MemberPropertyFilter {
   
   /**
    * Logs errors about bad value types under this class's category.
    */
   private static final Logger _logger;
   /**
    * Logs metadata failures under the MDXGeneration category, so they appear together with other
    * MDX generation messages.
    */
   private static final Logger _mdxLogger;
   
   
   static {
      _logger = Logger.getLogger(MemberPropertyFilter.class);
      _mdxLogger = Logger.getLogger(MDXGeneration.class);
   }
   
   public MemberPropertyFilter(){
      
   }
   
   /**
    * listOfLevels must hold level name strings. With levels Country and City, property Pop,
    * operator op and value 100 on a non-string type, the appended text is "
    * iif([H].currentmember.level is [H].[Country],[H].currentmember.properties("Pop", TRUE) op
    * 100, iif(...[City]... op 100, 0))". An empty level list appends only ", 0".
    */
   public static String getMDXExpression(DataSelection dataSelection,
         String currentMDXExpression, 
         DataItemMemberPropertiesFilter dimensionFilter,
         Class dataType,
         DataItem dataItem,
         List listOfLevels)
   
   throws GenerationException{
      try {
         List memberPropertyValues = dimensionFilter.getRightExpression();
         int openParenthesesCount = 0;
         
         // At least one right-hand value is required, because only the first one is read later.
         if (memberPropertyValues.size() ==0)
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberPropertyFilterNoRight.txt"));
               
   
        ExpressionInterface expression = dataItem.getExpression();
    	Hierarchy hierOfExpression = null;

        if ( expression instanceof Hierarchy){
        	hierOfExpression = (Hierarchy) expression;
        }
        
        else if (expression instanceof OMANamedSet){
        	OMANamedSet namedSet = (OMANamedSet) expression;
        	try {
				hierOfExpression = namedSet.getOwningHierarchy();
			} catch (MetadataException e) {
				throw new GenerationException (e, e.getLocalizedMessage());
			}
        }
   
         StringBuilder MDXExpression = new StringBuilder();
         MDXExpression.append(currentMDXExpression);
          
         Iterator iter = listOfLevels.iterator();
        // dataClass is String.class. Comparing dataType with it chooses between quoted string
        // values and bare values.
        Class dataClass = (new String()).getClass();
   
        while (iter.hasNext()) {
          String levelName = (String) iter.next();
          openParenthesesCount += 1;
   
          MDXExpression.append(" iif([")
                  .append(hierOfExpression)
                  .append("].currentmember.level is [")
                  .append(hierOfExpression)
                  .append("].[")
                  .append(levelName)
                  .append("],[")
                  .append(hierOfExpression)
                  .append("].currentmember.properties(")
                  .append('"')
                  .append(dimensionFilter.getMemberPropertyName())
                  .append('"');
         
          // Non-string data types pass TRUE as a second argument to properties(), while string
          // comparisons use the one-argument form.
          if (!dataType.equals(dataClass)) {
              MDXExpression.append(", TRUE");
          }
         
         MDXExpression.append(") ").append(dimensionFilter.getOperator().toString()).append(" ");
         
         
         
          // The same first value is used for every level, and any further values are ignored.
          ExpressionInterface value = (ExpressionInterface) memberPropertyValues.get(0);
         
   
          if (value instanceof StringExpression) {
             String stringExpressionValue = ((StringExpression) value).getText();
             
             if (dataType.equals(dataClass)) {
                 // In MDX both single and double quotes can delimit a string value.
                 // If the value contains double quotes, surround it with single
                 // quotes, otherwise use double quotes.
                 int quotePosition2 = stringExpressionValue.indexOf('"');
                 // Picks the delimiter. Text containing a double quote is wrapped in single
                 // quotes, and any other text in double quotes. For example, O'Brien has no double
                 // quote, so it becomes "O''Brien", with its single quote doubled.
                 if(quotePosition2 > -1) {
                  MDXExpression.append("'");
                 }
                 else {
                  MDXExpression.append('"');
                 }
                 int quotePosition = stringExpressionValue.indexOf("'");
                 if (quotePosition>-1)
                     stringExpressionValue=stringExpressionValue.replaceAll("'","''");
                 MDXExpression.append(stringExpressionValue);
                 // The check is repeated after the replacement. Doubling single quotes adds no
                 // double quotes, so the closing delimiter always matches the opening one.
                 quotePosition2 = stringExpressionValue.indexOf('"');
                 if(quotePosition2 > -1) {
                  MDXExpression.append("'");
                 }
                 else {
                  MDXExpression.append('"');
                 }
             }
             else {
                 MDXExpression.append(stringExpressionValue);
             }
         }
         else if (value instanceof ConstantExpression) {
             // Constant values get the same choice of delimiter, but their single quotes are not
             // doubled.
             String stringExpressionValue = ((ConstantExpression) value).getValue();
             
             if (dataType.equals(dataClass)) {
                 // In MDX both single and double quotes can delimit a string value.
                 // If the value contains double quotes, surround it with single
                 // quotes, otherwise use double quotes.
                 int quotePosition2 = stringExpressionValue.indexOf('"');
                 if(quotePosition2 > -1) {
                  MDXExpression.append("'");
                 }
                 else {
                  MDXExpression.append('"');
                 }
                 MDXExpression.append(stringExpressionValue);
                 quotePosition2 = stringExpressionValue.indexOf('"');
                 if(quotePosition2 > -1) {
                  MDXExpression.append("'");
                 }
                 else {
                  MDXExpression.append('"');
                 }
             }
             else {
                 MDXExpression.append(stringExpressionValue);
             }
         }
         else {
             // Any value that is neither a string nor a constant expression is logged by class
             // name and fails with a GenerationException that carries no message.
             if (_logger.isEnabledFor(Level.ERROR)) {
                 _logger.error(IQDataServicesResourceBundle.getMessageString("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt",
                         new Object[] { value.getClass().getName() }));
             }
             throw new GenerationException();
         }           
              
          // The comma ends the true branch of this iif, and the next level's iif becomes its false
          // branch.
          if (iter.hasNext())
             MDXExpression.append(",");
          }
         // Gives the innermost iif a false branch of 0, which is used when the current member is
         // at none of the listed levels.
         MDXExpression.append(", 0");
         StringBuilder closeParentheses = new StringBuilder();
         // Adds one closing parenthesis for each iif opened, so two levels end in "))".
         for (int i=0;i<openParenthesesCount;i++) {
            closeParentheses.append(")");
         }
            
         MDXExpression.append(closeParentheses.toString());
         return MDXExpression.toString();              
      }
      catch (MetadataException ex) {
         // The error is logged with the exception, but the rethrown GenerationException carries
         // only the formatted message with currentMDXExpression, not the cause.
         String[] msgArgs2 = { currentMDXExpression };
         if (_mdxLogger.isEnabledFor(Level.ERROR)) {
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
            _mdxLogger.error(msF.toString(), ex);
         }            
         GenerationException ge = new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("MemberPropertyMeEx.txt", msgArgs2));
         throw ge;
      }

   }
   
}
