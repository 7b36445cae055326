// Stand-in for the prompt framework's mark of a value provider whose choices depend on other prompts' values.
package com.ralnoro.prompts;

/** A value provider whose choices depend on the values of other prompts, so they are looked up again each time. */
public interface DynamicValueProviderInterface
{
    /** The names of the prompts whose values the choices depend on. */
    java.util.List<String> getDependentPromptNames();
}
