/*
 * Builds the MDX set text for an OLAP member filter, either from a data item member filter or from
 * a member filter expression. Each public entry point sends its inputs into the private
 * getExpression, which writes either a comma-separated list of members (type 0) or a member range
 * (type 1). For a negated data item filter the first overload prefixes "EXCEPT({current} " and
 * getExpression appends " ,{", the members and "})". For example, current "[A]" with members m1
 * and m2 gives "EXCEPT({[A]}  ,{m1, m2})". Text of prompt-based members is collected in the
 * caller's promptList, and any MetadataException is rethrown as a GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.SpecialValues;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemberFilter {
   
   /**
    * Takes the filter type and negation flag from the data item filter, and puts the EXCEPT prefix
    * in front of currentExpr when the filter is negated.
    */
   public static String getMDXExpression (DataSelection dataSelection, String currentExpr,DataItemMemberFilter dimensionFilter) 

   throws GenerationException  {    
   
  StringBuilder mdx = new StringBuilder(900);    
   

   if (dimensionFilter.isNegated()){
   	mdx.append("EXCEPT({").append(currentExpr).append("} ");

   	currentExpr = mdx.toString();
   }
   // Passes no filter expression and no prompt list, so getExpression skips the tuple checks and
   // never applies filter attributes for this overload.
   return getExpression(dataSelection, currentExpr, dimensionFilter.getMemberNames(), dimensionFilter.getMemberFilterType(), dimensionFilter.isNegated(), null, null);  
   	
 
}
   
   /**
    * Generates MDX for a member filter expression, treating it as a selected members filter.
    */
   
   public static String getMDXExpression (DataSelection dataSelection, String currentExpr, MemberFilterExpression filterExpression)

   throws GenerationException{
   	 // Passes a null prompt list, so getExpression works with a fresh list and the prompt texts it
   	 // collects are not returned to any caller.
   	 return getMDXExpression (dataSelection, currentExpr, filterExpression, null);
   }
   
   
   /**
    * Always uses filter type 0, so member filter expressions are written as a member list.
    * Prompt-based member texts are added to promptList, which the caller can read afterwards.
    */
   public static String getMDXExpression (DataSelection dataSelection, String currentExpr, MemberFilterExpression filterExpression, List promptList)

   throws GenerationException{
  
   	 
	List memberName = filterExpression.getMemberNames();
  
  
	 // Unlike the data item overload, currentExpr is passed unchanged here, so no EXCEPT prefix is
	 // added even when the expression is negated.
	 return getExpression(dataSelection, currentExpr, memberName, 0, filterExpression.isNegated(), filterExpression, promptList);
   }
  
   
   /**
    * Writes the member list or range for memberFilterType, wrapped in " ,{" and "})" when isNegate
    * is set. The member at position i is matched with filter tuple i through the counter ct.
    */
   private static String getExpression(DataSelection dataSelection, String currentExpr, List memberNames, int memberFilterType, boolean isNegate, MemberFilterExpression filterExpression, List promptList)

   throws GenerationException{

   	try {
   	      
   	   StringBuilder MDXExpression = new StringBuilder();
   	   // Replacing a null list means the add in the prompt branch needs no null check.
   	   if (promptList ==null)
   		   promptList = new ArrayList();
   	     
   	   if (isNegate)
   		   MDXExpression.append(currentExpr).append(" ,{");
   	   
   	   List filterTuples = null;
   	   
   	   // Tuples come only from a filter expression. In the data item path filterTuples stays null,
   	   // and this disables the Descendants wrapping for ranges.
   	   if (filterExpression !=null)
   		   filterTuples =  filterExpression.getFilterTupleList();
   	   
   	                        
   	   switch (memberFilterType) {
   	   case 0: { // selected members
   	   	int ct =0;
   	   	 for (Iterator iterator = memberNames.iterator(); iterator.hasNext();) {
   	   	  ExpressionInterface expressionValue = (ExpressionInterface) iterator.next();
   	         String valueString = MDXGenerationUtil.getExpressionValue(expressionValue, dataSelection);
   	         // A prompt whose single value is SpecialValues.ALL means no filtering at all. The
   	         // method then returns currentExpr as it stands and drops any text already built,
   	         // including the negation wrapper.
   	         if (expressionValue instanceof Prompt) {
   	        	 
   	        	 PromptValuesInterface promptValues = dataSelection.getPromptValues();
   	        	 PromptDefinitionInterface promptDefinition = ((Prompt)expressionValue).getPromptDefinition();
   	        	 List pvalue;
   	        	 try {
   	        		pvalue = promptValues.getPromptValueAsList(promptDefinition);
   	        	 } catch (PromptValueNotFoundException e) {
   	                throw new GenerationException(e,e.getLocalizedMessage());
   	        	 }
   	        	 
   	        	 if ( pvalue.size() == 1) {
   	        		Object object = pvalue.get(0);
   	       
   	        		if (object.equals(SpecialValues.ALL))
   	        			return currentExpr; // no expression
   	        	 }
   	         }
     
    	     // Validation, orphan fixing and filter attributes apply only to a plain, non-negated
    	     // member filter expression, never to business group or slicer filters.
    	     if (filterExpression != null  && !(filterExpression instanceof BusinessGroupMemberFilterExpression) && !(filterExpression instanceof SlicerFilterExpression) && !isNegate){
    	    	 
    	    	 // With no tuples and no prompt resources the filter has nothing to select, so
    	    	 // generation fails with a message that includes currentExpr.
    	    	 if (filterTuples.size()==0 && filterExpression.getResources(Prompt.class, 65535).size() == 0) {
                 	Object[] args = {currentExpr};
                 	throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("MemberFilterNoTuples.fmt.txt", args));
                 }
    	    	  	    	    	 
    	    	 if (filterExpression.getResources(Prompt.class, 65535).size() == 0) {
    	    		 // The orphan fix text goes in before the member value. Like the next line, it
    	    		 // reads tuple ct, so there must be at least as many tuples as member names.
    	    		 if (filterExpression.isOrphanMembersInFilterFixed() && filterExpression.containsOrphans())
    	    			 MDXExpression.append(MDXGenerationUtil.fixOrphanFilterMember( (MemberTuple) filterTuples.get(ct)));
    	    		 valueString = MDXGenerationUtil.applyFilterAttributes(valueString, (MemberTuple) filterTuples.get(ct) );
    	         } else {
    	        	 // When the filter has prompts, the member value is recorded for the caller
    	        	 // and written without tuple attributes.
    	        	 promptList.add(valueString);
    	        	 
    	         }
    	         
    	     }
       
               MDXExpression.append(valueString);
    	     
    	         ct++;
            
    	         // Puts a separator only between members, never after the last one.
    	         if (iterator.hasNext())
    	     
    	                	 MDXExpression.append(", ").append(MDXGenerationUtil.NEWLINE);
   	   	
   	   	 } // end of iterator
            	
   	   	
   	   	break;
   	   }
   
   	   
   	// Builds a range from member names. One name m gives "m:m.LASTSIBLING". Two or more give
   	// first:second, for example "[Time].[2001]:[Time].[2003]", and any further names are ignored.
   	// No names give empty text.
   	case 1: // descendants
   	   {
   	   	
   	   	
   	   if (memberNames.size() ==1)
   	   {         
   	   	StringExpression memberName = (StringExpression) memberNames.get(0);
   	 MDXExpression.append(memberName.getText()).append(":").append(memberName.getText()).append(".LASTSIBLING");
   	   } else if (memberNames.size() >1){
   	   	StringExpression memberName = (StringExpression) memberNames.get(0);
   	   	MDXExpression.append(memberName.getText()).append(":");
   	    memberName = (StringExpression) memberNames.get(1);
    	    MDXExpression.append(memberName.getText());
   	   }
   	           
   	   // see if we need to wrap this...
   	   if (filterTuples !=null  && !isNegate){
   	   	StringBuilder wrapperDescendent = new StringBuilder();
   	   	wrapperDescendent.append("Descendants(").append(MDXExpression.toString()).append(")");
            return wrapperDescendent.toString();
   	   }
   	   
   	   break;
   	   }
   	   // Other filter types add no member text, so the result is the negation wrapper alone or an
   	   // empty string.
   	   default:
   	      break;
   	   }
   	   
   	   
   	   // Closes both the "{" opened in this method and the "EXCEPT(" opened by the data item
   	   // overload.
   	   if (isNegate)
   		   MDXExpression.append("})").append(MDXGenerationUtil.NEWLINE);
   	   
   	      return MDXExpression.toString();              
   	   }
   	      catch (MetadataException ex) {
   	      // The message gets currentExpr, a fixed resource text and the metadata error text.
   	      // initCause keeps the original exception attached.
   	      Object[] msgArgs2 = { currentExpr,
   	         IQDataServicesResourceBundle.getStringResource("MemberFilterMetaE.txt"), ex.getLocalizedMessage()};
   	      ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
   	      GenerationException ee = new GenerationException(msF);
                ee.initCause(ex);
   	      throw ee;
   	   }
   	   }
   	}
