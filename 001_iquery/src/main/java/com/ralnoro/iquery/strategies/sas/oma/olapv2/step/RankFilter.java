/*
 * Wraps the current MDX set in a Top or Bottom function, using Count, Percent or Sum according to
 * the rank type. Its arguments are the filter's value and a rank-by expression. Invalid settings,
 * such as include ties with a non-count type or an unknown order or type code, are logged and
 * return the current expression unchanged instead of failing. The rank-by argument comes from
 * explicit rank names when these exist, otherwise from rank qualifiers turned into core
 * expressions. When neither gives anything it falls back to [Measures].CURRENTMEMBER.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RankFilter {
   
   private static final Logger _logger;
   
   static {
      _logger = Logger.getLogger(RankFilter.class);
   }
   
   public RankFilter(){
      
   }
   
   /**
    * With top order, count type, value 3 and rank name [Measures].[Pop], the result is
    * "TopCount({current}, 3, [Measures].[Pop])". With include ties set it becomes
    * "TopCount({current}, 3, [Measures].[Pop], TRUE)".
    */
   public static String getMDXExpression(String currentMDXExpression, 
         DataItemRankFilter dimensionFilter,
         OLAPValues olapValues)
   
   throws GenerationException {
      //Top or bottom, include ties, 3 and city population
      //TopPercent({geography], 5, [measures].[Population])
      //TopCount({geography], 3, [measures].[Population])
      
      // ties can only be included for a count ranking
      if ( dimensionFilter.isIncludeTies() && dimensionFilter.getRankType() != 0) {
         if (_logger.isEnabledFor(Level.ERROR)) {
            _logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt"));
         }
         // The rank step is skipped quietly: the caller gets the input back, with only the log
         // entry as a trace.
         return currentMDXExpression;
      }
      
      StringBuilder MDXExpression = new StringBuilder();
      switch (dimensionFilter.getRankOrder()){
      case 0: // top
         MDXExpression.append("Top");  
         // Rank types 0, 1 and 2 map to Count, Percent and Sum. The bottom branch uses the same
         // mapping.
         switch (dimensionFilter.getRankType()) {
            case 0: 
               MDXExpression.append("Count("); 
               break;
            case 1: 
               MDXExpression.append("Percent("); 
               break;
            case 2: 
               MDXExpression.append("Sum("); 
               break;
            default:
               if (_logger.isEnabledFor(Level.ERROR)) {
                  _logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"));
               }
               return currentMDXExpression;
         }
         break;
         
      case 1: // bottom
         MDXExpression.append("Bottom"); 
         switch (dimensionFilter.getRankType()) {
            case 0: 
               MDXExpression.append("Count("); 
               break;
            case 1: 
               MDXExpression.append("Percent("); 
               break;
            case 2:  
               MDXExpression.append("Sum("); 
               break;
            default:
               if (_logger.isEnabledFor(Level.ERROR)) {
                  _logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"));
               }
               return currentMDXExpression;
         }
         break;
      default:
         if (_logger.isEnabledFor(Level.ERROR)) {
            _logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt"));
         }
         return currentMDXExpression;
         
      }
      
      // At this point the text reads, for example, "BottomPercent({current}, ".
      MDXExpression.append("{").append( currentMDXExpression).append("}").append(", ");
      
      String[] byRankNames = null;
      List byNames = null;
//       add physical rank names
      byRankNames = dimensionFilter.getbyRankNames();
      // Explicit rank names take priority, and qualifiers are read only when the names array is
      // null. An empty names array gives an empty list, which leads to the default measure.
      if (byRankNames == null) {
         List byRankQualifier = dimensionFilter.getRankQualifiers();
         if (byRankQualifier !=null && byRankQualifier.size() > 0){
            byNames = new ArrayList();
            for (int i=0; i<byRankQualifier.size(); i++){
                  
               Object object = byRankQualifier.get(i);
               String core = MDXGenerationUtil.buildCoreExpression((ExpressionInterface)object, olapValues);

               // Qualifiers with no core expression are dropped, so this list never holds null
               // entries.
               if (core != null) {
                  byNames.add(core);
               }
            }
         }
      }
      else {
         byNames = new ArrayList();
         for(int i=0; i<byRankNames.length; i++){
               
            String rankName = byRankNames[i];
            byNames.add(rankName);
         }
      }
         

      // The value is written as the filter returns it, with no quoting or checks.
      MDXExpression.append(dimensionFilter.getValue());
      
      // A null list means neither names nor qualifiers were given, so the rank is by the current
      // measure.
      if ( byNames == null ) {
         
         MDXExpression.append(",[Measures].CURRENTMEMBER");
         if (dimensionFilter.isIncludeTies()){
            MDXExpression.append(", TRUE");
         }
         MDXExpression.append(")");
         return MDXExpression.toString();              
      }
      else {
         if (byNames.size() == 0) {
            MDXExpression.append(",[Measures].CURRENTMEMBER");
            if (dimensionFilter.isIncludeTies()){
               MDXExpression.append(", TRUE");
            }
            MDXExpression.append(")");
            return MDXExpression.toString();              
         }
         
         MDXExpression.append(", ");
         // A single name is written as it is. Several names are joined into a tuple, such as
         // "([Measures].[A], [Measures].[B])".
         if (byNames.size() == 1) {
            MDXExpression.append(byNames.get(0));
         } else
         {
         //   parse the name
            StringBuilder RankNameBuf = new StringBuilder();
            int numOfRankNames = 0;
            for (int i=0; i<byNames.size(); i++){
               String rankName = (String) byNames.get(i);
               // A null name ends the loop by setting i to the size, so later names in the array
               // are ignored.
               if (rankName == null){
                  i = byNames.size();                     
               } else {
                  if(i > 0){
                     RankNameBuf.append(", ");   
                  }
                  RankNameBuf.append((String) byNames.get(i));
                  numOfRankNames++;
               } 
            }
            // Parentheses are added only when more than one name was collected.
            if (numOfRankNames > 1){
               MDXExpression.append("(");
            }
            MDXExpression.append(RankNameBuf.toString());
            if (numOfRankNames > 1){
               MDXExpression.append(")");
            }
         }
         // This flag can be set here only for count ranking, because the first check returns early
         // for any other type.
         if (dimensionFilter.isIncludeTies()){
            MDXExpression.append(", TRUE");
         }
         MDXExpression.append(")");
         
         return MDXExpression.toString();              
      }
   
   

   }
}
