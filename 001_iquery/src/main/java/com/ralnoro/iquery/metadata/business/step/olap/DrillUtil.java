package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that change a data item's step list to drill up, back to a level, or down to a
 * specific member.
 */
@SASScope
public class DrillUtil {
	
	/**
	 * Moves up the level hierarchy for a dataItem by removing the most
	 * recent step if it is a filter step with an include action.
	 * 
	 * @param dataItem The data item to drill up on. 
	 */
	public static void drillUp(DataItem dataItem)
	{
        // A null item, or one with no steps, is left unchanged.
        if(dataItem != null)
        {
        	if(dataItem.hasSteps()) {
            	List steps = dataItem.getSteps();
            	if (steps.size() > 0) {
            		int lastStepIndex = steps.size()-1;
            		StepInterface lastStep = (StepInterface)steps.get(lastStepIndex);
            		// Only the last step is examined. It is removed only when it is a filter step
            		// with action type 0, so other last steps block drilling up.
            		if(lastStep instanceof StepFilterInterface) {
            			// action type 0 is include
            			if(((StepFilterInterface)lastStep).getActionType() == 0) {
            				dataItem.removeStep(lastStepIndex);
            			}
            		}
            	}
        	}
        }
	}

	/**
	 * Removes the first step that is not a data based, member, member
	 * properties, rank, time or time range filter, and every step after it.
	 * 
	 * @param dataItem The data item to drill on. 
	 */
	public static void drillToLevel(DataItem dataItem)
	{
        if(dataItem != null)
        {
        	// -1 means every step is one of the listed filter types, and nothing is removed.
        	int breakpoint = -1;
        	if(dataItem.hasSteps()) {
        		List steps = dataItem.getSteps();
            	for(int i =0; i < steps.size(); i++) {
            		Object obj = steps.get(i);
            		// The listed filter types are kept. The first step of any other type marks the
            		// point where removal starts.
            		if (obj instanceof DataItemDataBasedFilter ||
            			obj instanceof DataItemMemberFilter ||
            			obj instanceof DataItemMemberPropertiesFilter ||
            			obj instanceof DataItemRankFilter ||
            			obj instanceof DataItemTimeFilter ||
            			obj instanceof DataItemTimeRangeFilter ) {
            		} else {
            			breakpoint = i;
            			break;
            		}
            	}
            	
            	if(breakpoint > -1) {
                	// Steps are removed from the end backward, so earlier indices stay valid while
                	// removing. For example, with 5 steps and breakpoint 2, indices 4, 3 and 2 are
                	// removed.
                	for(int i = steps.size()-1 ; i >= breakpoint; i--) {
                		dataItem.removeStep(i);
                	}
            	}
        	}
        }
	}
	
	/**
	 * Remove and add steps to reflect the path to a member of the hierarchy.
	 * Steps are removed as in {@link #drillToLevel(DataItem)}, then a navigation
	 * step is added for the member and each of its ancestors that is not on
	 * the all level.
	 * 
	 * @param dataItem The data item to drill on.
	 * @param uniqueMemberName The full unique name of the member to drill to
	 * @param model The olap data model of the data item
	 * @throws MetadataException if a step cannot be added
	 * @throws OLAPException if the members cannot be read
	 */
	public static void drillToMember(DataItem dataItem, String uniqueMemberName, OLAPDataSetInterface model) throws OLAPException, MetadataException
	{
		// This is the same trimming as drillToLevel, done inline.
		if(dataItem != null) {
			int breakpoint = -1;
			if(dataItem.hasSteps()) {
        		List steps = dataItem.getSteps();
            	for(int i =0; i < steps.size(); i++) {
            		Object obj = steps.get(i);
            		if (obj instanceof DataItemDataBasedFilter ||
            			obj instanceof DataItemMemberFilter ||
            			obj instanceof DataItemMemberPropertiesFilter ||
            			obj instanceof DataItemRankFilter ||
            			obj instanceof DataItemTimeFilter ||
            			obj instanceof DataItemTimeRangeFilter ) {
            		} else {
            			breakpoint = i;
            			break;
            		}
            	}
            	
            	if(breakpoint > -1) {
                	for(int i = steps.size()-1 ; i >= breakpoint; i--) {
                		dataItem.removeStep(i);
                	}
            	}
			}
        }

		MemberInterface[] members = null;
		// Get the member and its ancestors if present
		if (model != null && uniqueMemberName != null && !(model instanceof OLAPDataSet)) {
			MetadataInterface metadata = model.getDatabaseMetadata();
			String cubeName = model.getCubeName();
			
			if(cubeName != null && metadata != null) {
				// Get the member and its ancestors, then sort them by level
				Filter filter = new Filter();
				// The two tree operators are combined to fetch the member and all its ancestors in
				// a single request.
				filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR|Filter.SELF_TREE_OPERATOR);
				filter.setUniqueMemberName(uniqueMemberName);
				filter.setCubeName(cubeName);
				members = metadata.getMembers(filter, 0, -1);
				// Sorting by level puts the steps in order from ancestor down to the member
				// itself.
				Arrays.sort(members, MemberLevelComparator.defaultInstance);
			}
		}

		// Members are found only when dataItem was non-null earlier in this method. A null
		// dataItem with members found would throw at addStep.
		if (members != null) {
			StepFilterInterface step;
			for (int i=0; i<members.length; i++) {
				// All-level members are skipped, so the top of the hierarchy gets no navigation
				// step.
				if(!OLAPUtil.isAllLevel(members[i].getLevel())) {
					step = new DataItemNavigationFilter(4, members[i].getUniqueName());
					// Action type 0 is include, the same action that drillUp removes.
					step.setActionType(0);
					dataItem.addStep(step);
				}
			}
		}
	}

}
