// Stand-in for the prompt framework's range prompt: a prompt that takes a lowest and a highest value.
package com.ralnoro.prompts.definitions;

/** A prompt that takes two values, the lowest and the highest of a range. */
public interface BaseDefinitionRangeInterface extends PromptDefinitionInterface
{
}
