// Stand-in for the entity framework's attribute descriptor: holds what its maker sets.
package com.ralnoro.entities;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** An attribute descriptor holding its name, type, labels, default value and extra properties. */
public class AttributeDescriptor implements AttributeDescriptorInterface
{
    private final String _name;
    private final Class<?> _type;
    private final Map<Locale, String> _labels = new LinkedHashMap<Locale, String>();
    private Object _defaultValue;
    private final Map<String, Object> _properties = new LinkedHashMap<String, Object>();

    public AttributeDescriptor(String name, Class<?> type)
    {
        if (name == null)
            throw new IllegalArgumentException("An attribute needs a name.");
        _name = name;
        _type = type == null ? Object.class : type;
    }

    public String getName() { return _name; }
    public Class<?> getType() { return _type; }

    public synchronized void setLabel(String label, Locale locale)
    {
        _labels.put(locale == null ? Locale.getDefault() : locale, label);
    }

    public synchronized String getLabel(Locale locale)
    {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        String label = _labels.get(loc);
        if (label == null)
            label = _labels.get(new Locale(loc.getLanguage()));
        if (label == null && !_labels.isEmpty())
            label = _labels.values().iterator().next();
        return label == null ? _name : label;
    }

    /** The labels by locale. */
    public synchronized Map<Locale, String> getLabels()
    {
        return new LinkedHashMap<Locale, String>(_labels);
    }

    public synchronized Object getDefaultValue() { return _defaultValue; }

    public synchronized void setDefaultValue(Object value)
    {
        if (value != null && !_type.isInstance(value))
            throw new IllegalArgumentException("The default of " + _name + " must be a " + _type.getName());
        _defaultValue = value;
    }

    public synchronized Object getSupplementalProperty(String name)
    {
        if (!_properties.containsKey(name))
            throw new IllegalArgumentException("The attribute " + _name + " has no property " + name);
        return _properties.get(name);
    }

    public synchronized void setSupplementalProperty(String name, Object value)
    {
        _properties.put(name, value);
    }

    public synchronized Map<String, Object> getSupplementalProperties()
    {
        return new LinkedHashMap<String, Object>(_properties);
    }

    @Override
    public String toString()
    {
        return "AttributeDescriptor[" + _name + ":" + _type.getSimpleName() + "]";
    }
}
