// Stand-in for the entity framework's entity: attribute values held in a map, checked against its attribute group.
package com.ralnoro.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An entity held in memory. Its key, when set, is itself an attribute named "entityKey". Values
 * are checked against the descriptors of its attribute group.
 */
public class Entity implements EntityInterface
{
    /** The name of the attribute that holds the entity key. */
    public static final String ENTITY_KEY = "entityKey";

    private final Group _group = new Group();
    private final HashMap<String, Object> _values = new HashMap<String, Object>();

    /** Sets the entity key, adding the "entityKey" attribute first in the group if it is not there. */
    public synchronized void setEntityKey(String key)
    {
        if (!_group.containsAttributeDescriptorNamed(ENTITY_KEY, false))
            _group.addAttributeDescriptor(new AttributeDescriptor(ENTITY_KEY, String.class), 0);
        _values.put(ENTITY_KEY, key);
    }

    /** The entity key, or null. */
    public synchronized String getEntityKey()
    {
        return (String) _values.get(ENTITY_KEY);
    }

    /** The map of values itself, by attribute name (changes to it change the entity). */
    public HashMap<String, Object> getDelegate()
    {
        return _values;
    }

    public AttributeGroupInterface getAttributeGroup()
    {
        return _group;
    }

    public AttributeDescriptorInterface[] getAttributeDescriptors()
    {
        List<AttributeDescriptorInterface> list = _group.getAttributeDescriptors();
        return list.toArray(new AttributeDescriptorInterface[list.size()]);
    }

    public synchronized Object getAttribute(String name)
    {
        AttributeDescriptorInterface d = _group.getAttributeDescriptor(name);
        if (d == null)
            throw new NoSuchElementException("The entity has no attribute " + name);
        return _values.containsKey(name) ? _values.get(name) : d.getDefaultValue();
    }

    public synchronized void setAttribute(String name, Object value) throws AttributeSetException
    {
        AttributeDescriptorInterface d = _group.getAttributeDescriptor(name);
        if (d == null)
            throw new AttributeSetException("The entity has no attribute " + name);
        if (value != null && !d.getType().isInstance(value))
            throw new AttributeSetException("The attribute " + name + " takes a " + d.getType().getName()
                + ", not a " + value.getClass().getName());
        if (value == null)
            _values.remove(name);
        else
            _values.put(name, value);
    }

    public synchronized Map<String, Object> getAttributes()
    {
        return new HashMap<String, Object>(_values);
    }

    public synchronized void removeAllAttributes()
    {
        _values.clear();
    }

    @Override
    public String toString()
    {
        return "Entity" + _values;
    }

    /** The attribute group of an entity. */
    static class Group implements AttributeGroupInterface
    {
        private final List<AttributeDescriptorInterface> _descriptors = new ArrayList<AttributeDescriptorInterface>();

        public synchronized void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int position)
        {
            if (descriptor == null)
                throw new IllegalArgumentException("No attribute descriptor to add.");
            if (containsAttributeDescriptorNamed(descriptor.getName(), false))
                throw new IllegalArgumentException("The group already has an attribute " + descriptor.getName());
            if (position < 0 || position > _descriptors.size())
                _descriptors.add(descriptor);
            else
                _descriptors.add(position, descriptor);
        }

        public synchronized boolean containsAttributeDescriptorNamed(String name, boolean ignoreCase)
        {
            return find(name, ignoreCase) != null;
        }

        private AttributeDescriptorInterface find(String name, boolean ignoreCase)
        {
            for (AttributeDescriptorInterface d : _descriptors)
                if (ignoreCase ? d.getName().equalsIgnoreCase(name) : d.getName().equals(name))
                    return d;
            return null;
        }

        public synchronized AttributeDescriptorInterface getAttributeDescriptor(String name)
        {
            return find(name, false);
        }

        public synchronized boolean removeAttributeDescriptor(String name)
        {
            AttributeDescriptorInterface d = find(name, false);
            return d != null && _descriptors.remove(d);
        }

        public synchronized List<AttributeDescriptorInterface> getAttributeDescriptors()
        {
            return new ArrayList<AttributeDescriptorInterface>(_descriptors);
        }
    }
}
