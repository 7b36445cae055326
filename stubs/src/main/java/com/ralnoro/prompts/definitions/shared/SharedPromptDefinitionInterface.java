// Stand-in for the prompt framework's shared prompt: a definition kept on its own and used by reference.
package com.ralnoro.prompts.definitions.shared;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/** A prompt definition kept on its own and used by reference from several places. */
public interface SharedPromptDefinitionInterface extends PromptDefinitionInterface
{
}
