package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds the MDX sort wrapper (ORDER, and optionally a GENERATE over sorted hierarchies) around a
 * core set expression for an OLAP query.
 */
public class BusinessQueryDataBaseSort  {
    private static final Logger _logger = Logger.getLogger(BusinessQueryDataBaseSort.class);
    
    /** 
     * Generates the necessary MDX Sort expression for a given OMA query.
     * 
     * The given MDX expression will be wrapped within an ORDER expression,
     * optionally combined with a GENERATE call over the sorted hierarchies.
     * 
     * The method interprets the DataItem sort information and the sort
     * criteria of the query to build the MDX Sort Expression.
     * 
     */
    public static String generateMDX(String coreMDXExpression, DataSelection businessQuery, Role businessQueryRole, Map resultMap,
            List row_columns, boolean isMultipleMeasures, boolean isMultiSortWithQueryFilter, boolean testForRemainingDataSort) {

        BusinessQueryActionType sortDirection =businessQuery.getSortDirection( businessQueryRole);

        //If sort direction is NONE return the expression as it is, i.e. no ORDER() applied
        if( sortDirection == BusinessQueryActionType.SORT_NONE) {
            return coreMDXExpression;
        }

        List sortCriteria = businessQuery.getSortCriteria(businessQueryRole);
        List sortNames = new ArrayList();
        List sortedDataItems = new ArrayList();
        List nonSortedDataItems = new ArrayList();
        int isTimeIndicator = 0;
        int dimType = 0;
        int crossJoinParenthesesCount = 0;
        int crossJoinParenthesesCountEnd = 0;
        String sortName = null;
        StringBuffer MDXExpression = new StringBuffer();

        int end = row_columns.size();
        int sortIndex = end;
        boolean sortOnLastDimension = false;
        boolean isATimeDim = false;

        //Get the OLAP sort precedence property of the query
        boolean businessQueryPrecedence = businessQuery.getQueryProperty( BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
        int sortIndexPred = -1;
        boolean buildGenerate = false;
        String lastSortName = null;

        // When the query's OLAP sort precedence is set, the per-item loop is skipped. No GENERATE
        // is built and only the query sort criteria apply.
        if( !businessQueryPrecedence) {

            //For each dataItem in the resultItems
            for (int i = 0; i < end; i++) {

                /* 
                 * buildGenerate by default is set to false which signifies no Generate call
                 * is required.
                 * buildGenerate will be true if there is  sort information existing on column 
                 * or a row dimension element.
                 */
                sortName = null;
                buildGenerate = false;
                boolean notSorted = false;

                //Get the DataItem.
                DataItem _item = (DataItem) row_columns.get(i);

                //Check for Sort direction or global Sort type
                DataItemActionType _itemDirection = _item.getSortDirection();
                // Only these four directions mark an item as sorted. sortIndexPred then records
                // the latest sorted position, which ends the collection of leading unsorted items.
                if( _itemDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING || 
                    _itemDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING ||
                    _itemDirection == DataItemActionType.SORT_DESCENDING||
                    _itemDirection == DataItemActionType.SORT_ASCENDING){

                    buildGenerate = true;
                    //Collect the sortIndex for the most lately encountered oma dimension.
                    sortIndexPred = i;
                } else {

                    /*
                     * Items preceding the first sorted item are
                     * collected as not sorted.
                     */
                    if( i < end && sortIndexPred == -1) {
                        notSorted = true;
                        buildGenerate = true;
                    }

                }

                if( buildGenerate) {
                    
                    //get the DataItem or Measure expression..
                    ExpressionInterface exp =  _item.getExpression();
                    
                    // For a hierarchy, the owning dimension type decides whether a time dimension
                    // disables GENERATE. For any other expression, only the most recent expression
                    // type is kept in isTimeIndicator.
                    if( exp instanceof OMAHierarchy) {
                        OMAHierarchy omaH = (OMAHierarchy) exp;
                        try {
                            Dimension omaD = omaH.getOwningDimension();                     
                            dimType = omaD.getDimensionType();
                            if( dimType == 0 && _itemDirection != DataItemActionType.SORT_NONE) {
                                //a time dimension
                                isATimeDim = true;
                            }
                        } catch (MetadataException e) {
                            if(_logger.isEnabledFor(Level.ERROR)){
                                _logger.error(IQDataServicesResourceBundle.getStringResource( "DataItemSortBadHierarchyName.txt" ) );
                            }   
                            // When the owning dimension cannot be read, the method gives up and
                            // returns the core expression with no sort applied.
                            return coreMDXExpression;
                        }
                    } else {
                        isTimeIndicator = exp.getExpressionType();                  
                    }                   
                }

                if( buildGenerate) {

                    /* Get the sortable hierarchy name
                     * hierarchyName will be null if  
                     * 1. DataItem expression is not a OMAHierarchy type.
                     * 2. DataItem == Measure
                     * 3. DataItem type is not supported
                     */
                    try {
                        // A failed lookup is treated like a missing hierarchy name, so the item is
                        // simply not used as a sort hierarchy.
                        sortName = BusinessQueryOLAPUtil.getHierarchyName( businessQuery, _item);
                    } catch (MetadataException e) {
                        sortName = null; 
                    }

                    /*                                                                  
                     * Determine if DataItem needs the sort             
                     * i == end -1  -> Last grouping in the brake level 
                     * sortName==null/sortName == measure bypass        
                     * marked for sort on the last dimension.           
                     */
                    if( sortName != null && i == end -1  && sortName != "[Measures]"  && _itemDirection != DataItemActionType.SORT_NONE) {
                        if( !sortName.equalsIgnoreCase( "[Measures]")) {
                            sortOnLastDimension = true;
                            //Remember the last sort hierarchy name
                            lastSortName = sortName;                            
                            sortNames.add( sortName);
                            sortedDataItems.add( _item);
                        }   
                    } else if( notSorted && _item != null) {
                        nonSortedDataItems.add( _item);
                        buildGenerate = false;
                    } else if( sortName != null) {
                        sortNames.add( sortName);
                        sortedDataItems.add( _item);                        
                        sortIndex = i;
                    }
                }
            }
        }
        
        // Reached when only the last row/column item carries its own sort and the loop ended with
        // buildGenerate still true, so that item's order governs. The core expression is then
        // returned with no ORDER or GENERATE wrapper, and the query sort criteria are ignored.
        if( sortOnLastDimension && sortNames.size() == 1 && buildGenerate) {
            return coreMDXExpression;
        } 
        
        /*
         * In case there are more than one sortNames, which are related
         * to MDX expressions of the form -
         * 1. ORDER( GENERATE( CROSSJOIN(
         * 2. ORDER( CROSSJOIN(
         * Do not sort on the last hierarchyName.
         */
        if( sortOnLastDimension && sortNames.size() > 1) {
            // With several sorted hierarchies, the last one is dropped so that GENERATE iterates
            // only over the preceding ones. sortNames and sortedDataItems are removed at the same
            // index to keep the two lists aligned position by position.
            int lastSortLocation = sortNames.indexOf( lastSortName);
            sortNames.remove( lastSortLocation);
            sortedDataItems.remove( lastSortLocation);
        }
        
        if( sortNames.size() == 0) {
            buildGenerate = false;
        } else {
            buildGenerate = true;
        }
        
        // When a query filter is present, the GENERATE sort is dropped and only the criteria-based
        // ORDER is built.
        if( isMultiSortWithQueryFilter && buildGenerate) {
            /*
             * Do not build the GENERATE sort when a query filter is present.
             */

            buildGenerate = false;

            //If building generate is 'false' then test for additional sort
            testForRemainingDataSort = true;
        }

        boolean ignoreComma = false;
        StringBuffer generateMember = new StringBuffer();
        StringBuffer generateMemberCurrentName = new StringBuffer();
        StringBuffer generateMemberCurrentNameOrder = new StringBuffer();
        int nonSortedPos = 0;
        int nonSortedCount = nonSortedDataItems.size();
        //In cases where you have a time dimension, do not build the Generate


        if( isTimeIndicator == 4 || isTimeIndicator == 5) {
            //Do not build Generate call for a time dimension
            buildGenerate = false;
        }

        // Any sorted time dimension found in the loop turns GENERATE off, whatever the other items
        // are.
        if( isATimeDim) {
            //Do not build Generate call for a time dimension
            buildGenerate = false;
        }

        /*
         * buildGenerate will be true if any one of the dataItem has the 
         * oma dimension sort.                                          
         */
        if( buildGenerate) {

            // Each leading unsorted item opens a CROSSJOIN( around everything that follows. The
            // count kept in crossJoinParenthesesCountEnd is used to close them at the very end, so
            // their order of opening matches the closing loop.
            for (nonSortedPos = 0; nonSortedPos < nonSortedCount; nonSortedPos++) {
                MDXExpression.append ("CROSSJOIN(");
                DataItem nonSortedItem = (DataItem) nonSortedDataItems.get( nonSortedPos);
                String nonSortedResult = (String) resultMap.get( nonSortedItem);
                MDXExpression.append (nonSortedResult);
                crossJoinParenthesesCountEnd++;
                MDXExpression.append (",");             
            }

            MDXExpression.append (" GENERATE(");
            int sortedCount = sortedDataItems.size();
            // Worked example with sorted hierarchies A and B (results rA, rB): generateMember
            // becomes "CROSSJOIN(rA,rB)", generateMemberCurrentName becomes "CROSSJOIN(
            // {A.CURRENTMEMBER},CROSSJOIN( {B.CURRENTMEMBER}", and the order tuple becomes
            // "A.CURRENTMEMBER, B.CURRENTMEMBER, ". Each item also adds one to
            // crossJoinParenthesesCountEnd, and those parentheses are closed after the sort
            // direction.
            for (int sortPos = 0; sortPos < sortedCount; sortPos++) {
                if( sortPos < sortedCount-1) {
                    generateMember.append( "CROSSJOIN(");
                    crossJoinParenthesesCount++;
                }               

                DataItem sortedItem = (DataItem) sortedDataItems.get( sortPos);
                String sortedName = (String) sortNames.get( sortPos);
                generateMember.append( resultMap.get( sortedItem));

                /*
                 * Prepare the expression start of  
                 * ||<<CROSSJOIN>>                       
                 */
                generateMemberCurrentName.append( "CROSSJOIN( {");
                crossJoinParenthesesCountEnd++;

                generateMemberCurrentName.append( sortedName);
                generateMemberCurrentName.append( ".CURRENTMEMBER}");
                generateMemberCurrentNameOrder.append( "");
                generateMemberCurrentNameOrder.append( sortedName);
                generateMemberCurrentNameOrder.append( ".CURRENTMEMBER, ");

                if( sortPos < sortedCount-1) {
                    generateMember.append( ",");                    
                    generateMemberCurrentName.append( ",");                         
                }           
            }

            // Closes the CROSSJOIN( calls opened for all but the last sorted item.
            if( generateMember.length() >2) {               
                for (int i=0; i<crossJoinParenthesesCount; i++) {
                    generateMember.append( ")");
                }
            }

            /*
             * Prepare the expression of the form  
             * ORDER( GENERATE(                    
             *        CROSSJOIN(                           
             */
            MDXExpression.append( generateMember.toString());
            MDXExpression.append( ", ");
            MDXExpression.append( generateMemberCurrentName.toString());
            MDXExpression.append( ", ORDER(");

            // The inner ORDER set covers only the items after the last sorted item added in the
            // general branch. If no such item set sortIndex, it stays at end, start exceeds end,
            // and the set is written as "{}".
            int start = sortIndex+1;
            int crossJoingMDXCount=0;

            MDXExpression.append( "{");

            Role businessRole = null; 
            // Every item but the last opens a CROSSJOIN(, so n items give n-1 nested joins.
            // Example: three items x, y, z produce "CROSSJOIN({x},CROSSJOIN({y},{z}))" once the
            // closing loop has run.
            for (int x = start; x < end; x++) {

                if( x < end-1) {
                    MDXExpression.append( "CROSSJOIN(");
                    crossJoingMDXCount++;
                }

                DataItem resultItem = (DataItem) row_columns.get( x);

                try {
                    businessRole = businessQuery.getResultItemRole( resultItem);
                } catch (MetadataException e) {
                    if(_logger.isEnabledFor(Level.ERROR)){
                        _logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortGettingRoleException.txt"));
                    }
                    return coreMDXExpression;
                }

                // An item with no role is treated as BACKGROUND, so Role.isOutputResultRole
                // decides on that role instead of failing on null.
                if( businessRole == null) {
                    businessRole = Role.BACKGROUND;
                }

                // When several measures are shown on an output role, the measure item is written
                // as the {[MultipleMeasures]} set rather than its own result expression.
                if(     resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE &&
                        isMultipleMeasures &&
                        Role.isOutputResultRole(businessQuery, businessRole)) {
                    MDXExpression.append( "{[MultipleMeasures]}");

                    if( x< end-1) {
                        MDXExpression.append( ",");
                    }
                    ignoreComma = true;
                } else {
                    MDXExpression.append( "{");
                    MDXExpression.append( resultMap.get( resultItem));
                    MDXExpression.append( "}");

                    if( x < end-1) {
                        MDXExpression.append( ",");
                    }
                    ignoreComma = true;
                }
            }

            // Closes the CROSSJOIN( calls opened in the ORDER set loop. For a single item,
            // crossJoingMDXCount is zero and nothing is added.
            if( MDXExpression.length() >2) {                
                for (int i=0; i<crossJoingMDXCount; i++) {
                    MDXExpression.append( ")");
                }
            }


            MDXExpression.append( "}");

            // This opens the tuple of CURRENTMEMBER references that the sort keys are appended to.
            // It is closed by the ")" added just before the sort direction.
            if( generateMemberCurrentNameOrder.length()>0) {
                MDXExpression.append(", (");
                MDXExpression.append( generateMemberCurrentNameOrder);
            }
        } 

        //Now build the sort criteria portion of the expression.
        if (sortCriteria == null) {
            return coreMDXExpression;
        } 

        if( sortCriteria.isEmpty()) {
            return coreMDXExpression;
        }

        //MDX cores can be measureNames and/or memberNames or expressions.
        List measuresNames = null;
        List memberNames = null;

        //Go through the sort criteria and add expressions to measureNames and memberNames objects in the
        //criteria to them.
        for( int i=0; i<sortCriteria.size(); i++) {

            Object obj = sortCriteria.get( i);

            /*
             * Criteria can be a list of measures/expressions or members.
             */
            if( obj instanceof List) {

                List listObj = (List) obj; 

                for( int j=0; j<listObj.size(); j++) {

                    Object objectInList = listObj.get( j);

                    if( objectInList instanceof ExpressionInterface || objectInList instanceof DataItem) {
                        if( measuresNames == null)
                            measuresNames = new ArrayList();
                        measuresNames.add( objectInList);

                    } else   if( objectInList instanceof String) {
                        if( memberNames == null)
                            memberNames = new ArrayList();
                        memberNames.add( objectInList);
                    }
                }
            } else
            /*
             * Criteria can be a selected members / measures on columns/rows.      
             * First element in the list represents the measure names, and the      
             * second element holds the multiple members selected on
             * the columns/rows.                                                   
             */
            if( obj instanceof String[]) {

                // A String[] is only read at position 0, as measure names, or at position 1, as
                // member names. Arrays at any other position are ignored. Null entries are
                // skipped, and an array holding only nulls leaves the list null.
                if( i == 0) {

                    String[] _measureNames = (String [])sortCriteria.get( 0);
                    if (_measureNames.length > 0) {
                        if( measuresNames == null)
                            measuresNames = new ArrayList();

                        //Iterate for multiple measures
                        for (int k = 0; k < _measureNames.length; k++) {
                            String measureNameItem = _measureNames[k];
                            if( measureNameItem != null) {
                                measuresNames.add( measureNameItem);
                            }
                        }

                        if( measuresNames.size() == 0) {
                            //No names provided for this position
                            measuresNames = null;
                        }
                    }
                } else if( i == 1) {

                    if( obj instanceof String[]) {

                        String[] _memberNames = (String [])sortCriteria.get( 1);
                        if (_memberNames.length > 0) {
                            if( memberNames == null)
                                memberNames = new ArrayList();

                            //Iterate for multiple members
                            for (int m = 0; m < _memberNames.length; m++) {
                                String memberNameItem = _memberNames[m];
                                if( memberNameItem != null) {
                                    memberNames.add( memberNameItem);
                                }
                            }

                            if( memberNames.size() == 0) {
                                //No names provided for this position
                                memberNames = null;
                            }                           
                        }
                    }
                } 
            }

            // Besides nested lists and arrays, a single criterion can itself be an expression or
            // DataItem (a measure key) or a String (a member key).
            if( obj instanceof ExpressionInterface || obj instanceof DataItem) {
                if( measuresNames == null)
                    measuresNames = new ArrayList();
                measuresNames.add( obj);
            } else if( obj instanceof String) {
                if( memberNames == null)
                    memberNames = new ArrayList();
                memberNames.add( obj);
            }
        }


        //Now utilize the Measure and Member names resolved above and build the sort criteria
        int memberCount = 0;
        int measuresCount = 0;

        //Typically one or the other is null, but test for both
        if( memberNames != null) {
            memberCount = memberNames.size();
        }

        /*
         * If the sort follows an oma dimension sort, then it should be treated as a data
         * based sort and no operations should follow after that sort - 
         * i.e measure, member based sorts will be ignored                              
         */
        if( measuresNames == null && memberNames == null || buildGenerate) {
            // When neither measures nor members were resolved and no GENERATE was built, there is
            // nothing to sort by. The core expression is then returned unchanged.
            if( !buildGenerate) {
                return coreMDXExpression;
            }
        } else {
            //Wrap the core expression in ORDER
            MDXExpression.append( "ORDER(");
            MDXExpression.append( coreMDXExpression);
        }

        // This comma separates the set from the sort key. ignoreComma is set whenever the inner
        // ORDER set was written, and that text already ends before the key tuple.
        if( !buildGenerate) {
            //Append the ',' separator only when data based sort is absent
            MDXExpression.append( ",");
        } else if( !ignoreComma) {
            MDXExpression.append( ",");
        }

        //First append Measure names 
        //{[Measures].[Numbers of Stores]}
        if (measuresNames != null) {
            measuresCount = measuresNames.size();
        }

        // The key is parenthesised as a tuple only outside the GENERATE path. There, the tuple was
        // opened at the CURRENTMEMBER list instead.
        if( measuresCount >0 || memberCount >0) {
            if( !buildGenerate) {
                MDXExpression.append( "(");
            }
        }

        if( measuresNames != null && measuresCount > 0) {

            // Several measures are grouped in their own parentheses inside the key tuple, for
            // example "((m1,m2),member)".
            if( measuresCount >1) {
                MDXExpression.append( "(");
            }

            for(int i=0; i<measuresCount; i++) {

                Object obj = measuresNames.get( i);
                String measureText = null;

                if( obj instanceof String) {
                    measureText = (String) obj;
                } else if( obj instanceof ExpressionInterface) {
                    ExpressionInterface measureExpr = (ExpressionInterface) obj;
                    try {
                        measureText = buildCoreExpression( measureExpr);
                    } catch (Exception e) {
                        if(_logger.isEnabledFor(Level.ERROR)){
                            _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadTypeForDataItem.txt"));
                        }                           
                        return coreMDXExpression;
                    }
                }

                // A measure whose unique name could not be read yields null and is left out. The
                // comma is still decided by position, so a skipped last measure can leave a
                // trailing separator.
                if( measureText != null) {
                    MDXExpression.append( measureText);
                    if( i < measuresCount-1) {
                        MDXExpression.append( ",");
                    }
                }
            }

            if( measuresCount >1) {
                MDXExpression.append( ")");
            }

        }

        if (memberNames != null) {           
            // Measures come before members in the key, separated by a comma only when at least one
            // measure was counted.
            if( measuresCount >0) {
                MDXExpression.append( ",");
            }
            for( int i=0; i<memberCount; i++) {

                Object _obj = memberNames.get( i);
                String _memberName = null;

                if( _obj instanceof String) {
                    _memberName = (String) _obj;
                } else if( _obj instanceof ExpressionInterface) {
                    ExpressionInterface memberExpr = (ExpressionInterface) _obj;
                    try {
                        _memberName = buildCoreExpression( memberExpr);
                    } catch (Exception e) {
                        if(_logger.isEnabledFor(Level.ERROR)){
                            _logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadTypeForDataItem.txt"));
                        }                           
                        return coreMDXExpression;
                    }
                }

                MDXExpression.append( _memberName);

                if( _memberName != null && i < memberCount-1) {
                    //Separated by ','
                    MDXExpression.append( ",  ");

                }   
            }
        }

        //Close the sort expression
        if( measuresCount >0 || (memberCount >0 && !buildGenerate)) {
            MDXExpression.append( ")");
        } else if( generateMemberCurrentNameOrder.length()>0 && buildGenerate) {
            MDXExpression.append( ")");
        }


        //Append the direction
        if (sortDirection == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) {
            MDXExpression.append( ", ASC)");

        } else if (sortDirection == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) {
            MDXExpression.append( ", DESC)");

        } else if (sortDirection == BusinessQueryActionType.SORT_ASCENDING) {
            MDXExpression.append( ", BASC)");

        } else if (sortDirection == BusinessQueryActionType.SORT_DESCENDING) {
            MDXExpression.append( ", BDESC)");

        } else {
            //Invalid option
            if( _logger.isEnabledFor( Level.ERROR)) {
                _logger.error( IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt"));
            }

            // Any unknown direction is logged and falls back to ascending hierarchical order, so
            // the expression remains balanced.
            MDXExpression.append( ", ASC)");
        }


        /* Close the GENERATE call and the CROSSJOIN calls opened above.
         */
        if( buildGenerate) {
            MDXExpression.append( " ) ");
            for (int i=0; i<crossJoinParenthesesCountEnd; i++) {
                MDXExpression.append( ")");
            }
        }

        return MDXExpression.toString();
    }

    /**
     * Turns a measure or a measure DataItem into its MDX name. A non-measure DataItem, or any
     * other type, throws, and callers return the unsorted core expression.
     */
    private static String buildCoreExpression( ExpressionInterface expression) throws Exception {

        StringBuffer coreExpression = new StringBuffer();
        String result = null;

        if( expression instanceof Measure) {
            String measure = getMeasureExpression( (Measure)expression);
            coreExpression.append( measure);
        } else if( expression instanceof DataItem) {

            DataItem dataItem = (DataItem) expression;
            expression = dataItem.getExpression();
            StructureOfDataItem struct = dataItem.getStructure();

            // Only measure-structured items can be sort keys. The structure is checked before the
            // inner expression is examined.
            if( struct != StructureOfDataItem.STRUCTURE_MEASURE) {
                throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
            }   

            if( expression instanceof Measure) {
                String measure = getMeasureExpression( (Measure)expression);                
                coreExpression.append( measure);
            } else if ((expression instanceof ResourceAwareStringExpression) ||
                    (expression instanceof StringExpression) ||
                    (expression instanceof TimeExpressionMeasure) ||
                    (expression instanceof FractionOfTotalExpression)) {

                // Calculated kinds have no unique name of their own, so the item's label is placed
                // inside a [Measures] reference with the prefix written here.
                String Exp = dataItem.getLabel();
                coreExpression.append( "[Measures].[&1");
                coreExpression.append( Exp);
                coreExpression.append( "]");
            } else {
                throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadStringTypeForDataItem.txt"));
            }

        } else {
            throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadTypeForDataItem.txt"));
        }

        result = coreExpression.toString();
        return result;  

    }
    
    /**
     * Returns null when the unique name cannot be read. Callers skip a null measure rather than
     * appending it.
     */
    private static String getMeasureExpression( Measure measure) {

        StringBuffer buildExpression = new StringBuffer();
        String measureName = null;

        try {
            measureName = measure.getUniqueName();

        } catch (MetadataException e) {
            if( _logger.isEnabledFor(Level.ERROR)) {
                _logger.error( IQDataServicesResourceBundle.getStringResource( "MDXGenerationMeasureLevelNameException.txt"), e);
            }
            return null;
        }

        buildExpression.append( measureName);                       
        
        return buildExpression.toString();
    }
    
}
