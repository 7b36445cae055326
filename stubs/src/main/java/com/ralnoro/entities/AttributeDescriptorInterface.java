// Stand-in for the entity framework's attribute descriptor: the name, type, label and properties of one attribute.
package com.ralnoro.entities;

import java.util.Locale;
import java.util.Map;

/** Describes one attribute of an entity: its name, value type, label, default and extra properties. */
public interface AttributeDescriptorInterface
{
    /** The attribute's name. */
    String getName();

    /** The class the attribute's values must be instances of. */
    Class<?> getType();

    /** The label shown for the attribute in the given locale, or the name when it has none. */
    String getLabel(Locale locale);

    /** The value the attribute has when none is set, or null. */
    Object getDefaultValue();

    /**
     * The extra property of the given name.
     * @throws IllegalArgumentException if the descriptor has no such property
     */
    Object getSupplementalProperty(String name);

    /** All the extra properties, by name. */
    Map<String, Object> getSupplementalProperties();
}
