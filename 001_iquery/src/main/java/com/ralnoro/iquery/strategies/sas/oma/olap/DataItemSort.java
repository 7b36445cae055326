/*
 * Wraps an already-built MDX set expression in a sort clause derived from one data item's sort
 * direction, sort criteria and underlying metadata expression. The single static method first
 * decides whether the item belongs to a time dimension, which is only reordered with Hierarchize.
 * Otherwise it resolves a name for the dimension, hierarchy, level, member or string expression.
 * With no criteria it orders by that name's current member caption; with criteria it orders by the
 * sum of the listed measures, optionally in a tuple with listed members. Each caught
 * MetadataException, unrecognized expression kind or unrecognized direction is logged from the
 * resource bundle and the input expression is returned unchanged.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class generates the MDX statement for a hierarchy/level/member to be sorted.
 */
public class DataItemSort {
    
    /** Logger */
    private static final Logger _logger = Logger.getLogger(DataItemSort.class);
    
    /** By default the error level will be used for logging */
    private static final Level ERROR_LEVEL = Level.ERROR;
    
    /**
     * Generates an MDX statement of a hierarchy/level/member that is to be sorted.
     *
     * @param   coreMDXExpression is the MDX expression that contains the grouping(columns/rows) statement and the measures
     * @param   di the business model data item that contains sort information
     * @param   model is the business query data item selection that the sort is being applied to
     * @return  the MDX statement with the sort information applied
     */
    public static String generateMDX(String coreMDXExpression, DataItem di, DataSelection model){
        
        // The direction is compared by its string form, so every branch below depends on the exact
        // names SORT_NONE, SORT_ASCENDING, SORT_DESCENDING, SORT_HIERARCHICAL_ASCENDING and
        // SORT_HIERARCHICAL_DESCENDING; any other name ends in a log-and-return-unchanged branch.
        String sortDirection = di.getSortDirection().toString();
        // Expected layout: element 0 is a String[] of measure names and the optional element 1 is
        // a String[] of member names; both are cast directly further down.
        List sortCriteria = di.getSortCriteria();
        boolean isTimeDimension = false;
        StringBuffer MDXExpression = new StringBuffer();
        // Unsorted items skip every metadata lookup and keep the core expression as it is.
        if(sortDirection.equals("SORT_NONE")){
            return coreMDXExpression;
        }
        
        String packageName = "com.ralnoro.iquery.strategies.sas.oma.olap";
        String sortName = null;
        ExpressionInterface expression = di.getExpression();
        
        //check to see if this is a time dimension or not
        if(expression instanceof OMAHierarchy){
            
            OMAHierarchy omaHierarchy = (OMAHierarchy) expression;
            try{
                // A failure to reach the owning dimension is reported with the bad hierarchy name
                // message and leaves the expression unsorted.
                Dimension owningDimension = omaHierarchy.getOwningDimension();
                int dimType = owningDimension.getDimensionType();
                // dimension type 0 denotes a time dimension
                if(dimType == 0){
                    isTimeDimension = true;
                }
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"));
                }
                return coreMDXExpression;
            }
        }
        else{
            // Expressions that are not OMA hierarchies are classified by their expression type
            // code instead of by an owning dimension.
            int expressionType = expression.getExpressionType();
            // expression types 4 and 5 denote time expressions
            if(expressionType == 4 ||
                    expressionType == 5){
                isTimeDimension = true;
            }
        }
        
