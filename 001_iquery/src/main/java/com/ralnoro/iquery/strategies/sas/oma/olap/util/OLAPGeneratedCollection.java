package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values gathered while generating MDX, kept by item type: for each type, keys in the order
 * they were given, each with an optional value. A type can be used as a list (the keys, such as
 * the MDX filters), as a set (whether a key was given, such as the slicer labels) or as a map
 * (the value of a key, such as the data item of a DDL filter).
 */
public class OLAPGeneratedCollection
{
    /**
     * LinkedHashMap at both levels keeps types and keys in the order first given, which is the
     * order getKeys and the key list return.
     */
    private final Map<OLAPItemType, Map<Object, Object>> _values = new LinkedHashMap<OLAPItemType, Map<Object, Object>>();

    /**
     * Creates an empty collection.
     */
    public OLAPGeneratedCollection()
    {
    }

    /**
     * With create false a missing type gives null, so reads never add an empty map for a type. It
     * is not synchronized itself and relies on the public methods holding the lock.
     */
    private Map<Object, Object> valuesOf(OLAPItemType type, boolean create)
    {
        Map<Object, Object> values = _values.get(type);
        if (values == null && create)
        {
            values = new LinkedHashMap<Object, Object>();
            _values.put(type, values);
        }
        return values;
    }

    /**
     * Gives a key of a type, with its value; a key given again keeps its place and takes the new
     * value.
     *
     * @param type the item type.
     * @param key the key.
     * @param value the value, may be null.
     */
    public synchronized void setValue(OLAPItemType type, Object key, Object value)
    {
        valuesOf(type, true).put(key, value);
    }

    /**
     * Gets the value of a key of a type, or with a null key the keys of the type as a list.
     *
     * @param type the item type.
     * @param key the key, or null for the list of keys.
     * @return the value, or the list of keys (empty when the type has none).
     */
    public synchronized Object getObjectValue(OLAPItemType type, Object key)
    {
        Map<Object, Object> values = valuesOf(type, false);
        if (key == null)
        {
            // A fresh copy of the keys is returned each time, so callers can change the list
            // without touching the collection.
            return (values == null) ? new ArrayList<Object>() : new ArrayList<Object>(values.keySet());
        }
        return (values == null) ? null : values.get(key);
    }

    /**
     * Gets the value of a key of a type as text.
     *
     * @param type the item type.
     * @param key the key.
     * @return the value as text, null when there is none.
     */
    public synchronized String getStringValue(OLAPItemType type, Object key)
    {
        Object value = getObjectValue(type, key);
        // A null key makes getObjectValue return the key list, so it is excluded here to give null
        // rather than the list's text.
        return (value == null || key == null) ? null : value.toString();
    }

    /**
     * Tells whether a key was given for a type.
     *
     * @param type the item type.
     * @param key the key.
     * @return true when the key was given.
     */
    public synchronized boolean isAValue(OLAPItemType type, Object key)
    {
        Map<Object, Object> values = valuesOf(type, false);
        // containsKey rather than get, so a key given with a null value still counts as given.
        return values != null && values.containsKey(key);
    }

    /**
     * Gets the keys of a type.
     *
     * @param type the item type.
     * @return the keys in the order given.
     */
    public synchronized List<Object> getKeys(OLAPItemType type)
    {
        Map<Object, Object> values = valuesOf(type, false);
        return (values == null) ? new ArrayList<Object>() : new ArrayList<Object>(values.keySet());
    }

    /**
     * Forgets every value.
     */
    public synchronized void release()
    {
        _values.clear();
    }
}
