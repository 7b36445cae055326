// Stand-in for the prompt framework's prompt whose values are chosen from a list.
package com.ralnoro.prompts.definitions;

/** A prompt whose values are chosen from a list: one, several, or several in order. */
public interface SelectableDefinitionInterface extends PromptDefinitionInterface
{
    int SINGLE_SELECTION = 300;
    int MULTIPLE_SELECTION = 301;
    int MULTIPLE_ORDERED_SELECTION = 302;

    /** {@link #SINGLE_SELECTION}, {@link #MULTIPLE_SELECTION} or {@link #MULTIPLE_ORDERED_SELECTION}. */
    int getSelectionType();
}
