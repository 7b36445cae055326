// Stand-in for the entity framework's attribute group: the ordered descriptors of an entity's attributes.
package com.ralnoro.entities;

import java.util.List;

/** The ordered attribute descriptors of an entity. */
public interface AttributeGroupInterface
{
    /** Adds a descriptor at the given position; a negative or too large position appends it. */
    void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int position);

    /** Whether a descriptor of the given name is in the group, by exact name or ignoring case. */
    boolean containsAttributeDescriptorNamed(String name, boolean ignoreCase);

    /** The descriptor of the given name, or null. */
    AttributeDescriptorInterface getAttributeDescriptor(String name);

    /** Removes the descriptor of the given name; returns whether there was one. */
    boolean removeAttributeDescriptor(String name);

    /** The descriptors, in order. */
    List<AttributeDescriptorInterface> getAttributeDescriptors();
}