        // Time members are never sorted by caption or measure; only the placement of parents
        // relative to children changes. Ascending keeps the default parent-first order, descending
        // adds POST so children come first, e.g. core X with SORT_DESCENDING gives
        // Hierarchize({X},POST).
        if(isTimeDimension){
            MDXExpression.append("Hierarchize({");
            MDXExpression.append(coreMDXExpression);
            MDXExpression.append("}");
            if(sortDirection.equals("SORT_HIERARCHICAL_ASCENDING") ||
                    sortDirection.equals("SORT_ASCENDING")){
                MDXExpression.append(")");
            }
            else if(sortDirection.equals("SORT_HIERARCHICAL_DESCENDING") ||
                    sortDirection.equals("SORT_DESCENDING")){
                MDXExpression.append(",POST)");
            }
            else{
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"));
                }
                
                // The partly built buffer is discarded, so callers see no trace of the failed
                // sort.
                return coreMDXExpression;
            }
            return MDXExpression.toString();
        }
        
        // Resolve the name whose current member caption drives a caption sort; named metadata
        // objects are wrapped in square brackets, e.g. a dimension named Geo becomes [Geo].
        if(expression instanceof Dimension){
            Dimension dim = (Dimension) expression;
            try{
                sortName = "["+dim.getDimensionName()+"]";
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadDimensionName.txt"));
                }
                return coreMDXExpression;
            }
        }
        else if(expression instanceof Hierarchy){
            Hierarchy hie = (Hierarchy) expression;
            try{
                sortName = "["+hie.getHierarchyName()+"]";
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"));
                }
                return coreMDXExpression;
            }
        }
        else if(expression instanceof com.ralnoro.iquery.metadata.physical.Level){
            com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
            try{
                // A level contributes its dimension's name rather than a level name, so the
                // caption comes from that dimension's current member.
                sortName = "["+level.getDimensionName()+"]";
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadLevelName.txt"));
                }
                return coreMDXExpression;
            }
        }
        else if(expression instanceof Member){
            Member mem = (Member) expression;
            try{
                sortName = "["+mem.getMemberName()+"]";
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt"));
                }
                return coreMDXExpression;
            }
        }else if(expression instanceof ResourceAwareStringExpression){
            try{
                // This name is resolved against the whole selection and used exactly as returned,
                // without added brackets.
                sortName = BusinessQueryOLAPUtil.getHierarchyName(model,di);
            }
            catch(MetadataException e){
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt"));
                }
                return coreMDXExpression;
            }
        }
        else{
            // Any other expression kind has no name to sort by, so the sort is abandoned.
            if(_logger.isEnabledFor(ERROR_LEVEL)){
                _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortNoMemberLevelDimensionName.txt"));
            }
            return coreMDXExpression;
        }
        
        boolean memberSort = false;
        String[] measureNames = null;
        String[] memberNames = null;
        
        //all the comments refer to MemberName here, it may be a memberName, levelName dimName or hieName.
        if(sortCriteria == null){
            
            // No criteria list at all is treated the same as an empty one: sort by caption.
            memberSort = true;
        }
        else if(sortCriteria.isEmpty()){
            
            memberSort = true;
        }
        else{
            
            // Only the first element supplies measures; a non-String[] element raises
            // ClassCastException from the cast.
            measureNames = (String[]) sortCriteria.get(0);
        }
        
        //have to have measure list -> may also have member list
        if(sortCriteria != null && sortCriteria.size() > 1){
            
            // Members are read only when the list has at least two elements; anything after the
            // second element is ignored.
            memberNames = (String[]) sortCriteria.get(1);
        }
        
        //if memberList is empty then we default to memberName.membername.currentmember.caption
        if(memberSort){
            
            // Example: core C, sortName [Geo] and SORT_ASCENDING give
            // ORDER({C},[Geo].CURRENTMEMBER.CAPTION, BASC).
            MDXExpression.append("ORDER({");
            MDXExpression.append(coreMDXExpression);
            MDXExpression.append("},");
            MDXExpression.append(sortName);
            MDXExpression.append(".CURRENTMEMBER.CAPTION");
            
            // Hierarchical directions map to ASC and DESC, which keep members under their parents;
            // the plain directions map to BASC and BDESC, which ignore the hierarchy.
            if(sortDirection.equals("SORT_HIERARCHICAL_ASCENDING")){
                MDXExpression.append(", ASC)");
            }
            else if(sortDirection.equals("SORT_HIERARCHICAL_DESCENDING")){
                MDXExpression.append(", DESC)");
            }
            else if(sortDirection.equals("SORT_ASCENDING")){
                MDXExpression.append(", BASC)");
            }
            else if(sortDirection.equals("SORT_DESCENDING")){
                MDXExpression.append(", BDESC)");
            }
            else{
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"));
                }
                // The half-built ORDER text is dropped and the unsorted core expression returned.
                return coreMDXExpression;
            }
        }
        
        else{
            
            //append to MDX Expression
            int measureCount = 0;
            int memberCount = 0;
            if(memberNames != null){
                memberCount = memberNames.length;
            }
            
            // Unlike the caption branch, the core expression is not wrapped in braces here.
            MDXExpression.append("ORDER(");
            MDXExpression.append(coreMDXExpression);
            if(measureNames != null){
                measureCount = measureNames.length;
            }
            if(measureCount > 0){
                for(int i=0; i<measureCount; i++){
                    
                    // On the first measure the sort key is opened: an outer parenthesis when
                    // members follow, to form a tuple, and an inner one around the measure sum.
                    if(i == 0){
                        MDXExpression.append(",");
                        if(memberCount > 0){
                            MDXExpression.append("(");
                        }
                        if(measureCount > 0){
                            MDXExpression.append("(");
                        }
                    }
                    
                    //sortName defined way above
                    sortName = measureNames[i];
                    // sortName is reused for each measure, so the bracketed name resolved above
                    // only affects the caption branch.
                    MDXExpression.append(sortName);
                    if(i < (measureCount - 1)){
                        // Measures are added together, so the sort key is their combined value
                        // rather than a sequence of separate keys.
                        MDXExpression.append(" + ");
                    }
                }
                if(measureCount > 0){
                    // Closes the inner parenthesis around the measure sum.
                    MDXExpression.append(")");
                }
            }
            
            if(memberNames != null){
                
                // Each member is appended after the sum, separated by a comma and two spaces, and
                // the closing parenthesis below ends the tuple.
                for(int i=0; i<memberCount; i++){
                    MDXExpression.append(",  ");
                    MDXExpression.append(memberNames[i]);
                }
                
                if(memberCount > 0){
                    MDXExpression.append(")");
                }
            }
            
            // Same direction mapping as the caption branch. Example: measures [M1] and [M2],
            // member [Geo].[US] and SORT_DESCENDING give ORDER(C,(([M1] + [M2]),  [Geo].[US]),
            // BDESC).
            if(sortDirection.equals("SORT_HIERARCHICAL_ASCENDING")){
                MDXExpression.append(", ASC)");
            }
            else if(sortDirection.equals("SORT_HIERARCHICAL_DESCENDING")){
                MDXExpression.append(", DESC)");
            }
            else if(sortDirection.equals("SORT_ASCENDING")){
                MDXExpression.append(", BASC)");
            }
            else if(sortDirection.equals("SORT_DESCENDING")){
                MDXExpression.append(", BDESC)");
            }
            else{
                if(_logger.isEnabledFor(ERROR_LEVEL)){
                    
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"));
                }
                
                // As in the caption branch, an unknown direction leaves the expression unsorted.
                return coreMDXExpression;
            }
        }
        
        // Reached only after one of the two ORDER forms has been completed with a direction
        // keyword.
        return MDXExpression.toString();
    }
    
}
