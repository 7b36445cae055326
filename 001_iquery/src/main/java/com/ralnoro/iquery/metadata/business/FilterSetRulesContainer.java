package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;

import java.util.List;

/**
 * The owner of the filterset collection.
 *
 */
@SASScope
public interface FilterSetRulesContainer extends PropertyChangeListenee {    
	/**
	 * Event describing a change to this filterset, such as changing
	 * the value of getFilterSet.  This does not trigger an event
	 * for a change of rule detail.  Instead, that change is triggered through
	 * the FilterSetRuleItems contained within this container.  Using this
	 * event, a filterset with a single, nested rule-set vs. a single-level, 
	 * multiple-rule rule set can be tackled through the same interface.
	 */
	final static public String EVENT_GENERAL_FILTERSET_CHANGED = "general filterset changed";

	/**
	 * Retrieve the filterset items for the specific member
	 * @param member the member whose items should be retrieved
	 * @return the list of items for the specific member
	 */
	public FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember member) throws MetadataException;
	
	/**
	 * Retrieve the filterset items for the specific member
	 * @param member the member whose items should be retrieved
	 * @return the list of items for the specific member
	 */
	public FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember member) throws MetadataException;
	
	/**
	 * Return the business rule visible at the repository scope
	 * to which this model object is associated.
	 * @return the general filterset associated with this model object
	 */
	public FilterSet getGeneralFilterSet() throws MetadataException;
	
	/**
	 * Set the general filter set to associate with this filterset resource
	 * @param filterset the filter set to associate with this resource
	 */
	public void setGeneralFilterSet(FilterSet filterset) throws MetadataException;
	
	/**
	 * Create a new filter set implementation.  This call is made so
	 * that the implementation of a particular filterset can be delivered
	 * without aggregating the HTS api.  A filterset creates a potential
	 * set of datamember-filterItem assignements, now implemented with
	 * a factory pattern to preserve this abstraction and reduce the
	 * monolithic dependence on public HTS api.
	 * @return a filterset with no filter items defined for members
	 */
	public FilterSet newFilterSet() throws MetadataException;
	
	/**
	 * Create a new set of filterset rule items that define the list of filters
	 * to be associated to a filterset member.
	 * @param items the business filters to assign to this member
	 * @param isUnion pass true if this represents a "superset" of filters
	 * @return the list of items for the specific member
	 */
	public FilterSetRuleItems newFilterSetRuleItems(List items, boolean isUnion) throws MetadataException;

	/**
	 * Retrieve the filterset items for the specific member without
	 * applying that request to state in this object.
	 * @param member the member whose items should be checked
	 * @param items the business filters to assign to this member
	 * @return the list of items for the specific member that get applied
	 *  as a part of this session's filterset
	 */
	public FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember member, List items) throws MetadataException;

	/**
	 * Retrieve the filterset items for the specific member without
	 * applying that request to state in this object.
	 * @param member the member whose items should be checked
	 * @param items the business filters to assign to this member
	 * @return the list of items for the specific member that get applied,
	 *  combined with session and container level rules.
	 */
	public FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember member, List items) throws MetadataException;
}
