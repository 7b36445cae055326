// Stand-in for the prompt framework's helper that swaps a prompt definition for another of the same id.
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/** Swaps prompt definitions by their ids. */
public final class PromptDefinitionReference
{
    private PromptDefinitionReference()
    {
    }

    /**
     * Puts the definition in the place of the one with the same prompt id in the prompt values'
     * group (or a delegate's), keeping its value, which must suit the new definition.
     * @throws PromptValueNotFoundException if no prompt has that id
     * @throws InvalidPromptValueException if the kept value does not suit the new definition
     */
    public static void replaceDefinitionByPromptID(PromptValuesInterface values, PromptDefinitionInterface definition)
        throws PromptValueNotFoundException, InvalidPromptValueException
    {
        if (values == null || definition == null)
            throw new PromptValueNotFoundException("No prompt values or definition.");
        PromptDefinitionInterface old = find(values, definition.getPromptID());
        if (old == null)
            throw new PromptValueNotFoundException("No prompt with the id " + definition.getPromptID());
        if (old == definition)
            return;
        PromptValuesInterface owner = values.findPromptValuesForPromptDefinition(old);
        boolean set = owner.isPromptValueSet(old);
        Object value = set ? owner.getPromptValue(old) : null;
        owner.clearPromptValue(old);
        owner.getPromptGroup().replacePromptDefinition(old, definition);
        if (set)
            owner.setPromptValue(definition, value);
    }

    private static PromptDefinitionInterface find(PromptValuesInterface values, String id)
    {
        for (PromptDefinitionInterface d : values.getPromptGroup().getPromptDefinitions(true))
            if (id != null && id.equals(d.getPromptID()))
                return d;
        for (Object o : values.getPromptValuesDelegates())
        {
            PromptDefinitionInterface d = find((PromptValuesInterface) o, id);
            if (d != null)
                return d;
        }
        return null;
    }
}
