// Stand-in for the prompt framework's visitor of a prompt values object and its delegates.
package com.ralnoro.prompts;

/** Visits a prompt values object and then, while it wants to go on, its delegates. */
public interface PromptValuesVisitorInterface
{
    void accept(PromptValuesInterface promptValues);

    boolean shouldContinue();
}
