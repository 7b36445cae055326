package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Collection;

/**
	Defines the behavior of a FilterCascade.  A FilterCascade is the 
    definition of an act of filtering a dependent filter on a value
    given by a prompt.
*/
@SASScope("ALL") @SubjectToChange
public interface FilterCascadeInterface {    
    /**
        Set the business prompt associated with this FilterCascade
        @param prompt The prompt.
    */
    @SASScope("ALL") @SubjectToChange
    void setBusinessPrompt(Prompt prompt);
    /**
        Retrieve the business prompt associated with this FilterCascade
        @return Prompt The prompt.
    */
    @SASScope("ALL") @SubjectToChange
    Prompt getBusinessPrompt();
    /**
        Set the dependent filter associated with this FilterCascade
        @param filter The dependent filter.
    */
    @SASScope("ALL") @SubjectToChange
    void setDependentFilter(CascadableFilter filter);
    /**
        Retrieve the dependent filter associated with this FilterCascade
        @return CascadableFilter The dependent filter.
    */
    @SASScope("ALL") @SubjectToChange
    CascadableFilter getDependentFilter();
    
    /**
     * Retrieve the Prompt definition associated with this filter cascade.
     * @return the definition particularizing the given businessPrompt,
     *  or null if none exists or one could not be created.
     */
    @SASScope("ALL") @SubjectToChange
    PromptDefinitionInterface getPrompt();
    
    /**
     Retrieve the items which depend upon the prompt of this
     prompt/filter pair.  The result may be empty.
     
     @return The dependents of this cascade.
    */
    @SASScope("ALL") @SubjectToChange
    Collection getDependentPrompts();
}
