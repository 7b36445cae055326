// Stand-in for the prompt framework's user information: named values held in a map.
package com.ralnoro.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Named values held in insertion order. */
public class MutableUserInfo implements MutableUserInfoInterface, Cloneable, java.io.Serializable
{
    private static final long serialVersionUID = 1L;
    private LinkedHashMap<String, Object> _values = new LinkedHashMap<String, Object>();

    public synchronized Object get(String name) { return _values.get(name); }

    public synchronized void put(String name, Object value)
    {
        if (value == null)
            _values.remove(name);
        else
            _values.put(name, value);
    }

    public synchronized boolean contains(String name) { return _values.containsKey(name); }

    public synchronized Object remove(String name) { return _values.remove(name); }

    public synchronized Set<String> getNames() { return new LinkedHashSet<String>(_values.keySet()); }

    /** The values, by name (a copy). */
    public synchronized Map<String, Object> toMap() { return new LinkedHashMap<String, Object>(_values); }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object clone()
    {
        try
        {
            MutableUserInfo copy = (MutableUserInfo) super.clone();
            copy._values = (LinkedHashMap<String, Object>) _values.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized String toString() { return _values.toString(); }
}
