package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An interface defining the aggregated collection of filter-set
 * members, mapping to a set of filters that should be appied
 * for each of the filterset-applicable filters in a query
 * tree.	
 */
@SASScope
public interface FilterSet extends BusinessRule {
	/**
	 * Return a snapshot of the rules that define this filterset.
	 * Changes to the result of this call are not changes to the filterset: A 
	 * developer must call setFilterSetRuleItems(member, ruleItems)
	 * if a change to the rules should be persisted to the filterset.
	 * @return a list of filterset member to filterset item collection rules
	 */
	public FilterSetRules getFilterSetRules() throws MetadataException;
	
	/**
	 * Return the set of rules that define the application of this filterset to
	 * the specified member.
	 * @param member the member whose rules should be returned
	 * @return the rules associated with the specified member
	 */
	public FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member) throws MetadataException;
	
	/**
	 * Assigns or clears the filter set rule items for the specified
	 * member.  The rule items != <code>null</code> triggers a change event
	 * for this business rule (FilterSetChanged) and registers the ruleItems
	 * collection in the rules map under the specified member.  If the rule items == 
	 * <code>null</code>, a rule change occurs (triggering a member-item rule event)
	 * and the member is removed from the map.
	 * @param member the member to assign to
	 * @param ruleItems the business filter items to remember for this member, or null
	 */
	public void setFilterSetRuleItems(FilterSetMember member, FilterSetRuleItems ruleItems) 
	  throws MetadataException;
}
