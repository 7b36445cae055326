// Stand-in for the prompt framework's listener of prompt value changes.
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import java.util.EventListener;

/** Told when a prompt's value is set. */
public interface PromptValueChangeListener extends EventListener
{
    void promptValueChanged(PromptValuesInterface source, PromptDefinitionInterface definition, Object oldValue, Object newValue);
}
