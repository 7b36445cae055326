package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Collection;

/**
 * Represents the set of cascading rules for a collection of prompts. 
 * 
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface CascadeRuleSet
{
	/**
	 * Returns a collection of all rules. 
	 * @return a collection of all rules. 
	 */
	@SASScope("ALL")
	@SubjectToChange
	Collection getRules();
	
	/**
	 * Locates rules based on a prompt.
	 * @param promptDefinition
	 * @param promptValues 
	 * @return A rule or null, if one was not found.
	 */
	@SASScope("ALL")
	@SubjectToChange
	CascadeRule getRuleBasedOn(PromptDefinitionInterface promptDefinition, PromptValuesInterface promptValues);
}
