// Stand-in for the entity framework's converter of entities and attribute descriptors to prompts.
package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.util.log.LoggerFactoryInterface;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * Turns attribute descriptors into prompt definitions and entities into prompt values. Only
 * text attributes can become prompts here (as text prompts); the entity key attribute is not a
 * prompt.
 */
public class EntityConverter
{
    public static final EntityConverter DEFAULT_INSTANCE = new EntityConverter();

    /**
     * The prompt of an attribute: a text prompt of the same name, label, default and extra
     * properties (as user information), its name prefixed with the context path if one is given.
     * @throws IllegalArgumentException if the attribute does not hold text
     */
    public PromptDefinitionInterface newPromptDefinition(AttributeDescriptorInterface descriptor,
        LoggerFactoryInterface logger, String contextPath)
    {
        if (descriptor == null)
            return null;
        if (descriptor.getType() != String.class && descriptor.getType() != Object.class)
            throw new IllegalArgumentException("The attribute " + descriptor.getName() + " holds "
                + descriptor.getType().getName() + " values; only text attributes become prompts here.");
        String name = (contextPath == null || contextPath.length() == 0) ? descriptor.getName() : contextPath + descriptor.getName();
        TextDefinition d = new TextDefinition(name);
        if (descriptor instanceof AttributeDescriptor)
            for (Map.Entry<Locale, String> l : ((AttributeDescriptor) descriptor).getLabels().entrySet())
                d.setPromptLabel(l.getValue(), l.getKey());
        else
            d.setPromptLabel(descriptor.getLabel(null), Locale.getDefault());
        if (descriptor.getDefaultValue() != null)
            d.setDefaultValue(descriptor.getDefaultValue().toString());
        for (Map.Entry<String, Object> p : descriptor.getSupplementalProperties().entrySet())
            d.getUserInfo().put(p.getKey(), p.getValue());
        return d;
    }

    /** Prompt values with a prompt per attribute of the entity (but its key) and the entity's values. */
    public PromptValuesInterface newPromptValues(EntityInterface entity, LoggerFactoryInterface logger, String contextPath)
        throws BackingStoreException
    {
        PromptGroup group = new PromptGroup();
        PromptValues values = new PromptValues(group);
        if (entity == null)
            return values;
        try
        {
            Map<String, Object> set = entity.getAttributes();
            for (AttributeDescriptorInterface a : entity.getAttributeDescriptors())
            {
                if (Entity.ENTITY_KEY.equals(a.getName()))
                    continue;
                PromptDefinitionInterface d = newPromptDefinition(a, logger, contextPath);
                group.addPromptDefinition(d);
                if (set.get(a.getName()) != null)
                    values.setPromptValue(d, set.get(a.getName()).toString());
            }
        }
        catch (RemoteException | InvalidPromptValueException | IllegalArgumentException e)
        {
            BackingStoreException b = new BackingStoreException("Cannot make prompt values of the entity: " + e.getMessage());
            b.initCause(e);
            throw b;
        }
        return values;
    }
}
