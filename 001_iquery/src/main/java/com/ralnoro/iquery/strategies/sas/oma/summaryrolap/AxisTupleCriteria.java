package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.StringExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This utility class simplifies a qualifier list for a cell, returning everything important to consider for generating
 * a <code>WHERE</code> clause for a consolidation query.
 */
public class AxisTupleCriteria {

    private List _criteriaValues;
    private Role _criteriaAxisRole;
    private ROLAPBuilderInformation _rolapInfo;
    private DataItem _measure;

    /**
     * A piece of criteria contains the values needed to construct the criteria.
     *
     * @param rolapInfo ROLAPBuilderInfo object, contains detail information about ROLAP builder generation.
     * @param qualifiers a the list of qualifiers that need to be processed.
     */
    public AxisTupleCriteria(ROLAPBuilderInformation rolapInfo, List qualifiers) throws MetadataException, GenerationException {
        // Uses the first aggregate data item as the measure, or the last element when none is
        // found. The measure is removed and the rest is converted to strings.
        _rolapInfo = rolapInfo;

        //measure is a DataItem
        int measureIndex = findMeasure(qualifiers);

        Object lastElement = null;

        if (measureIndex >= 0) {
            lastElement = qualifiers.get(measureIndex);
        }

        // An empty qualifier list gives index -1, leaves lastElement null and fails here, as does
        // a last element that is not a DataItem.
        if (!(lastElement instanceof DataItem)) {
            throw new GenerationException(  "Qualifier list must contain a data item as the last element. Last element is currently '"
                    + lastElement + "'");
        }

        _measure = (DataItem)lastElement;

        DataSelection dataSelection = rolapInfo.getDataSelection();
        _criteriaAxisRole = dataSelection.getResultItemRole(_measure);
        List qualifiersWithoutMeasure = CollectionUtil.newArrayList(qualifiers);
        // A copy is made so the caller's qualifier list is not changed; removal is by index.
        qualifiersWithoutMeasure.remove(measureIndex);

        //if the qualifiers contain a string expression
        _criteriaValues = convertStringExpressions(qualifiersWithoutMeasure);
    }

    /**
     * Return the role this iteration of criteria["row" or "column"].
     *
     * @return
     */
    public Role getAxisRole() {
       return _criteriaAxisRole;
    }

    /**
    * Get all the criteria values, excluding the totals or sub-totals.
    *
    * @return
    */
   public List getNonTotalCriteriaValues() {
       // Keeps only the criteria whose bracketed value does not start with &T or &S.
       ArrayList filteredList = new ArrayList();

       for (Iterator iter = _criteriaValues.listIterator(); iter.hasNext();) {
           String criteria= (String)iter.next();
           // SUPPORT for total/subtotal columns
           if(!isSubtotalOrTotalCriteria(criteria)) {
               filteredList.add(criteria);
           }
       }
       return filteredList;
   }

    /**
     * An integer is assigned to a row or column item.
     * The binary representation of the number should have a bit representing the inclusion of that item.
     * Ex:
     * ros categories: A, B, C
     * cols categories: D, E
     *
     * int 0 corresponds with criteria [D;B]
     * int 4 corresponds with criteria [A;B]
     * int 7 corresponds with criteria [A;E]
     *
     *
     *
     * @return
     * @throws MetadataException
     */
    public int makeRowColumnType() throws MetadataException {
        // One bit per category in category order, with the first category as the highest bit. A
        // bit is 0 only when the category is on the measure's axis and has no non-total criterion.
        // With three categories where only the middle one is a total on that axis, the bits are
        // 1,0,1, giving 5.
        DataSelection dataSelection = _rolapInfo.getDataSelection();

        int type = 0;

        List categories = _rolapInfo.getCategoryItems();
        for (Iterator iter = categories.iterator(); iter.hasNext();) {
            DataItem category= (DataItem)iter.next();
            Role categoryRole = dataSelection.getResultItemRole(category);

            if(_criteriaAxisRole != null && _criteriaAxisRole.equals(categoryRole)) {
                /*
                       (rows)   C  &R
                                 |  |
                    (columns)   &T  B

                    In the example above, 0 should correspond with Total and 1 should correspond with B.
                */
                if(hasCriteriaExceptForTotalOrSubtotal(category)) {
                    // The category has a real value on this axis, so its bit is 1.
                    type = (type << 1) +1;
                } else {
                    type = (type << 1);
                }
            } else { //if the criterias don't have anything to do with the category
                // Categories on other axes are always counted as included.
                type = (type << 1) +1;
            }
        }
        return type;
    }

