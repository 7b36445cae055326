package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * Represents item-based cascading rules. 
 *
 */
@SASScope("ALL")
@SubjectToChange
public interface CascadeRuleItem
{
	
	/**
	 * Returns the values of this rule. 
	 * @return values for this rule.
	 */
	@SASScope("ALL")
	@SubjectToChange
	PromptValuesInterface getPromptValues();
	
	/**
	 * Returns the prompt definition for this rule. 
	 * @return prompt definition for this rule.
	 */
	@SASScope("ALL")
	@SubjectToChange
	PromptDefinitionInterface getPrompt();
}
