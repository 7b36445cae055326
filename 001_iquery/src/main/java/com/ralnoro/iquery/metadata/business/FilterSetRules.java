package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

/**
 * The storage/retrieval/iteration interface for the collection
 * of filterset members.
 *
 */
@SASScope
public interface FilterSetRules extends BusinessModelResourceReferencer, Cloneable {
    
	/**
	 * A message describing a change in the set of members that 
	 * mark filters in a filterset or non-group-name changes to a mapped 
	 * list of filters for a member.
	 */
	final static public String EVENT_FILTERSET_MEMBER_RULE_CHANGED = "filterset member rule changed";
	
	/**
	 * Set an association between a reference the filterset item
	 * and the collection of filterset member-collection mapping rules.
	 * @param member the member to pair the items collection to
	 * @param list the items for the member
	 */
	public Object put(FilterSetMember member, FilterSetRuleItems list);
	
	/**
	 * Return the collection of filters associated with a particular member.
	 * @param member the filterset member of interest for filters
	 * @return the business filter collection for the member specified
	 */
	public FilterSetRuleItems get(FilterSetMember member);

	/**
	 * Return if a member is a registered member in the rules mapping.
	 * @param member the filterset member of interest for filters
	 * @return <code>true</code> if the member is registered in the rules mapping
	 */
	public boolean containsMember(FilterSetMember member);
	
	/**
	 * Remove a filterset member from the set of filterset members.
	 * This will not prevent the member from being re-added later.
	 * @param member the member to remove from the mapping rules
	 * @return the filter list removed for the member
	 */
	public FilterSetRuleItems remove(FilterSetMember member);

	/**
	 * Remove all members from the mapping rules.
	 */
	public void clear();
	
	/**
	 * Return an array of all members registered in the rules mapping.
	 * @return an array of all filterset members.
	 */
	public FilterSetMember[] getMembers();
	
	/**
	 * Return if this filterset has any members.
	 * @return <code>true</code> if there are no members defined for this set.
	 */
	public boolean isEmpty();
	
	/**
	 * Clones the set of rules in this container
	 */
	public Object clone() throws CloneNotSupportedException; 
}
