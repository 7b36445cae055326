/*
 * Turns a navigation filter type code into MDX text built from the navigation name and the level.
 * The codes cover parent, ancestors, descendants, siblings, children, the members of a level, and
 * the members of the parent's level. Any other code returns currentMDXExpression unchanged. For
 * the level-member codes, the result is wrapped in AddCalculatedMembers when the query enables
 * calculated members and the data item's hierarchy has any. No exception leaves the method,
 * because a metadata failure while checking calculated members is only logged.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class NavigationFilter {
   
   /**
    * Logs under the MDXGenerationUtil category and is used only when reading calculated members
    * fails.
    */
   private static final Logger _mdxLogger; 
   
   static {
      _mdxLogger = Logger.getLogger(MDXGenerationUtil.class);
   }
   
   public NavigationFilter(){
      
   }
   
   /**
    * currentMDXExpression is used only for unknown type codes. Every known code builds new text
    * and ignores it.
    */
   public static String getMDXExpression(String currentMDXExpression, 
         DataItemNavigationFilter dimensionFilter,
         DataSelection dataSelection, 
         DataItem dataItem) {
                  
      StringBuilder MDXExpression = new StringBuilder();
      
      int navigationFilterType = dimensionFilter.getNavigationFilterType();
      
      String navigatedName = dimensionFilter.getNavigationName();
      
      ExpressionInterface expression =  dimensionFilter.getLevel();       
      String levelName = dimensionFilter.getLevelName(); 
               
      switch (navigationFilterType) {
      
         case 0:{ // parent
               MDXExpression.append(navigatedName).append(".PARENT");
               
            break;}
         // For example, navigatedName "[Geo].[USA]" and level name "[Geo].[Country]" give
         // "ANCESTORS([Geo].[USA], [Geo].[Country], SELF)". Descendants follows the same pattern.
         case 1:{ // ancestors
            MDXExpression.append("ANCESTORS(")
               .append(navigatedName).append(", ").append(dimensionFilter.getLevelName())
               .append(", SELF)");
            
            break;}    
         case 2:{ // descendants
            MDXExpression.append("DESCENDANTS(")
               .append(navigatedName).append(", ").append(dimensionFilter.getLevelName())
               .append(", SELF)");
            
            break;}
         case 3:{ // siblings
            MDXExpression.append(navigatedName).append(".SIBLINGS");
            
            break;}
         case 4:{ // children
            MDXExpression.append(navigatedName).append(".CHILDREN");
            
            break;}
         // Codes 5, 6 and 7 produce the same output.
         case 5:
         case 6:
         case 7:{ // members of a level
            
            // When a level expression is present, levelName is taken as a full name, as in
            // "[Geo].[City].MEMBERS". Otherwise it is appended to navigatedName: "[Geo]" and
            // "[City]" give "[Geo].[City].MEMBERS". A null levelName gives navigatedName.MEMBERS
            // in both cases.
            if (expression != null) {
            	if (levelName==null)
            		   MDXExpression.append(navigatedName).append(".MEMBERS");
            	else
            		MDXExpression.append(levelName).append(".MEMBERS");
    }
            else {
               MDXExpression.append(navigatedName);
            	if (levelName==null)
                     MDXExpression.append((".MEMBERS"));
               else
            	   MDXExpression.append(".").append(levelName).append(".MEMBERS");
            }
            
            ExpressionInterface expressionOfDataItem=null;
            if (dataItem != null) {
               expressionOfDataItem = dataItem.getExpression();
               // When no data selection is given, it is taken from the data item's business model
               // if that model is a DataSelection, so the query property can still be checked.
               if (dataSelection == null) {
                  BusinessModel busModel = dataItem.getBusinessModel();
                  if (busModel instanceof DataSelection) {
                     dataSelection = (DataSelection) busModel;
                  }
               }
            }
            
            // Wrapping needs all three conditions: a data selection, the calculated-members query
            // property switched on, and an expression on the data item.
            if (dataSelection != null &&
                  dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS) &&
                  expressionOfDataItem != null) {   
               boolean hasCalculatedMembers = false;
               // Only a plain Hierarchy is checked. A ResourceAwareStringExpression is skipped
               // even when it is also a Hierarchy.
               if (!(expressionOfDataItem instanceof ResourceAwareStringExpression) &&
                     expressionOfDataItem instanceof Hierarchy) {
                  Hierarchy hierarchy = (Hierarchy) expressionOfDataItem;
                  try {
                     if (hierarchy.getCalculatedMembers().size() > 0) {
                        hasCalculatedMembers = true;
                     }
                  } catch (MetadataException e) {
                     if (_mdxLogger.isEnabledFor(Level.ERROR)) {
                        _mdxLogger.error(e.getLocalizedMessage(), e);
                     }
                  }
               }
               if (hasCalculatedMembers) {
                  // Inserting at position 0 wraps all the text built so far, giving
                  // "AddCalculatedMembers([Geo].[City].MEMBERS)".
                  MDXExpression.insert(0, "AddCalculatedMembers(").append(")");
               }
            }
            
            
            break;}    
         case 8:{ // members of the current member's parent level
            MDXExpression.append(navigatedName).append(".PARENT.LEVEL.MEMBERS");
            break;}
      
      // An unknown type code gives back the incoming expression, so this step leaves the set
      // unchanged.
      default:{
         MDXExpression.append(currentMDXExpression);
      }
      }          
      
      return MDXExpression.toString();
   }
}
