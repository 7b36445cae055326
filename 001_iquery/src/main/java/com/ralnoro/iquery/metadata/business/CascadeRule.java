package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Collection;

/**
 * Describes the dependent prompts for a single prompt value. 
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface CascadeRule
{
	/**
	 * Returns the specific item for this rule. 
	 * If this rule is based on a filter, this method
	 * will return null.
	 * @return the item for this rule, or null if this
	 * is a filter based rule. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	CascadeRuleItem getItem();
	
	/**
	 * Returns a collection of all dependent prompts, based
	 * on the items for this rule. Elements within the collection
	 * are of type CascadableItem.
	 * @return the collecion of dependent prompts for the specific items
	 * for this rule. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	Collection getDependentItems();

	/**
	 * Returns a collection of all dependent prompts, based
	 * on the filters for this rule. Elements within the collection
	 * are of type CascadableFilter.
	 * @return the collecion of dependent prompts for the specific items
	 * for this rule. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	Collection getDependentFilters();
	
	/**
	 * Indicates if this rule has a dependent item for the prompt/value.
	 * @param promptDefinition 
	 * @param promptValues 
	 * @return boolean 
	 */
	@SASScope("ALL")
	@SubjectToChange
	boolean hasDependentItemFor(PromptDefinitionInterface promptDefinition, PromptValuesInterface promptValues);

   /**
    * Returns whether the filter represents a dependent filter for this prompt rule. 
    * @param filter the to test.
    * @return whether the specified filter is a dependent for any of the items in this 
    * prompt rule.
    */
   @SASScope("ALL")
   @SubjectToChange
   boolean containsDependentFilter(CascadableFilter filter);
	
}
