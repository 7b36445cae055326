// Stand-in for the prompt framework's text prompt definition.
package com.ralnoro.prompts.definitions;

import java.util.List;

/** A prompt for text, with the transforms (TRIM, UPPERCASE, LOWERCASE) applied to its values. */
public interface TextDefinitionInterface extends PromptDefinitionInterface
{
    /** The names of the transforms, in the order they apply. */
    List getValueTransforms();
}
