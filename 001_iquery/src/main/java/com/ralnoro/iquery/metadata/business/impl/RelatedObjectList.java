package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The objects read (or to be written) under one relationship element of a persisted model
 * object, with the name of the relationship. While reading, the lists are pooled: once consumed
 * a list is given a new relationship name and new storage, so the objects handed out before stay
 * with the consumer.
 */
public class RelatedObjectList {

    private static final Logger _logger = Logger.getLogger(RelatedObjectList.class);

    private String _relationshipName;
    private List _objects;

    /**
     * Makes an empty list for a relationship.
     * @param relationshipName the name of the relationship
     */
    public RelatedObjectList(String relationshipName) {
        // Both constructors give each list its own storage; this one starts it empty.
        reinitialize(relationshipName);
    }

    /**
     * Makes a list for a relationship holding the given objects.
     * @param relationshipName the name of the relationship
     * @param objects the related objects, copied
     */
    public RelatedObjectList(String relationshipName, List objects) {
        _relationshipName = relationshipName;
        // The given objects are copied, so later changes to the caller's list do not show here.
        // Null gives an empty list.
        _objects = (objects == null) ? new ArrayList() : new ArrayList(objects);
    }

    /**
     * Empties the list for reuse under another relationship name; the storage is new, so the
     * objects handed out earlier are not affected.
     * @param relationshipName the name of the relationship
     */
    public void reinitialize(String relationshipName) {
        _relationshipName = relationshipName;
        // The list is replaced instead of cleared, because clear would also empty a list that a
        // consumer got earlier from getObjects.
        _objects = new ArrayList(2);
    }

    /**
     * @return the name of the relationship
     */
    public String getRelationshipName() {
        return _relationshipName;
    }

    /**
     * Adds a related object at the end.
     * @param object the object
     */
    public void add(Object object) {
        _objects.add(object);
    }

    /**
     * @return the related objects, the list itself (callers may replace entries in place)
     */
    public List getObjects() {
        // The live list is returned, so changes made through it stay here until reinitialize.
        return _objects;
    }

    /**
     * @return the only related object, or null if there is none; with more than one, the first
     *  (a warning is logged)
     */
    public AbstractBase getObject() {
        // If the first entry is not an AbstractBase, this cast throws ClassCastException;
        // getForeignObject handles entries of any type.
        return (AbstractBase) first();
    }

    /**
     * @return the object provided by the only related entry (an {@link ObjectProvider}), or the
     *  entry itself if it provides none; null if there is none
     */
    public Object getForeignObject() {
        Object out = first();
        if (out instanceof ObjectProvider) {
            out = ((ObjectProvider) out).getObject();
        }
        return out;
    }

    /** The first object, warning about any others. */
    private Object first() {
        Object out = null;
        // An empty list gives null without a warning.
        if (!_objects.isEmpty()) {
            out = _objects.get(0);
            if (_objects.size() > 1) {
                _logger.warn("Relationship " + _relationshipName + " holds " + _objects.size()
                    + " objects where one is expected; using the first");
            }
        }
        return out;
    }

    @Override
    public String toString() {
        // Relationship "Steps" with objects a and b prints as "Steps[a, b]".
        return _relationshipName + _objects;
    }
}
