package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * <p>
 * <i><b>Experimental:</b> </i> Anything related to validity or reference to
 * particular Prompt Definitions is likely to eventually change.
 * </p>
 */
@SASScope("ALL")
@SubjectToChange
public interface Prompt 
	extends BusinessItem, ExpressionInterface, ModelItemWithIdentity, LocalizableModelObject {
	
    /**
     * Returns the attribute descriptor associated with this prompt
     * @return AttributeDescriptorInterface
     */
	@SASScope("ALL")
	@SubjectToChange
	public AttributeDescriptorInterface getAttributeDescriptor();

    /**
     * Sets the attribute descriptor that this prompt refers to
     * @param attributeDescriptor
     */
	@SASScope("ALL")
	@SubjectToChange
	public void setAttributeDescriptor(AttributeDescriptorInterface attributeDescriptor);
    
    /**
     * Returns the prompt definition associated with this prompt
     * @return PromptDefinitionInterface
     */
	@SASScope("ALL")
	@SubjectToChange
	public PromptDefinitionInterface getPromptDefinition();

    /**
     * Sets the prompt definition that was used to create this prompt
     * @param promptDefinition
     */
	@SASScope("ALL")
	@SubjectToChange
	public void setPromptDefinition(PromptDefinitionInterface promptDefinition);

}