    /**
     * Return a list of categories that are:
     * 1. are on the same axis where the measure is getting the criteria for a sub-total.
     * 2. have a criteria that is not a subtotal or total.
     *
     * @return list of the category items with non-total criteria
     * @throws MetadataException
     */
    public List getCategoriesWithNonTotalValueCriteria() throws GenerationException, MetadataException {
        List categoriesOnTheSameAxisExceptTotals = new ArrayList();
        DataSelection dataSelection = _rolapInfo.getDataSelection();
        // When the axis role is not an output result role, the categories of both axes are
        // checked; otherwise only the matching axis is.
        boolean isOutputResultRole = Role.isOutputResultRole(dataSelection,_criteriaAxisRole);
        if (!isOutputResultRole ) {
        	List allCat = new ArrayList();
            List one = _rolapInfo.getAxisInformation(0).getCategoryDataItems();
            List two = _rolapInfo.getAxisInformation(1).getCategoryDataItems();
            allCat.addAll(one);
            allCat.addAll(two);
        	for(Iterator iter = allCat.iterator();iter.hasNext();) {
        		DataItem category = (DataItem) iter.next();
        		if (hasCriteriaExceptForTotalOrSubtotal(category)) {
        			categoriesOnTheSameAxisExceptTotals.add(category);
        		}
        	}
        } else {

		    int axisIndex;
		
		    // COLUMN maps to axis 0; any other output role maps to axis 1.
		    if (Role.COLUMN.equals(_criteriaAxisRole)) {
		        axisIndex = 0;
		    } else {
		        axisIndex = 1;
		    }
		
		    List categoriesOnTheSameAxis = _rolapInfo.getAxisInformation(axisIndex).getCategoryDataItems();
		
		    //For each of the category data items, check
		    for (Iterator iter = categoriesOnTheSameAxis.iterator(); iter.hasNext();) {
		        DataItem category = (DataItem)iter.next();
		
		        if (hasCriteriaExceptForTotalOrSubtotal(category)) {
		            categoriesOnTheSameAxisExceptTotals.add(category);
		        }
		    }
        }

        return categoriesOnTheSameAxisExceptTotals;
    }


    /**
     * @return
     */
    public DataItem getMeasure() {
        return _measure;
    }

    /**
     * Does the String criteria contain a total or sub-total criteria?
     *
     * @param criteria
     * @return
     */
    public static boolean isSubtotalOrTotalCriteria(String criteria) {
        //use the last isntance of [ in the string
        String value = criteria.substring(criteria.lastIndexOf("[") + 1, criteria.lastIndexOf("]"));

        if(value.startsWith("&T") || value.startsWith("&S")) {
            return true;
        }

        return false;
    }

    /**
     * Check for any criteria for this category that is not a total or sub-total.
     *
     * @param category
     * @return
     * @throws MetadataException
     */
    private boolean hasCriteriaExceptForTotalOrSubtotal(DataItem category) throws MetadataException {
        String resultSetId = category.getResultSetID();

        for (Iterator criterias = getNonTotalCriteriaValues().iterator(); criterias.hasNext();) {
            String criteria = (String)criterias.next();
            // The result set ID is taken to start at index 3 and end at the first ']', so criteria
            // must keep that fixed prefix.
            String resultsetIDFromCriteria = criteria.substring(3, criteria.indexOf("]"));

            if (resultSetId.equals(resultsetIDFromCriteria)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Accepts only String or StringExpression elements; anything else raises a
     * GenerationException.
     */
    private List convertStringExpressions(Collection criteriaExpressions) throws MetadataException, GenerationException {
        List stringCriteria = new ArrayList();
        Iterator criteriaIterator = criteriaExpressions.iterator();
        while(criteriaIterator.hasNext()) {
            Object obj = criteriaIterator.next();
            if (obj instanceof String) {
                stringCriteria.add(obj);
            } else if (obj instanceof StringExpression) {
                stringCriteria.add(((StringExpression)obj).getText());
            } else {
                throw new GenerationException(IQDataServicesResourceBundle.getStringResource("AxisBuildingAndSortingStep.initializeMeasureSortInfo.InvalidSortSpecification.txt"));
            }
        }
        return stringCriteria;
    }

    /**
         * Find the first aggregate DataItem in the list; it is assumed to be the qualifying measure.
         * 
         * @return int the index of the first aggregate DataItem in the list.  If no such item
         * exists, the index of the last element is returned (-1 for an empty list).
         */
    static int findMeasure(List qualifiers) {
        // An empty list gives -1.
        int measureIndex = qualifiers.size() - 1; //defaults to last element index        

        for (int i = 0; i < qualifiers.size(); i++) {
            Object object = qualifiers.get(i);

            if (object instanceof DataItem) {
                DataItem dataItem = (DataItem)object;

                if (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                    measureIndex = i;
                    break;
                }
            }
        }

        return measureIndex;
    }
}
