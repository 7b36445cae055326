// Stand-in for the prompt framework's prompt whose choices come from a value provider.
package com.ralnoro.prompts.definitions;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

/** A prompt whose choices come from a value provider. */
public interface ValueProviderDefinitionInterface extends PromptDefinitionInterface
{
    ValueProviderInterface getValueProvider();
}
