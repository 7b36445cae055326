package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;

/**
 * Definition of the collection of business filters associated 
 * with a filterset member.
 */
@SASScope
public interface FilterSetRuleItems extends BusinessModelResourceReferencer, Cloneable {
    /**
     * Returns the number of elements in this list.  If this list contains more 
     * than <tt>Integer.MAX_VALUE</tt> elements, returns 
     * <tt>Integer.MAX_VALUE</tt>.
     *
     * @return the number of elements in this list.
     */
    public int size();
    
    /**
     * Returns <tt>true</tt> if this list contains a union "superset" 
     * list of filters to apply to the datamember, <tt>false</tt> 
     * if this list contains an intersection "subset" list of filter
     * @return <tt>true</tt> if this list requires that filters be applied
     * as a union, false if it requires applications as an intersection
     */
    public boolean isUnionList();
    
    /**
     * Return the list of filterset items defining this rule
     * @return the list defining the filter set items to apply to the datamember
     */
    public List getList();
        
    /**
	 * Returns a shallow copy of this <tt>FilterSetRuleItems</tt> rule. 
	 * (The elements themselves are not cloned.)
	 *
	 * @return a clone of this <tt>FilterSetRuleItems</tt>.
	 */
	public Object clone() throws CloneNotSupportedException;
		
    /**
     * Retrieve a boolean indicating if this rule should be split out from the
     * main query and computed on its own (post-filtered) expression context.
     * 
     * @return true if these rules should be calculated from an 
     *  expression context, including all other applicable filters that are
     *  not an expression and removing the filters from this rule and all other
     *  postfiltered rules.
     */
    public boolean isPostFilters();
    
    /**
     * Sets the boolean value indicating if this rule should be split out from the
     * main query and computed on its own (post-filtered) expression context.
     * 
     * @param isPostFilter If the applied filters should run after (or during)
     *  one or more master expression contexts.  If different than what is already
     *  set, propogates change up to the containing filterset.
     *  
     */
    public void setPostFilters(boolean isPostFilter);
}
